/*
 * Stand-in for the phone's media services where Robolectric has none: MediaMetadataRetriever
 * returns the real first frame of the video file, and MediaPlayer learns a file's real length;
 * both read the file with JavaCV's FFmpeg. The retriever is registered as a shadow in
 * robolectric.properties; Host hands mediaInfo to Robolectric's MediaPlayer.
 */
package standin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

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

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            if (timeUs > 0) {
                grabber.setTimestamp(timeUs);
            }
            Frame frame = grabber.grabImage();
            return frame == null ? null : new AndroidFrameConverter().convert(frame).copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read a frame of " + path, e);
        }
    }

    /** The length of a media file, for Robolectric's MediaPlayer; null when it is no media file. */
    public static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            return new ShadowMediaPlayer.MediaInfo((int) (grabber.getLengthInTime() / 1000), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
