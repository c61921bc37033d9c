/*
 * Binds cached remote PhotoCache items to square grid cells with a thumbnail, name, video badge
 * and check mark. The thumbnail comes from the local cache path FileUtils builds from the item's
 * directory and name. Videos get a frame decoded on the spot, images are loaded by Glide, and
 * items with no path or no file on disk get default_iamge. In select mode a tap toggles the item's
 * checked flag; otherwise the tap and item go to the listener from setOnTouchListener.
 */
package cn.ixvolia.photoimaging.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.ibase.OnTouchListener;
import cn.ixvolia.photoimaging.data.entity.PhotoCache;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.widgets.SquareImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import me.drakeet.multitype.ItemViewBinder;

public class PhotoRemoteSquareViewBinder extends ItemViewBinder<PhotoCache, PhotoRemoteSquareViewBinder.ViewHolder> {

    /**
     * Used only outside select mode; read at tap time, not at bind time.
     */
    private OnTouchListener<PhotoCache> mOnTouchListener;
    /**
     * Switches every later bind between toggling checks and opening items; the caller refreshes
     * the list after changing it.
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
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull PhotoCache photoCache) {
        holder.mName.setText(photoCache.getName());
        // An empty path is treated like a missing file.
        String path = FileUtils.getCacheFilePath(photoCache.getDirName(), photoCache.getName(), false);
        //本地文件路径
        if (photoCache.isVideo()) {
            // The badge is shown for every video, whether or not a thumbnail can be made.
            holder.mVideoFlag.setVisibility(View.VISIBLE);
            // A video with no path, no file on disk or no frame gets default_iamge. An existing
            // file gets a thumbnail decoded from it, after any image load still pending for the
            // cell is cancelled.
            if (!TextUtils.isEmpty(path)) {
                if (new File(path).exists()) {
                    Glide.with(holder.mImage).clear(holder.mImage);
                    // Decoded synchronously on each bind, so big or many videos add work to
                    // scrolling.
                    Bitmap bitmap = FileUtils.getVideoThumbnail(path);//视频缩略图
                    if (bitmap != null)
                        holder.mImage.setImageBitmap(bitmap);
                    else
                        holder.mImage.setImageResource(R.mipmap.default_iamge);
                }else {
                    // Going through Glide here, not setImageResource, also replaces any earlier
                    // Glide load on this recycled cell.
                    Glide.with(holder.mImage).load(R.mipmap.default_iamge).into(holder.mImage);
                }
            } else {
                Glide.with(holder.mImage).load(R.mipmap.default_iamge).into(holder.mImage);
            }
        }else {
            // Empty path or missing file loads the placeholder, otherwise the file path; error()
            // shows the same placeholder if decoding fails.
            Glide.with(holder.mImage).load(TextUtils.isEmpty(path) ? R.mipmap.default_iamge : new File(path).exists() ? path : R.mipmap.default_iamge)
                    .apply(new RequestOptions().error(R.mipmap.default_iamge)).into(holder.mImage);
            // INVISIBLE keeps the badge's space in the cell, whereas the check mark below uses
            // GONE.
            holder.mVideoFlag.setVisibility(View.INVISIBLE);
        }
        if (isSelect) {
            holder.mCheckBox.setVisibility(View.VISIBLE);
            // Restores the item's own flag, since the recycled cell may show another item's mark.
            holder.mCheckBox.setSelected(photoCache.isCheck());
            holder.mView.setOnClickListener(v -> {
                // The flag on the item changes first and the view follows, so a rebind shows the
                // same state.
                photoCache.setCheck(!photoCache.isCheck());
                holder.mCheckBox.setSelected(photoCache.isCheck());
            });
        } else {
            holder.mCheckBox.setVisibility(View.GONE);
            // Rebinding replaces the listener, so a recycled cell reports its current item;
            // setOnTouchListener has to run before such taps.
            holder.mView.setOnClickListener(v -> mOnTouchListener.onTouch(v,photoCache));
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

    public void setOnTouchListener(OnTouchListener<PhotoCache> onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }
}
