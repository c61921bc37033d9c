/*
 * Records camera frames, given as NV21 bytes, into an H.264 MP4 through FFmpeg. The camera
 * callback calls onCameraBack, which timestamps each frame from the stack of recording fragments,
 * copies it into a recycled or new Frame and offers it to a bounded queue. VideoRecordThread takes
 * frames from that queue, turns and flips them with an FFmpeg filter, records them and hands them
 * back for reuse. startRecorderTask opens a fragment, creates and starts the recorder when none
 * exists, then starts the thread; stopRecorderTask closes the fragment, drains and joins the
 * thread, then stops and releases the recorder. Video size, camera id and rotation must be set
 * before startRecorderTask, since the recorder and filter read them.
 */
package cn.ixvolia.photoimaging.util.Camera2.videorecord;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import cn.ixvolia.photoimaging.App;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.data.FrameToRecord;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.data.RecordFragment;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

public class FFmpegRecordUtils implements VideoHelper.OnPreviewFrameCallback{

    private static final String TAG = "FFmpegRecordUtils";

    private Context     context;
    private Size        mVideoSize;
    private int         rotation;
    private int         sampleAudioRateInHz = 44100;
    private int         frameRate           = 30;
    /**
     * Depth and channel count size each new Frame: 2 channels of unsigned bytes hold
     * width*height*2 bytes, more than an NV21 image needs (640x480 gives 614400 bytes against
     * 460800).
     */
    private int         frameDepth          = Frame.DEPTH_UBYTE;
    private int         frameChannels       = 2;

    private String            mCameraId;


    private File                    mVideo;
    private FFmpegFrameRecorder     mFrameRecorder;
    /**
     * These running totals feed only the per-frame and average timing logs and the recorded/queued
     * count.
     */
    private long                    mTotalProcessFrameTime;
    private int                     mFrameRecordedCount, mFrameToRecordCount;
    private VideoRecordThread       mVideoRecordThread;
    private LinkedBlockingQueue<FrameToRecord>                          mFrameToRecordQueue;
    private LinkedBlockingQueue<FrameToRecord>                          mRecycledFrameQueue;
    private static final int                                                frameQueueSize = 10;
    /**
     * Each resume pushes a fragment and each pause stamps its end; onCameraBack sums the earlier
     * fragments so timestamps run on across pauses.
     */
    private Stack<RecordFragment> mRecordFragments;
    /**
     * Volatile because the image callback reads it while start and stop calls set it from another
     * thread.
     */
    private volatile boolean      mRecording     = false;
    private static final int                                                PREFERRED_PREVIEW_WIDTH  = 640;
    private static final int                                                PREFERRED_PREVIEW_HEIGHT = 480;
    private static final String                                             LOG_TAG                  = FFmpegRecordUtils.class.getSimpleName();
    private static final long                                               MIN_VIDEO_LENGTH         = 1 * 1000;
    private static final long                                               MAX_VIDEO_LENGTH         = 90 * 1000;

    public FFmpegRecordUtils(Context context) {
        this.context = context;
        // Capacity 10 bounds the frames waiting for the encoder; the recycled queue holds at most
        // 2, and a frame that does not fit is simply dropped.
        mFrameToRecordQueue = new LinkedBlockingQueue<>(frameQueueSize);
        // Frames already recorded are kept here so their buffers can be reused.
        mRecycledFrameQueue = new LinkedBlockingQueue<>(2);
        mRecordFragments = new Stack<RecordFragment>();
    }

    public Size getmVideoSize() {
        return mVideoSize;
    }

    public void setmVideoSize(Size mVideoSize) {
        this.mVideoSize = mVideoSize;
    }

    /**
     * Ends the recording and deletes its output file.
     */
    protected void onDestroy() {
        stopRecorder();
        releaseRecorder(true);
    }


    protected void onResume() {
        startRecorderTask();
    }

