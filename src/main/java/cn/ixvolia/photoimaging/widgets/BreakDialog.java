/*
 * Shows a centered confirmation dialog built from dialog_break, with a title, a body, a cancel
 * label and a confirm label. Cancel only dismisses the dialog. Confirm calls the registered
 * OnBreakClick and leaves the dialog open, so a listener must be set before confirm is tapped, and
 * closing the dialog is up to that listener. The window is 250dp wide, its height wraps the
 * content, and a tap outside closes it.
 */
package cn.ixvolia.photoimaging.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;

public class BreakDialog extends Dialog {
    private Context mContext;
    private TextView mBreakTitle;
    private TextView mBreakBody;
    private TextView mBreakCancle;
    private TextView mBreakConfirm;
    private OnBreakClick mOnBreakClick;

    public BreakDialog(@NonNull Context context, int themeResId) {
        // The public constructor always applies ActionSheetDialogStyle.
        super(context,R.style.ActionSheetDialogStyle);
        this.mContext = context;
        initDialog();
    }

    protected BreakDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        // The protected constructor uses the default dialog theme with the caller's cancelable
        // flag and cancel listener, then builds the same view.
        super(context, cancelable, cancelListener);
        this.mContext = context;
        initDialog();
    }

    private void initDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_break, null);
        mBreakTitle = view.findViewById(R.id.break_title);
        mBreakBody = view.findViewById(R.id.break_body);
        mBreakCancle = view.findViewById(R.id.break_cancle);
        mBreakConfirm = view.findViewById(R.id.break_confirm);

        mBreakCancle.setOnClickListener((v) -> {
            dismiss();
        });

        mBreakConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnBreakClick.breakClick();
            }
        });
        setContentView(view);
        Window window = getWindow();
        // With no window, the fixed width, the centering and the outside-touch rule are skipped.
        if (window == null){
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // applyDimension scales 250dp by display density, so density 1.5 gives 375 pixels and
        // density 2.0 gives 500. The int cast drops any fraction.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250,mContext.getResources().getDisplayMetrics());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // A tap outside cancels the dialog, which also goes to any OnCancelListener given to the
        // protected constructor.
        setCanceledOnTouchOutside(true);

    }

    public void setOnBreakClick(OnBreakClick onBreakClick){
        this.mOnBreakClick = onBreakClick;
    }

    public interface OnBreakClick{
        void breakClick();
    }
}
