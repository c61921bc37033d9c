/*
 * Shows a dialog anchored to the bottom of the screen that lists BLE scan results in a vertical
 * RecyclerView and passes user choices to one OnItemClick listener. The caller hands results in
 * through setBlueToothData and registers the listener with setOnItemClick. The listener must be
 * set before any tap, since every row and button calls it directly. Picking a row dismisses the
 * dialog first and then reports the ScanResult, while cancel and rescan only notify the listener
 * and leave the dialog open.
 */
package cn.ixvolia.photoimaging.widgets;

import android.app.Dialog;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.adapter.BlueToothRecyclerAdapter;

import java.util.List;

public class BlueToothDialog extends Dialog {

    private Context mContext;
    private RecyclerView mDialogRecycler;
    private BlueToothRecyclerAdapter adapter;
    private TextView mDialogCancle;
    private TextView mDialogRescan;
    private OnItemClick mOnItemClick;

    public BlueToothDialog(@NonNull Context context) {
        // The ActionSheetDialogStyle theme goes to the superclass, and mContext is stored before
        // init because the layout manager is built from it.
        super(context,R.style.ActionSheetDialogStyle);
        this.mContext = context;
        init();
    }

    private void init(){
        View view = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
        mDialogRecycler = view.findViewById(R.id.dialog_recycler);
        mDialogCancle = view.findViewById(R.id.dialog_cancle);
        mDialogRescan = view.findViewById(R.id.dialog_rescan);

        //布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        mDialogRecycler.setLayoutManager(layoutManager);
        adapter = new BlueToothRecyclerAdapter();
        adapter.setOnBlueToothClick(new BlueToothRecyclerAdapter.OnBlueToothClick() {
            @Override
            public void chooseBlueTooth(ScanResult result) {
                // The dialog is dismissed before the callback runs, so the listener sees it
                // already closed and can, for example, start a connection or show another dialog.
                dismiss();
                mOnItemClick.onClick(result);
            }
        });
        mDialogRecycler.setAdapter(adapter);
        mDialogCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClick.cancel();
            }
        });
        mDialogRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClick.rescan();
            }
        });
        setContentView(view);
        Window window = getWindow();
        // Without a window, init stops after setting the content, so gravity, offset and the
        // outside-touch rule are not applied.
        if (window == null){
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // With bottom gravity, y lifts the dialog 20 pixels above the bottom edge instead of
        // letting it sit flush.
        lp.y = 20;
        window.setAttributes(lp);
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
    }

    //蓝牙数据传输
    public void setBlueToothData(List<ScanResult> data){
        // The list goes straight to the adapter.
        adapter.setDatas(data);
    }

    //点击回调接口
    public void setOnItemClick(OnItemClick onItemClick){
        this.mOnItemClick = onItemClick;
    }
    //点击接口
    public interface OnItemClick{
        void onClick(ScanResult result);
        void cancel();
        void rescan();
    }
}