    /**
     * Closes the fragment and drains the thread but keeps the recorder open. A later
     * startRecorderTask then finds mFrameRecorder set, skips initRecorder and appends to the same
     * file, with timestamps continuing from the earlier fragments.
     */
    protected void onPause() {
        pauseRecording();
        stopRecording();
    }
    public String getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(String mCameraId) {
        this.mCameraId = mCameraId;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Order matters: the thread must drain and finish while the recorder is still open, since it
     * records into mFrameRecorder; stopping then releasing finalises the file, which is kept.
     */
    public void stopRecorderTask(){
        pauseRecording();
        stopRecording();
        stopRecorder();
        releaseRecorder(false);
    }


    /**
     * The fragment is opened first so mRecording is true and frames start queueing at once; up to
     * ten wait until the thread starts.
     */
    public void startRecorderTask(){
        resumeRecording();

        if (mFrameRecorder == null) {
            initRecorder();
            startRecorder();
        }
        startRecording();
    }


    /**
     * The name is id_first_last from preferences. The file name is the local date-time, then _OS
     * or _OD (PREF_OS_OR_OD true gives OS), then .mp4. A null path from FileUtils gives null.
     */
    private File getMp4File() {
        boolean isOs = PrefUtils.getBoolean(context, "PREF_OS_OR_OD", true);
        String imgDir;
        String fName = PrefUtils.getString(context, "PREF_PATIENT_FNAME", "");
        String lName = PrefUtils.getString(context, "PREF_PATIENT_LNAME", "");
        String id = PrefUtils.getString(context, "PREF_PATIENT_ID", "");
        String name = String.format("%s_%s_%s", id, fName, lName);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        Date date = new Date();
        imgDir = FileUtils.getImgPath(name, df.format(date) + "_" + (isOs ? "OS" : "OD") + ".mp4");
        if (imgDir == null) {
            return null;
        }
        return new File(imgDir);
    }

    private void initRecorder() {
        mVideo = getMp4File();
        // Width and height are swapped because the filter's transpose turns each frame a quarter
        // turn: 640x480 camera frames become 480x640 video.
        mFrameRecorder = new FFmpegFrameRecorder(mVideo, mVideoSize.getHeight(), mVideoSize.getWidth());
        mFrameRecorder.setFormat("mp4");
        mFrameRecorder.setSampleRate(sampleAudioRateInHz);
        mFrameRecorder.setFrameRate(frameRate);
        mFrameRecorder.setVideoQuality(100);

        // The video runs at 2 Mbit/s in H.264. The crf, preset and tune options go to the H.264
        // encoder, and zerolatency keeps it from holding frames back.
        mFrameRecorder.setVideoBitrate(2000000);
        mFrameRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);

        mFrameRecorder.setVideoOption("crf", "25");
        mFrameRecorder.setVideoOption("preset", "superfast");
        mFrameRecorder.setVideoOption("tune", "zerolatency");

        Log.i(TAG, "mFrameRecorder initialize success");
    }

