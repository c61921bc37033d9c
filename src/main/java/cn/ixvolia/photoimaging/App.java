package cn.ixvolia.photoimaging;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for helpers that have none, and whether a patient session is
 * active (a patient was saved or the trigger was pressed).
 */
public class App extends Application {
    public static Context context;
    public static boolean isActived;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
