/*
 * Shows Bluetooth LE scan results as a list of device names and hands the tapped row's ScanResult
 * to a listener. setDatas swaps in a new list and redraws every row, while getItemCount and
 * onBindViewHolder read that same list, so row positions index straight into it. The listener from
 * setOnBlueToothClick is read only when a row is tapped.
 */
package cn.ixvolia.photoimaging.adapter;

import android.bluetooth.le.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;

import java.util.ArrayList;
import java.util.List;

public class BlueToothRecyclerAdapter extends RecyclerView.Adapter<BlueToothRecyclerAdapter.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 and no rows are drawn until setDatas is called.
     */
    private List<ScanResult> mDatas = new ArrayList<>();
    private OnBlueToothClick mOnBlueToothClick;

    public interface OnBlueToothClick {
        void chooseBlueTooth(ScanResult scanResult);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView bluetoothName;

        public ViewHolder(View itemView) {
            super(itemView);
            // The row layout has to contain a TextView with this id; the holder keeps it so
            // binding does no lookup.
            bluetoothName = itemView.findViewById(R.id.item_bluetooth_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_bluetooth, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.bluetoothName.setText(mDatas.get(position).getDevice().getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnBlueToothClick.chooseBlueTooth(mDatas.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setDatas(List<ScanResult> datas) {
        // The caller's list is kept by reference, not copied, so later edits to it show only after
        // another notify call.
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    public void setOnBlueToothClick(OnBlueToothClick onBlueToothClick) {
        // Stored for use at tap time; until it is set, a tap has no receiver.
        this.mOnBlueToothClick = onBlueToothClick;
    }
}
