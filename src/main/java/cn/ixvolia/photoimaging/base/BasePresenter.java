package cn.ixvolia.photoimaging.base;

import cn.ixvolia.photoimaging.base.ibase.IPresenter;
import cn.ixvolia.photoimaging.base.ibase.IView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Presenter基类: keeps the attached view and disposes its subscriptions when the view detaches.
 */
public abstract class BasePresenter<V extends IView> implements IPresenter<V> {
    protected V mView;
    private CompositeDisposable mDisposable;

    @Override
    public void attachView(V view) {
        mView = view;
    }

    @Override
    public void detachView() {
        onUnSubscribe();
        mView = null;
    }

    @Override
    public void onUnSubscribe() {
        if (mDisposable != null) {
            mDisposable.clear();
        }
    }

    public void addSubscription(Disposable disposable) {
        if (mDisposable == null) {
            mDisposable = new CompositeDisposable();
        }
        mDisposable.add(disposable);
    }
}
