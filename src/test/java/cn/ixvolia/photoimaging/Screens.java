package cn.ixvolia.photoimaging;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import cn.ixvolia.photoimaging.util.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Host;

/** What the tests do on the screens as a user would, and what they look at. */
final class Screens {
    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void patient(String id, String first, String last) {
        PrefUtils.putString(app(), "PREF_PATIENT_ID", id);
        PrefUtils.putString(app(), "PREF_PATIENT_FNAME", first);
        PrefUtils.putString(app(), "PREF_PATIENT_LNAME", last);
    }

    /** Runs the main thread (and lets time pass) until the condition holds, at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        Host.idle(0);
    }

    static boolean shows(ImageView view, int resId) {
        Drawable shown = view.getDrawable() != null ? view.getDrawable() : view.getBackground();
        return shown != null && shown.getConstantState() == view.getResources().getDrawable(resId).getConstantState();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity the given one started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle(100);
        return activity;
    }
}
