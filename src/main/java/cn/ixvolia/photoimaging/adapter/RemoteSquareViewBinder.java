/*
 * Binds RemoteFolder items to grid cells that show only the folder name, and passes each tap with
 * its folder to the listener from setOnTouchListener. There is no select mode and no image
 * loading.
 */
package cn.ixvolia.photoimaging.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.ibase.OnTouchListener;
import cn.ixvolia.photoimaging.data.entity.RemoteFolder;

import me.drakeet.multitype.ItemViewBinder;

public class RemoteSquareViewBinder extends ItemViewBinder<RemoteFolder, RemoteSquareViewBinder.ViewHolder> {

    /**
     * Read at tap time, so it can be set after binding but before the first tap.
     */
    private OnTouchListener<RemoteFolder> mOnTouchListener;

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflated with the parent but not attached, so the cell takes its layout params from the
        // grid.
        View root = inflater.inflate(R.layout.item_photo_square_list, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull RemoteFolder summary) {
        holder.mName.setText(summary.getName());
        // Set on each bind so a recycled cell reports the folder it now shows, not the one it
        // showed before.
        holder.mView.setOnClickListener(v -> mOnTouchListener.onTouch(v, summary));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            mName = itemView.findViewById(R.id.name);
        }
    }

    public void setOnTouchListener(OnTouchListener<RemoteFolder> onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }
}
