/*
 * Keeps one process-wide instance that reads camera images from an ImageReader, converts each to
 * an NV21 byte array and hands it to its FFmpegRecordUtils. setmVideoSize must come first.
 * setUpMediaRecorder then creates the reader at that size and passes size, camera id and rotation
 * to the recorder, after which startRecord and stopRecordingVideo start and finish a file.
 * mIsRecordingVideo only gates stopRecordingVideo; whether a frame is recorded depends on the
 * recorder's own state.
 */
package cn.ixvolia.photoimaging.util.Camera2.videorecord;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import cn.ixvolia.photoimaging.util.Camera2.videorecord.util.VideoFormatUtils;

import java.nio.ByteBuffer;

/**
 *@Description 帮助进行相机采集和呈现
*/

public class VideoHelper {

    private Size mVideoSize; //视频尺寸
    private boolean mIsRecordingVideo; //是否正在进行录制
    private Context context;
    /** 采集的帧数据的回调 */
    public interface OnPreviewFrameCallback {
        void onCameraBack(byte[] y_array, int source);
        void onCameraBack(byte[][] arrays, int source);
    }


    private static VideoHelper videoHelper;
    private VideoHelper(Context context,CameraManager cameraManager, TextureView previewTextureView) {
        this.context = context;
        fFmpegRecordUtils = new FFmpegRecordUtils(context);
    }

    /**
     * Double-checked creation: only the first call's context is used, and cameraManager and
     * previewTextureView are never stored.
     */
    public static VideoHelper getInstance(Context context,CameraManager cameraManager, TextureView previewTextureView) {
        if (videoHelper == null) {
            synchronized (VideoHelper.class) {
                if (videoHelper == null) {
                    videoHelper = new VideoHelper(context,cameraManager, previewTextureView);
                }
            }
        }
        return videoHelper;
    }

    /**
     * Acts only after startRecord; the finished file is kept.
     */
    public void stopRecordingVideo(){
        if(mIsRecordingVideo){
            mIsRecordingVideo = false;

            fFmpegRecordUtils.stopRecorderTask();

        }
    }

    /**
     *@Description  配置ImageReader及录制参数
     */
    public ImageReader setUpMediaRecorder(Handler mBackgroundHandler,String mBackCameraId) {
            // The reader is made once, with room for one image. Later calls keep it even if
            // mVideoSize changed, though the recorder gets the new size.
            if( imageReader == null ){
                imageReader = ImageReader.newInstance(mVideoSize.getWidth(), mVideoSize.getHeight(), ImageFormat.YUV_420_888, 1);
                imageReader.setOnImageAvailableListener(backAvailableListener, mBackgroundHandler);
            }
            fFmpegRecordUtils.setmVideoSize(mVideoSize);
            fFmpegRecordUtils.setmCameraId(mBackCameraId);
            // ROTATION_90 sends the filter setup into its 90-degree branch.
            fFmpegRecordUtils.setRotation(Surface.ROTATION_90);
        return imageReader;
    }

    private ImageReader imageReader;

    private int capacity = -1;
    /**
     * Copies each plane's remaining bytes into its own array, in plane order; capacity is set on
     * the first call from the video size.
     */
    private byte[][] getBytes(Image image, int source) {
        if (capacity == -1) {
            capacity = mVideoSize.getWidth() * mVideoSize.getHeight() * 2;
        }
        int countImage = image.getPlanes().length;
        byte[][] bytes = new byte[countImage][];
        for (int i = 0; i < countImage; i++) {
            ByteBuffer byteBuffer = image.getPlanes()[i].getBuffer();
            byte[] temp = new byte[byteBuffer.remaining()];
            byteBuffer.get(temp);
            bytes[i] = temp;
        }

        return bytes;


    }

    private OnImageAvailableListener backAvailableListener =  new OnImageAvailableListener(){
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // With maxImages set to 1, the image must be closed before the next acquire, so it is
            // closed once its bytes are handed on, even when that throws. No image, nothing to do.
            Image image = imageReader.acquireLatestImage();
            if (image == null) return;
            try {
                // Source 1 is passed along but not read by the recorder's byte-array handler.
                byte[] byteBuffer = VideoFormatUtils.getDataFromImage(image,VideoFormatUtils.COLOR_FormatNV21);
                fFmpegRecordUtils.onCameraBack(byteBuffer,1);
            } finally {
                image.close();
            }
        }
    };

    FFmpegRecordUtils fFmpegRecordUtils;
    public void startRecord() {
        try {
            // The flag is set before starting, so it stays true even when the start throws and the
            // exception is only printed.
            mIsRecordingVideo = true;
            fFmpegRecordUtils.startRecorderTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean ismIsRecordingVideo() {
        return mIsRecordingVideo;
    }

    public void setmVideoSize(Size mVideoSize) {
        this.mVideoSize = mVideoSize;
    }
}
