/*
 * Gives fragments a shared setup: the layout is inflated once and kept, and every onCreateView
 * call runs initPresenter, init, initView and initData in that order, passing the cached view to
 * initView. It also adds a hidden ProgressBar to the host activity's content frame, and it
 * disposes subscriptions collected by addSubscription only when the fragment itself is destroyed.
 */
package cn.ixvolia.photoimaging.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment {
    /** ProgressBar网络加载等待框 */
    protected ProgressBar mProgressBar;
    /** 管理所有订阅关系 */
    private CompositeDisposable mDisposable;
    private View mContentView;
    /** Activity上下文 */
    protected Context mContext;
    protected RxPermissions mRxPermissions;

    protected abstract void initView(View mView);

    /**
     * 设置布局文件id
     */
    protected abstract int setLayoutResourceID();

    /**
     * 添加订阅
     */
    public void addSubscription(Disposable disposable) {
        if (mDisposable == null) {
            mDisposable = new CompositeDisposable();
        }

        mDisposable.add(disposable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; when the view is recreated after onDestroyView, the same
        // View object comes back and the hooks below run on it again. attachToRoot is false
        // because the fragment manager adds the view to the container itself.
        if (mContentView == null) {
            mContentView = inflater.inflate(setLayoutResourceID(), container, false);
        }
        mContext = getContext();
        if (mProgressBar == null) {
            // The bar goes into the activity's content frame, not the fragment layout, so it is
            // centered over the whole screen. It is made once per fragment instance.
            mProgressBar = createProgressBar(getActivity(), null);
        }
        mRxPermissions = new RxPermissions(this);
        // Unlike BaseActivity, initPresenter runs before init here.
        initPresenter();
        init(savedInstanceState);
        initView(mContentView);
        initData();

        return mContentView;
    }

    protected void init(Bundle savedInstanceState) {

    }

    protected void initData() {
    }

    protected void initPresenter() {
    }

    protected ProgressBar createProgressBar(Activity c, Drawable indeterminateDrawable) {

        FrameLayout rootView = c.findViewById(android.R.id.content);
        // 使用FrameLayout.LayoutParams参数，再设置其父视图为FrameLayout
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;

        // 采用只有Context参数的构造方法，其他都使用缺省值
        ProgressBar pb = new ProgressBar(c);
        pb.setVisibility(View.GONE);
        pb.setLayoutParams(flp);
        if (indeterminateDrawable != null) {
            pb.setIndeterminateDrawable(indeterminateDrawable);
        }

        rootView.addView(pb); // pb才是真正的将要显示在界面上的视图
        return pb;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解注册
        if (mDisposable != null) {
            // Subscriptions last until the fragment is destroyed, not only its view, because
            // onDestroyView does not clear them.
            mDisposable.clear();// 解注册
            mDisposable = null;
        }
    }
}
