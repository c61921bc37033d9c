/*
 * Helpers that let tests act on the app under Robolectric as a user would and check what it shows.
 * They store the patient in preferences and drive the paused main looper until a condition holds.
 * They write JPEG photos and H.264 mp4 files with known colours and modification times. They
 * compare colours within a tolerance, tell which drawable an ImageView shows, read the latest
 * toast and open the activity a screen started. The waiting helpers pair a real sleep with
 * advancing the main looper, so work on background threads and work posted to the main thread both
 * get to run.
 */
package cn.ixvolia.photoimaging;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import cn.ixvolia.photoimaging.util.PrefUtils;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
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

    /**
     * Each call overwrites all three keys, so a test sets the whole patient at once.
     */
    static void patient(String id, String first, String last) {
        PrefUtils.putString(app(), "PREF_PATIENT_ID", id);
        PrefUtils.putString(app(), "PREF_PATIENT_FNAME", first);
        PrefUtils.putString(app(), "PREF_PATIENT_LNAME", last);
    }

    /** Runs the main thread (and lets time pass) until the condition holds, at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so the 20 s counts real sleeping, not the looper's
        // clock. The condition is checked before any idling, so one that already holds returns at
        // once. Each round sleeps 20 ms and then advances the main looper 20 ms, giving at most
        // about 1000 rounds.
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
            // An interrupt becomes a test failure, so callers need not declare a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs what is due on the main looper without moving its clock forward.
        Host.idle(0);
    }

    /** The colour of every photo made here. */
    static final int PHOTO = Color.rgb(200, 60, 30);

    /** A JPEG photo as the camera leaves it, last modified at the given time. */
    static File photo(File folder, String name, long modified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        // JPEG at quality 90 loses a little colour, so a decoded pixel is only near PHOTO and
        // checks need near() with a distance.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time is set after the stream is closed, since writing the file would change it
        // again; the boolean result is not checked.
        file.setLastModified(modified);
        return file;
    }

    static File video(File folder, String name, long modified) throws IOException {
        // A 64×64 video.
        return video(folder, name, modified, 64, 64);
    }

    /** The first frame's colour in every video made here. */
    static final int FIRST_FRAME = Color.rgb(200, 90, 30);

    /** A one-second mp4 of 30 plain frames of the given size, last modified at the given time. */
    static File video(File folder, String name, long modified, int width, int height) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        // Closing the recorder at the end of the try block finishes the file before its
        // modification time is set.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            // 30 frames at 30 frames a second make the one second.
            recorder.setFrameRate(30);
            recorder.start();
            // One Frame is reused, and every pixel is rewritten each round. The bytes go B, G, R
            // for BGR24, so frame i is rgb(200, 90, 30 + 4i). Frame 0 is FIRST_FRAME, and frame 29
            // has blue 146.
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
            for (int i = 0; i < 30; i++) {
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                for (int p = 0; p + 2 < pixels.capacity(); p += 3) {
                    pixels.put(p, (byte) (30 + i * 4)).put(p + 1, (byte) 90).put(p + 2, (byte) 200);
                }
                recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
            }
        }
        file.setLastModified(modified);
        return file;
    }

    /** Each colour channel within the given distance of the other colour's. */
    static boolean near(int color, int other, int distance) {
        // Alpha is ignored. For example, near(Color.rgb(198, 62, 33), PHOTO, 5) holds because
        // every channel differs by 3 or less.
        return Math.abs(Color.red(color) - Color.red(other)) <= distance
                && Math.abs(Color.green(color) - Color.green(other)) <= distance
                && Math.abs(Color.blue(color) - Color.blue(other)) <= distance;
    }

    static boolean shows(ImageView view, int resId) {
        // The background is used only when there is no drawable. The match compares ConstantState
        // identity, which holds when both drawables come from the same cached resource.
        Drawable shown = view.getDrawable() != null ? view.getDrawable() : view.getBackground();
        return shown != null && shown.getConstantState() == view.getResources().getDrawable(resId).getConstantState();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity the given one started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it. A null intent fails the assertion before its component is read.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup() takes the activity through create, start and resume. Host.idle(100) then lets
        // posted work run, such as the surfaces Host's lifecycle callback gives the views after
        // resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle(100);
        return activity;
    }
}
