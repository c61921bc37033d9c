/*
 * Callback that receives a touched View together with a model object of type T.
 */
package cn.ixvolia.photoimaging.base.ibase;

import android.view.View;

public interface OnTouchListener<T> {
    void onTouch(View view, T model);
}
