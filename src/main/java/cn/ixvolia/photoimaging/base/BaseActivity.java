/*
 * Gives the app's activities a shared setup: onCreate runs subclass hooks around setContentView,
 * then adds a hidden centered ProgressBar, a MsgDialog and an RxPermissions helper, and finally
 * calls initPresenter, initView and initData. Subscriptions passed to addSubscription are
 * collected in one CompositeDisposable and disposed in onDestroy.
 */
package cn.ixvolia.photoimaging.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.ixvolia.photoimaging.widgets.MsgDialog;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity {
    /** ProgressBar网络加载等待框 */
    protected ProgressBar mProgressBar;
    /** 消息对话框 */
    protected MsgDialog mMsgDialog;
    
    /** Activity上下文 */
    public Context mContext;
    protected RxPermissions mRxPermissions;
    /**
     * 是否使用状态栏颜色
     */
    private boolean useStatusBarColor = true;
    /** 管理所有订阅关系 */
    private CompositeDisposable mDisposable;
    /**
     * Called from onCreate once the content view, progress bar, dialog and permissions helper
     * exist, and before initData.
     */
    protected abstract void initView();

    /**
     * 设置布局文件id
     */
    protected abstract int setLayoutResourceID();

    /**
     * 添加订阅
     */
    public void addSubscription(Disposable disposable) {
        // Created lazily so subscriptions added from init or initLate, which run before onCreate
        // sets up the container, are kept.
        if (mDisposable == null) {
            mDisposable = new CompositeDisposable();
        }

        mDisposable.add(disposable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window calls need API 21; older devices keep the default system bar styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // init runs before setContentView, so window features that must be requested before
        // content is set belong there; initLate runs after it, when the layout's views can be
        // found.
        init(savedInstanceState);
        setContentView(setLayoutResourceID());
        initLate(savedInstanceState);

        mContext = this;

        // A subclass may already have set the bar in init or initLate, and the null check keeps
        // it. Creating it after setContentView adds it to the content frame after the layout, so
        // it is drawn on top.
        if (mProgressBar == null) {
            mProgressBar = createProgressBar(this, null);
        }

        if (mMsgDialog == null) {
            mMsgDialog = new MsgDialog(this, Window.FEATURE_NO_TITLE);
        }
        mRxPermissions = new RxPermissions(this);
        // Kept when init or initLate already added a subscription.
        if (mDisposable == null) mDisposable = new CompositeDisposable();
        initPresenter();
        initView();
        initData();
    }

    protected void init(Bundle savedInstanceState) {
    }

    protected void initLate(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    protected void initPresenter() {
    }

    protected ProgressBar createProgressBar(Activity c, Drawable indeterminateDrawable) {

        // The content frame is the parent of the layout set by setContentView, so the bar overlays
        // the screen without changing the subclass layout.
        FrameLayout rootView = c.findViewById(android.R.id.content);
        //使用FrameLayout.LayoutParams参数，再设置其父视图为FrameLayout
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;

        //采用只有Context参数的构造方法，其他都使用缺省值
        ProgressBar pb = new ProgressBar(c);
        // Starts hidden; callers show it by changing its visibility.
        pb.setVisibility(View.GONE);
        pb.setLayoutParams(flp);
        if (indeterminateDrawable != null) {
            pb.setIndeterminateDrawable(indeterminateDrawable);
        }

        rootView.addView(pb); //pb才是真正的将要显示在界面上的视图
        return pb;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解注册
        if (mDisposable != null) {
            // clear disposes every subscription still held, so none calls back into the destroyed
            // activity.
            mDisposable.clear();// 解注册
            mDisposable = null;
        }
    }
}
