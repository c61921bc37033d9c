package cn.ixvolia.photoimaging.util;

import android.widget.Toast;

import cn.ixvolia.photoimaging.App;

/**
 * Short toasts on the application context, so callers need no Context of their own.
 */
public class Toasts {

    public static void showShort(String msg) {
        Toast.makeText(App.context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(int resId) {
        Toast.makeText(App.context, resId, Toast.LENGTH_SHORT).show();
    }
}
