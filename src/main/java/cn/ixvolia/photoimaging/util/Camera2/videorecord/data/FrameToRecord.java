package cn.ixvolia.photoimaging.util.Camera2.videorecord.data;

import org.bytedeco.javacv.Frame;

/**
 * A camera frame waiting to be recorded, with its timestamp in microseconds.
 */
public class FrameToRecord {
    private long timestamp;
    private Frame frame;

    public FrameToRecord(long timestamp, Frame frame) {
        this.timestamp = timestamp;
        this.frame = frame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Frame getFrame() {
        return frame;
    }
}
