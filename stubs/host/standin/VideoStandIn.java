/*
 * Stand-in for the phone's media services where Robolectric has none: MediaMetadataRetriever
 * returns the real first frame of the video file, and Robolectric's MediaPlayer (Player) learns a
 * file's real length and picture size; both read the file with JavaCV's FFmpeg. Both are
 * registered as shadows in robolectric.properties.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaMetadataRetriever.class)
public class VideoStandIn extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) {
            throw new IllegalArgumentException("no such file: " + path);
        }
        this.path = path;
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /**
     * The option is ignored. A timeUs above zero seeks the grabber to that time, and any other
     * value gives the first decoded frame. The platform uses the option to choose a sync or an
     * exact frame, and for a negative time it may return any frame it considers representative.
     */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            grabber.start();
            if (timeUs > 0) {
                grabber.setTimestamp(timeUs);
            }
            Frame frame = grabber.grabImage();
            return frame == null ? null : bitmap(frame);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read a frame of " + path, e);
        }
    }

    /** Three bytes a pixel (BGR) in rows of imageStride bytes, which FFmpeg may pad. */
    private static Bitmap bitmap(Frame frame) {
        ByteBuffer bgr = (ByteBuffer) frame.image[0];
        int[] pixels = new int[frame.imageWidth * frame.imageHeight];
        for (int y = 0; y < frame.imageHeight; y++) {
            for (int x = 0; x < frame.imageWidth; x++) {
                int i = y * frame.imageStride + x * 3;
                pixels[y * frame.imageWidth + x] = Color.rgb(bgr.get(i + 2) & 0xFF, bgr.get(i + 1) & 0xFF, bgr.get(i) & 0xFF);
            }
        }
        return Bitmap.createBitmap(pixels, frame.imageWidth, frame.imageHeight, Bitmap.Config.ARGB_8888);
    }

    /** Robolectric's MediaPlayer, told the length and picture size of a media file. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private int width;
        private int height;

        @Override
        public void setDataSource(DataSource source) throws IOException {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (path != null && new File(path).isFile()) {
                try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                    grabber.start();
                    width = grabber.getImageWidth();
                    height = grabber.getImageHeight();
                    addMediaInfo(source, new MediaInfo((int) (grabber.getLengthInTime() / 1000), 0));
                } catch (Exception noMedia) {
                    // Robolectric's player refuses a source it has no media info for.
                }
            }
            super.setDataSource(source);
        }

        @Implementation
        @Override
        protected int getVideoWidth() {
            return width;
        }

        @Implementation
        @Override
        protected int getVideoHeight() {
            return height;
        }
    }
}
