package cn.ixvolia.photoimaging.base;

import cn.ixvolia.photoimaging.base.ibase.IPresenter;
import cn.ixvolia.photoimaging.base.ibase.IView;

/**
 * BaseActivity with a presenter: created by onLoadPresenter before initView, attached to this
 * screen, and detached when it is destroyed.
 */
public abstract class BaseMvpActivity<P extends IPresenter> extends BaseActivity {
    protected P mPresenter;

    protected abstract P onLoadPresenter();

    @SuppressWarnings("unchecked")
    @Override
    protected void initPresenter() {
        mPresenter = onLoadPresenter();
        if (mPresenter != null) {
            mPresenter.attachView((IView) this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }
}