    /**
     * Nulling the recorder makes the next startRecorderTask build a new one in a new file; the
     * file is deleted only when asked.
     */
    private void releaseRecorder(boolean isDeleteVideo) {
        if (mFrameRecorder != null) {
            try {
                mFrameRecorder.release();
            } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                e.printStackTrace();
            }
            mFrameRecorder = null;
            if (isDeleteVideo) {
                mVideo.delete();
            }

        }

    }

    private void startRecorder() {
        try {
            mFrameRecorder.start();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }


    private void stopRecorder() {
        if (mFrameRecorder != null) {
            try {
                mFrameRecorder.stop();
            } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the fragments makes the next recording's timestamps start from zero.
        mRecordFragments.clear();
    }

    private void startRecording() {
        // A new thread each time, since a Java Thread can be started only once.
        mVideoRecordThread = new VideoRecordThread();
        // Running from the start, so a stop that comes before the filter is ready still ends it.
        mVideoRecordThread.isRunning = true;
        mVideoRecordThread.start();
    }


    /**
     * join waits until run has recorded every queued frame. The queues are then cleared, so a
     * later recording allocates fresh frames at the size current then.
     */
    private void stopRecording() {
        if (mVideoRecordThread != null && mVideoRecordThread.isRunning()) {
            mVideoRecordThread.stopRunning();
        }
        try {
            if (mVideoRecordThread != null)
                mVideoRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mVideoRecordThread = null;
        mFrameToRecordQueue.clear();
        mRecycledFrameQueue.clear();

    }


    /**
     * Guarded so a repeated call does not push a second open fragment.
     */
    private void resumeRecording() {
        if (!mRecording) {
            RecordFragment recordFragment = new RecordFragment();
            recordFragment.setStartTimestamp(System.currentTimeMillis());
            mRecordFragments.push(recordFragment);
            mRecording = true;
        }
    }


    /**
     * Stamps the end of the top fragment, which resumeRecording pushed when mRecording became
     * true.
     */
    private void pauseRecording() {
        if (mRecording) {
            mRecordFragments.peek().setEndTimestamp(System.currentTimeMillis());
            mRecording = false;
        }
    }

    /**
     * Adds getDuration of every fragment given; onCameraBack passes only the finished ones.
     */
    private long calculateTotalRecordedTime(Stack<RecordFragment> recordFragments) {
        long recordedTime = 0;
        for (RecordFragment recordFragment : recordFragments) {
            recordedTime += recordFragment.getDuration();
        }
        return recordedTime;
    }




    /**
     * A thread with a run flag that subclasses loop on; stopRunning clears it.
     */
    class RunningThread extends Thread {
        boolean isRunning;

        public boolean isRunning() {
            return isRunning;
        }

        public void stopRunning() {
            isRunning = false;
        }
    }


    /**
     * The current fragment is popped so only earlier ones are summed, then pushed back. The
     * timestamp is milliseconds since the current fragment started plus that sum, times 1000 for
     * the recorder's microseconds: 5000 ms earlier and 2000 ms now gives 7000000.
     */
    @Override
    public void onCameraBack(byte[] data,int source) {
        if(mRecording){
            RecordFragment curFragment = mRecordFragments.pop();
            long recordedTime = calculateTotalRecordedTime(mRecordFragments);
            mRecordFragments.push(curFragment);
            long currentTimeStamp = System.currentTimeMillis() - curFragment.getStartTimestamp() + recordedTime;
            currentTimeStamp *= 1000;
            Frame frame;
            // A recycled frame keeps its buffer. The bytes are copied from position 0, so data
            // must fit in width*height*2 bytes.
            FrameToRecord frameToRecord = mRecycledFrameQueue.poll();
            if (frameToRecord != null) {
                frame = frameToRecord.getFrame();
                frameToRecord.setTimestamp(currentTimeStamp);

            } else {
                frame = new Frame(mVideoSize.getWidth(), mVideoSize.getHeight(), frameDepth, frameChannels);
                frameToRecord = new FrameToRecord(currentTimeStamp, frame);
            }
            ((ByteBuffer) frame.image[0].position(0)).put(data);

            // offer never blocks, so the camera callback does not wait on the encoder; only frames
            // that were queued are counted.
            if (mFrameToRecordQueue.offer(frameToRecord)) {
                mFrameToRecordCount++;
            }
            // Discards data if frame queue is full.

        }
    }

    /**
     * Plane arrays are ignored; only the single NV21 array is recorded.
     */
    @Override
    public void onCameraBack(byte[][] data,int source) {
            return;
    }

    /**
     * Builds the filter from the camera's lens facing and sensor orientation, then records frames
     * until stopped and the queue is empty.
     */
    class VideoRecordThread extends RunningThread {
        @Override
        public void run() {

            List<String> fixTransposeFilterUnavailable = new ArrayList<String>();

            CameraManager mCameraManager = (CameraManager) App.context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = null; // 获取相机特性文件
            try {
                characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Without the camera's characteristics there is nothing to set the filter up by.
                return;
            }
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // The chain is always transpose=1 (a clockwise quarter turn) then vflip. hflip goes
            // between them only at ROTATION_90 for a back lens whose sensor orientation is 270. A
            // back lens with sensor orientation 90 gives transpose=1,vflip.
            String horizontalFlip = null;
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180: {
                    break;
                }
                case Surface.ROTATION_90:
                case Surface.ROTATION_270: {
                    if( rotation == Surface.ROTATION_90 && orientation == 270){
                        if(facing == CameraCharacteristics.LENS_FACING_BACK){
                            horizontalFlip = "hflip";

                        }
                    }
                    break;
                }
                default:
                    break;
            }
            fixTransposeFilterUnavailable.add("transpose=1");
            if (null != horizontalFlip) {
                fixTransposeFilterUnavailable.add(horizontalFlip);
            }
            fixTransposeFilterUnavailable.add("vflip");

            String fixTransposeFilter = TextUtils.join(",", fixTransposeFilterUnavailable);
            Log.e(TAG, "run: join" + fixTransposeFilter);
            // The filter takes frames at the camera size in NV21, the layout onCameraBack copies
            // in.
            FFmpegFrameFilter mFrameFilter = new FFmpegFrameFilter(fixTransposeFilter, mVideoSize.getWidth(), mVideoSize.getHeight());
            mFrameFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
            mFrameFilter.setFrameRate(frameRate);
            mFrameFilter.setSampleRate(sampleAudioRateInHz);

            try {
                mFrameFilter.start();
            } catch (org.bytedeco.javacv.FrameFilter.Exception e) {
                e.printStackTrace();
            }
            // After stopRunning, the loop keeps taking frames until the queue is empty, so frames
            // queued before the stop are still recorded. A wait for a frame lasts 100 ms at most,
            // so a stop is seen even when no frame comes.
            while (isRunning || !mFrameToRecordQueue.isEmpty()) {
                FrameToRecord frameToRecord;

                try {
                    frameToRecord = mFrameToRecordQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (frameToRecord == null) continue;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    try {
                        mFrameFilter.stop();
                    } catch (org.bytedeco.javacv.FrameFilter.Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (mFrameRecorder != null) {
                    long timestamp = frameToRecord.getTimestamp();
                    // The recorder's timestamp only moves forward: a frame stamped 33000 µs when
                    // the recorder is at 40000 µs leaves it at 40000.
                    if (timestamp > mFrameRecorder.getTimestamp()) {
                        mFrameRecorder.setTimestamp(timestamp);
                    }
                    // Filter and encode time per frame feed the logged average, which is the total
                    // divided by the recorded count.
                    long startTime = System.currentTimeMillis();
                    Frame frame = null;
                    try {
                        mFrameFilter.push(frameToRecord.getFrame());
                        frame = mFrameFilter.pull();
                    } catch (org.bytedeco.javacv.FrameFilter.Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A frame the filter did not give is not recorded: null would flush the
                        // encoder.
                        if (frame != null) mFrameRecorder.record(frame);
                    } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long endTime = System.currentTimeMillis();
                    long processTime = endTime - startTime;
                    mTotalProcessFrameTime += processTime;
                    Log.d(LOG_TAG, "This frame process time: " + processTime + "ms");
                    long avgProcessTime = mTotalProcessFrameTime / ++mFrameRecordedCount;
                    Log.d(LOG_TAG, "Avg frame process time: " + avgProcessTime + "ms");
                }
                Log.d(LOG_TAG, mFrameRecordedCount + " / " + mFrameToRecordCount);
                // The frame is returned for reuse whether or not it was recorded; when two frames
                // already wait there, it is dropped.
                mRecycledFrameQueue.offer(frameToRecord);
            }
            try {
                mFrameFilter.stop();
            } catch (org.bytedeco.javacv.FrameFilter.Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void stopRunning() {
            super.stopRunning();
            // The only waits in run are polls on an empty queue, which end on their own; an
            // interrupt makes run stop the filter and return, with nothing left to record.
            if (getState() == State.WAITING) {
                // Interrupt the thread from sleep, wait or join state
                interrupt();
            }
        }
    }

}
