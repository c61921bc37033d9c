/*
 * The host's part that a phone and its user play for the app under Robolectric: the app's data
 * folder seen at one path (FileUtils builds it from ANDROID_DATA, Context from Robolectric's
 * temp folder), the permissions a user grants, Bluetooth on and off, the stand-in camera, the
 * surfaces a window system gives TextureView and SurfaceView, and the media store. Used by the start (StartApp) and by the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

public class Host {

    public static void setUp() throws IOException {
        setUp(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    public static void setUp(int cameraHardwareLevel) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        shareDataFolder(app);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Every permission the manifest requests is granted at once. On a device a user
            // answers each runtime prompt and may refuse.
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        TriggerDevice.IN_RANGE.clear();
        CameraStandIn.install(app, cameraHardwareLevel);
        app.registerActivityLifecycleCallbacks(new WindowSurfaces());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Each start is a new process of the app: its singletons and static flags begin empty. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(cn.ixvolia.photoimaging.App.class, "isActived", false);
        ReflectionHelpers.setStaticField(cn.ixvolia.photoimaging.util.Camera2.videorecord.VideoHelper.class, "videoHelper", null);
        ReflectionHelpers.setStaticField(cn.ixvolia.photoimaging.util.bluetooth.BlueToothHelper.class, "instance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** On a phone both name /data/data/<package>: here FileUtils' path is linked to Context's. */
    private static void shareDataFolder(Context app) throws IOException {
        File data = Environment.getDataDirectory();
        if (System.getenv("ANDROID_DATA") == null) {
            throw new IllegalStateException("ANDROID_DATA must name a folder of the build (pom.xml sets it)");
        }
        File link = new File(data, "data" + File.separator + app.getPackageName());
        Files.createDirectories(link.getParentFile().toPath());
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), Files.createDirectories(app.getDataDir().toPath()));
    }

    /**
     * The user switches the phone's Bluetooth off or on: the system tells every app, and going off
     * drops each trigger's link, as the radio does.
     */
    public static void bluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        if (!on) {
            stateChanged(app, BluetoothAdapter.STATE_TURNING_OFF);
            for (TriggerDevice device : TriggerDevice.IN_RANGE) {
                device.dropLink();
            }
        }
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
        // Turning on sends only STATE_ON. Android broadcasts STATE_TURNING_ON before STATE_ON, so
        // a receiver waiting for that state never sees it here.
        stateChanged(app, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private static void stateChanged(Context app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    /** Starts the manifest's launcher activity as the phone's launcher would. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        idle(300);
        return controller;
    }

    /** Lets the main thread run what is due, then lets the given milliseconds pass. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the screen shows, as a PNG file. */
    public static File screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Gives each new TextureView and SurfaceView its surface once the window shows it; a
     * SurfaceView's surface goes when its screen stops and comes again when it shows once more.
     */
    private static class WindowSurfaces implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostResumed(Activity activity) {
            new Handler(Looper.getMainLooper()).post(() -> eachView(activity.getWindow().getDecorView(), this::give));
        }

        private void give(View view) {
            if (view instanceof TextureView) {
                TextureView textureView = (TextureView) view;
                if (!textureView.isAvailable()) {
                    // Each TextureView gets a SurfaceTexture(0) that is never taken away.
                    // onSurfaceTextureDestroyed is not called when the activity stops or the view
                    // leaves its window, though a device calls it once the view is detached.
                    SurfaceTexture texture = new SurfaceTexture(0);
                    textureView.setSurfaceTexture(texture);
                    if (textureView.getSurfaceTextureListener() != null) {
                        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
            } else if (view instanceof SurfaceView && view.getTag(R_TAG) == null) {
                view.setTag(R_TAG, true);
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
            }
        }

        /** The view and every view inside it. */
        private static void eachView(View view, java.util.function.Consumer<View> action) {
            action.accept(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    eachView(((ViewGroup) view).getChildAt(i), action);
                }
            }
        }

        private static final int R_TAG = 0x7f7f0001;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            eachView(activity.getWindow().getDecorView(), this::take);
        }

        private void take(View view) {
            if (view instanceof SurfaceView && view.getTag(R_TAG) != null) {
                view.setTag(R_TAG, null);
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
