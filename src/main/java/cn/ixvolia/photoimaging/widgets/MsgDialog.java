/*
 * Shows a centered message dialog built from dialog_msg, with a title, a body and one confirm
 * label that dismisses it. The three constructors differ only in the theme and cancel settings
 * passed to Dialog. Each one stores the context and then runs initDialog, so the views exist as
 * soon as the dialog is constructed.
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

public class MsgDialog extends Dialog {

    private Context mContext;
    private TextView mMsgTitle;
    private TextView mMsgBody;
    private TextView mMsgDetermine;

    public MsgDialog(@NonNull Context context) {
        // Uses the default dialog theme.
        super(context);
        this.mContext = context;
        initDialog();
    }

    public MsgDialog(@NonNull Context context, int themeResId) {
        // Applies ActionSheetDialogStyle.
        super(context,R.style.ActionSheetDialogStyle);
        this.mContext = context;
        initDialog();
    }

    protected MsgDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
        initDialog();
    }

    private void initDialog(){
        View view = getLayoutInflater().inflate(R.layout.dialog_msg, null);
        mMsgTitle = view.findViewById(R.id.msg_title);
        mMsgBody = view.findViewById(R.id.msg_body);
        mMsgDetermine = view.findViewById(R.id.msg_determine);
        mMsgDetermine.setOnClickListener((v)-> dismiss());
        setContentView(view);
        Window window = getWindow();
        // With no window, the dialog keeps its content but skips the size, centering and
        // outside-touch rule.
        if (window == null){
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // 250dp is turned into pixels by density, for example 750 pixels at density 3.0, truncated
        // by the cast.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250,mContext.getResources().getDisplayMetrics());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);

    }

    public void setMsgBody(String msg){
        // Body text can be set before or after show, since the view is inflated in the
        // constructor.
        mMsgBody.setText(msg);
    }
}
