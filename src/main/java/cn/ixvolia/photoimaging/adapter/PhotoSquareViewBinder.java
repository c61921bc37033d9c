/*
 * Binds local Photo items to square grid cells with a thumbnail, name, video badge and check mark.
 * Video thumbnails are decoded from the file during binding, and image thumbnails are loaded by
 * Glide from the photo's path. With setSelect on, a tap toggles the Photo's checked flag; with it
 * off, the tap and the Photo go to the listener set through setOnTouchListener. The select flag is
 * read only at bind time, so the list has to be refreshed after it changes.
 */
package cn.ixvolia.photoimaging.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.ibase.OnTouchListener;
import cn.ixvolia.photoimaging.data.entity.Photo;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.widgets.SquareImageView;

import com.bumptech.glide.Glide;

import me.drakeet.multitype.ItemViewBinder;

public class PhotoSquareViewBinder extends ItemViewBinder<Photo, PhotoSquareViewBinder.ViewHolder> {

    /**
     * Called only for taps outside select mode; read when the tap happens.
     */
    private OnTouchListener<Photo> mOnTouchListener;
    /**
     * Read on each bind; a change reaches visible cells only after they are rebound.
     */
    private boolean isSelect = false;

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_photo_square, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Photo photo) {
        holder.mName.setText(photo.getName());
        // True means video here: the badge is shown and a frame is decoded instead of a Glide
        // load.
        if (photo.isVideoOrPhoto()) {
            holder.mVideoFlag.setVisibility(View.VISIBLE);
            // Decoded synchronously every time the cell is bound, after any image load still
            // pending for the cell is cancelled. No bitmap leaves the cell empty.
            Glide.with(holder.mImage).clear(holder.mImage);
            Bitmap bitmap = FileUtils.getVideoThumbnail(photo.getPath());
            holder.mImage.setImageBitmap(bitmap);
        } else {
            // The path goes to Glide as is, with no placeholder or error image set.
            Glide.with(holder.mImage).load(photo.getPath()).into(holder.mImage);
            // INVISIBLE keeps the badge's space so the cell layout stays the same for images and
            // videos.
            holder.mVideoFlag.setVisibility(View.INVISIBLE);
        }
        if (isSelect) {
            holder.mCheckBox.setVisibility(View.VISIBLE);
            // Restores the stored flag, since a recycled cell may still show the previous item's
            // mark.
            holder.mCheckBox.setSelected(photo.isCheck());
            holder.mView.setOnClickListener(v -> {
                // The Photo's flag flips first and the view mirrors it, so model and cell agree
                // after any rebind.
                photo.setCheck(!photo.isCheck());
                holder.mCheckBox.setSelected(photo.isCheck());
            });
        } else {
            holder.mCheckBox.setVisibility(View.GONE);
            // The listener is replaced on each bind so a recycled cell reports its current Photo;
            // setOnTouchListener must have run first.
            holder.mView.setOnClickListener(v -> mOnTouchListener.onTouch(v,photo));
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private SquareImageView mImage;
        private ImageView mVideoFlag;
        private TextView mName;
        private ImageView mCheckBox;

        ViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            mImage = itemView.findViewById(R.id.image);
            mVideoFlag = itemView.findViewById(R.id.video_flag);
            mName = itemView.findViewById(R.id.name);
            mCheckBox = itemView.findViewById(R.id.checkbox);
        }
    }

    public void setOnTouchListener(OnTouchListener<Photo> onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }
}
