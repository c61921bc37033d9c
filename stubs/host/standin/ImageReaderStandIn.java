/*
 * Stand-in for the camera's image buffers behind android.media.ImageReader (the BufferQueue a
 * phone's camera fills), which Robolectric leaves empty: the stand-in camera (CameraStandIn)
 * queues real JPEG or YUV_420_888 bytes here, and the reader's listener is told as the native
 * side would tell it. Registered as a Robolectric shadow in robolectric.properties.
 */
package standin;

import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class ImageReaderStandIn {
    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private Object weakSelf;
    private int maxImages;
    private int acquired;
    private Surface surface;
    private final ArrayDeque<Frame> queued = new ArrayDeque<>();

    /** One buffer: its planes as the camera wrote them. */
    public static class Frame {
        final int format;
        final int width;
        final int height;
        final long timestamp;
        final ByteBuffer[] planes;
        final int[] rowStrides;
        final int[] pixelStrides;

        public Frame(int format, int width, int height, long timestamp, ByteBuffer[] planes, int[] rowStrides, int[] pixelStrides) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = planes;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
        }
    }

    /** The reader whose surface this is, or null for other surfaces (the preview). */
    public static ImageReader readerOf(Surface surface) {
        return READERS.get(surface);
    }

    /**
     * Queues a frame and tells the listener. With every buffer waiting for the app the camera has
     * nowhere to write, and the frame is skipped.
     */
    public static void write(ImageReader reader, Frame frame) {
        ImageReaderStandIn standIn = Shadow.extract(reader);
        synchronized (standIn) {
            if (standIn.queued.size() + standIn.acquired >= standIn.maxImages) {
                return;
            }
            standIn.queued.add(frame);
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, standIn.weakSelf));
    }

    @Implementation
    protected static void nativeClassInit() {
    }

    /**
     * Only weakSelf and maxImages are kept. The width, height, format, usage and data space are
     * ignored, so frames of any size or format are accepted, whereas the platform sets up the
     * reader's buffers with them.
     */
    @Implementation
    protected synchronized void nativeInit(Object weakSelf, int width, int height, int maxImages, long usage,
                                           int hardwareBufferFormat, int dataSpace) {
        this.weakSelf = weakSelf;
        this.maxImages = maxImages;
    }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            READERS.put(surface, reader);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (acquired >= maxImages) {
            return 2; // ACQUIRE_MAX_IMAGES
        }
        Frame frame = queued.poll();
        if (frame == null) {
            return 1; // ACQUIRE_NO_BUFS
        }
        acquired++;
        SurfaceImageStandIn standIn = Shadow.extract(image);
        standIn.frame = frame;
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
        return 0;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        SurfaceImageStandIn standIn = Shadow.extract(image);
        if (standIn.frame != null) {
            standIn.frame = null;
            acquired--;
        }
    }

    /**
     * Detaching does nothing here and reports success, unlike the platform, which takes the
     * image's buffer out of the reader.
     */
    @Implementation
    protected synchronized int nativeDetachImage(Image image, boolean throwISEOnly) {
        return 0;
    }

    @Implementation
    protected synchronized void nativeDiscardFreeBuffers() {
    }

    @Implementation
    protected synchronized void nativeClose() {
        queued.clear();
        READERS.remove(surface);
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImageStandIn {
        @RealObject
        private Object image;
        private Frame frame;

        @Implementation
        protected synchronized Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            constructor.setAccessible(true);
            Object planes = Array.newInstance(planeClass, frame.planes.length);
            for (int i = 0; i < frame.planes.length; i++) {
                Array.set(planes, i, constructor.newInstance(image, frame.rowStrides[i], frame.pixelStrides[i], frame.planes[i].duplicate()));
            }
            return planes;
        }

        @Implementation
        protected synchronized int nativeGetWidth() {
            return frame.width;
        }

        @Implementation
        protected synchronized int nativeGetHeight() {
            return frame.height;
        }

        @Implementation
        protected synchronized int nativeGetFormat(int readerFormat) {
            return frame == null ? readerFormat : frame.format;
        }

        /**
         * This is always -1, meaning no fence, whereas the platform can return the acquire fence
         * of the image's buffer.
         */
        @Implementation
        protected synchronized int nativeGetFenceFd() {
            return -1;
        }

        /**
         * Image.getHardwareBuffer gives null in this stub, unlike the platform, which returns the
         * buffer behind the image.
         */
        @Implementation
        protected synchronized HardwareBuffer nativeGetHardwareBuffer() {
            return null;
        }
    }
}
