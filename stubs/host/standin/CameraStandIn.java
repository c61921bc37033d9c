/*
 * Stand-in for the phone's back camera (a device): registers one camera with Robolectric's camera
 * service, and does what the camera hardware does where Robolectric stops: it answers capture
 * requests with capture results, writes a JPEG into a JPEG ImageReader for a still request and
 * YUV_420_888 frames (about 30 a second) into a YUV reader while a request repeats. The pictures
 * are plain synthetic images of the asked size. Registered as a shadow in robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraStandIn {
    public static final String CAMERA_ID = "0";
    /** Sizes offered for every output; their heights are multiples of 32 (see notes on FFmpeg). */
    static final int[][] SIZES = {{640, 480}, {1280, 704}};
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    public static final Range<Integer> AE_RANGE = new Range<>(-12, 12);
    public static final float MINIMUM_FOCUS_DISTANCE = 10f;

    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final Set<Session> SESSIONS = new HashSet<>();
    private static volatile CaptureRequest repeatingRequest;

    /** Puts the back camera into the phone, at the given hardware level. */
    public static void install(Context context, int hardwareLevel) {
        install(context, hardwareLevel, AE_RANGE);
    }

    /** As above, with the given exposure compensation range (a camera without one has 0..0). */
    public static void install(Context context, int hardwareLevel, Range<Integer> aeRange) {
        stopAll();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, MINIMUM_FOCUS_DISTANCE);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, aeRange);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            shadowOf(manager).removeCamera(CAMERA_ID);
        } catch (IllegalArgumentException none) {
            // no camera yet
        }
        shadowOf(manager).addCamera(CAMERA_ID, characteristics);
    }

    /** The request the camera repeats now (the preview or the recording), or null. */
    public static CaptureRequest repeatingRequest() {
        return repeatingRequest;
    }

    /** Stops every session's output, as when the camera is taken away. */
    public static synchronized void stopAll() {
        for (Session session : SESSIONS) {
            session.cancelRepeating();
        }
        SESSIONS.clear();
        repeatingRequest = null;
    }

    private static StreamConfigurationMap streamMap() {
        int[] formats = {0x21 /* JPEG (BLOB) */, 0x22 /* SurfaceTexture */, ImageFormat.YUV_420_888};
        List<StreamConfiguration> configurations = new ArrayList<>();
        for (int format : formats) {
            for (int[] size : SIZES) {
                configurations.add(new StreamConfiguration(format, size[0], size[1], false));
            }
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(configurations.toArray(new StreamConfiguration[0]), none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    /** One exposure: fills the request's image targets and reports the result. */
    private static void expose(Session session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                               Handler handler, int sequence) {
        long timestamp = System.nanoTime();
        for (Surface surface : request.getTargets()) {
            ImageReader reader = ImageReaderStandIn.readerOf(surface);
            if (reader != null) {
                ImageReaderStandIn.write(reader, picture(reader.getImageFormat(), reader.getWidth(), reader.getHeight(), timestamp));
            }
        }
        if (callback == null) {
            return;
        }
        TotalCaptureResult result = result(request, sequence);
        handler.post(() -> {
            // Only onCaptureStarted and onCaptureCompleted are sent here. A camera2 session also
            // reports onCaptureSequenceCompleted after a sequence's last result, and this stub
            // never calls it or onCaptureFailed.
            callback.onCaptureStarted(session.session, request, timestamp, sequence);
            callback.onCaptureCompleted(session.session, request, result);
        });
    }

    /** What a camera reports back: the settings it applied, focus locked, exposure converged. */
    private static TotalCaptureResult result(CaptureRequest request, int sequence) {
        // Every result reports focus locked and exposure converged at once, whatever the request's
        // triggers. A real camera moves through searching and precapture states before it reaches
        // these.
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder().setSequenceId(sequence)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        copy(request, builder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        copy(request, builder, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION);
        copy(request, builder, CaptureRequest.LENS_FOCUS_DISTANCE, CaptureResult.LENS_FOCUS_DISTANCE);
        copy(request, builder, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        copy(request, builder, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE);
        copy(request, builder, CaptureRequest.COLOR_CORRECTION_GAINS, CaptureResult.COLOR_CORRECTION_GAINS);
        return builder.build();
    }

    private static <T> void copy(CaptureRequest request, TotalCaptureResultBuilder builder,
                                 CaptureRequest.Key<T> from, CaptureResult.Key<T> to) {
        T value = request.get(from);
        if (value != null) {
            builder.set(to, value);
        }
    }

    private static int frameCount;

    /** A synthetic picture: a dark red fundus-like disc on black, moving a little each frame. */
    static ImageReaderStandIn.Frame picture(int format, int width, int height, long timestamp) {
        int shift = (frameCount++ % 30) * 2;
        if (format == ImageFormat.JPEG) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(200, 60, 30));
            canvas.drawCircle(width / 2f + shift, height / 2f, Math.min(width, height) / 3f, paint);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bitmap.recycle();
            return new ImageReaderStandIn.Frame(format, width, height, timestamp,
                    new ByteBuffer[]{ByteBuffer.wrap(jpeg.toByteArray())}, new int[]{0}, new int[]{0});
        }
        // YUV_420_888 laid out as most phones do: a Y plane, then V and U interleaved (NV21).
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = (byte) ((row + col + shift * 4) & 0xFF);
            }
        }
        byte[] vu = new byte[width * height / 2];
        for (int i = 0; i < vu.length; i += 2) {
            vu[i] = (byte) 170;
            vu[i + 1] = (byte) 100;
        }
        ByteBuffer v = ByteBuffer.wrap(vu);
        ByteBuffer u = ByteBuffer.wrap(vu, 1, vu.length - 1).slice();
        return new ImageReaderStandIn.Frame(format, width, height, timestamp,
                new ByteBuffer[]{ByteBuffer.wrap(y), u, v}, new int[]{width, width, width}, new int[]{1, 2, 2});
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession session;
        private ScheduledFuture<?> repeating;

        private static Handler handlerFor(Handler handler) {
            return handler != null ? handler : new Handler(Looper.myLooper());
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handlerFor(handler);
            int sequence = SEQUENCE.incrementAndGet();
            synchronized (CameraStandIn.class) {
                cancelRepeating();
                SESSIONS.add(this);
                repeatingRequest = request;
                repeating = SENSOR.scheduleAtFixedRate(() -> expose(this, request, callback, target, sequence), 0, 33, TimeUnit.MILLISECONDS);
            }
            return sequence;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handlerFor(handler);
            int sequence = SEQUENCE.incrementAndGet();
            SENSOR.execute(() -> expose(this, request, callback, target, sequence));
            return sequence;
        }

        @Implementation
        protected void stopRepeating() {
            synchronized (CameraStandIn.class) {
                cancelRepeating();
            }
        }

        @Implementation
        protected void abortCaptures() {
            stopRepeating();
        }

        @Implementation
        @Override
        protected void close() {
            stopRepeating();
            super.close();
        }

        void cancelRepeating() {
            if (repeating != null) {
                repeating.cancel(false);
                repeating = null;
                repeatingRequest = null;
            }
        }
    }
}
