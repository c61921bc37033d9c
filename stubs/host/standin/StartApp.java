/*
 * The app's start on this host (see README): Robolectric with native graphics plays the phone,
 * Host does the phone's and its user's part, a stand-in trigger is switched on, the manifest's
 * launcher activity is started, and what the screen shows is saved to target/main-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static final File SCREEN = new File(System.getProperty("basedir", "."), "target/main-screen.png");

    /** Starts the app as above and returns the launcher activity once its screen is saved. */
    public static Activity run() throws Exception {
        Host.setUp();
        TriggerDevice.advertise("EyeTrigger", "00:11:22:33:AA:BB", 80);
        Activity activity = Host.launch().get();
        Host.screenshot(activity, SCREEN);
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = run();
        System.out.println(activity.getClass().getSimpleName() + " is up; the screen is in " + SCREEN);
    }
}
