/*
 * Binds cached remote PhotoCache items to list rows showing name, last date, type, size and a
 * video-or-image icon. A select flag chosen through setSelect decides on each bind whether the row
 * shows a check mark that toggles the item's checked flag on tap, or hides it and ignores taps.
 * Because the checked flag is stored on each PhotoCache, the selection survives recycling and a
 * rebind shows it again.
 */
package cn.ixvolia.photoimaging.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.data.entity.PhotoCache;

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

public class PhotoRemoteListViewBinder extends ItemViewBinder<PhotoCache, PhotoRemoteListViewBinder.ViewHolder> {

    /**
     * Formats the item's last date as year-month-day with 24-hour time in the device locale; the
     * instance is reused across binds.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Read on each bind, so a change reaches visible rows only after the caller refreshes the
     * list.
     */
    private boolean isSelect = false;

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    @NonNull
    @Override
    protected PhotoRemoteListViewBinder.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Uses the same row layout as local photos, so the view ids looked up below must match it.
        View root = inflater.inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull PhotoRemoteListViewBinder.ViewHolder holder, @NonNull PhotoCache photo) {
        holder.mName.setText(photo.getName());
        holder.mDate.setText(mDateFormat.format(photo.getLastDate()));
        holder.mType.setText(photo.getType());
        holder.mSize.setText(photo.getSize());
        if (isSelect) {
            holder.mCheckBox.setVisibility(View.VISIBLE);
            // Restores the stored checked flag, since a recycled row may still show the mark from
            // another item.
            holder.mCheckBox.setSelected(photo.isCheck());
            holder.mView.setOnClickListener(v -> {
                // The item's flag changes first and the view follows it, keeping model and row in
                // step.
                photo.setCheck(!photo.isCheck());
                holder.mCheckBox.setSelected(photo.isCheck());
            });
        } else {
            // Outside select mode a tap no longer checks.
            holder.mCheckBox.setVisibility(View.GONE);
            holder.mView.setOnClickListener(null);
        }
        // isVideo being true picks the video icon; otherwise the image icon is shown.
        holder.mTypeFlag.setImageDrawable(holder.mTypeFlag.getContext().getResources().getDrawable(photo.isVideo() ? R.mipmap.ic_type_video : R.mipmap.ic_type_image));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private TextView mName;
        private TextView mDate;
        private TextView mType;
        private TextView mSize;
        private ImageView mCheckBox;
        private ImageView mTypeFlag;

        ViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            mName = itemView.findViewById(R.id.name);
            mDate = itemView.findViewById(R.id.date);
            mType = itemView.findViewById(R.id.type);
            mSize = itemView.findViewById(R.id.size);
            mCheckBox = itemView.findViewById(R.id.checkbox);
            mTypeFlag = itemView.findViewById(R.id.type_flag);
        }
    }
}
