package cn.ixvolia.photoimaging.base.ibase;

/**
 * Presenter基类
 *
 */
public interface IPresenter<T extends IView> {
    /**
     * 绑定View
     *
     * @param view <T extends View>
     */
    void attachView(T view);

    /**
     * 解绑View
     */
    void detachView();

    /**
     * 解注册
     */
    void onUnSubscribe();
}
