/*
 * Runs one back camera through Camera2 for preview, still photos and video. Session callbacks, the
 * still-image listener and file writes all run on one background handler thread. onResume opens
 * the camera once the TextureView surface exists, and the open callback starts a preview session
 * whose repeating request reports to mCaptureCallback. takePicture moves mState through a small
 * state machine in that callback until takePhoto sends a still capture to mImageReader, whose
 * listener converts the JPEG to a bitmap and writes it under a folder named from patient
 * preferences. mRequest and mCaptureSession are shared by the preview, photo and video paths, and
 * each new session replaces them.
 */
package cn.ixvolia.photoimaging.util.Camera2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.util.BitmapHelper;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.Camera2ActionListener;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.VideoHelper;
import cn.ixvolia.photoimaging.util.CommonUtils;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.MyRGGB;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InitCamera2 implements MediaRecorder.OnErrorListener {
    private static final String TAG = "InitCamera2";
    /**
     * Capture states held in mState. Only process reads them, on each capture result, and only
     * lockFocus, process and takePhoto's completion change them.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRE_CAPTURE = 2;
    private static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    private Activity mActivity;
    private TextureHelper mTextureHelper;
    private CameraHelper mCameraHelper;
    private String mBackCameraId;
    private ImageReader mImageReader;
    private Handler mBackgroundHandler;
    private final Camera2ActionListener camera2ActionListener;
    private HandlerThread mBackgroundThread;
    private CaptureRequest.Builder mRequest;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Range<Integer> mAERang;
    private Float mMiniMumLens;
    VideoHelper videoHelper;
    private TextureView mTextureView;
    private static boolean STATE_CLOSE_CAPTURESESSION = true;
    /**
     * Current capture state. lockFocus sets it to STATE_WAITING_LOCK, process advances it, and the
     * still capture's completion callback returns it to STATE_PREVIEW.
     */
    private int mState;
    /**
     * Receives results for both the repeating preview request and the one-shot lock capture, so
     * partial and total results drive the same state machine. Each result also stores its
     * delivering session in mCaptureSession.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            mCaptureSession = session;
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mCaptureSession = session;
            process(result);
        }
        // Setting mState to STATE_PICTURE_TAKEN before each takePhoto call means later results,
        // which arrive for both partial and total callbacks, match no case and cannot fire a
        // second shot.
        private void process(CaptureResult result){
            switch (mState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    break;
                }
                // Shoots once focus has locked and exposure has converged. It also shoots straight
                // away if the device reports no AF state, or any AF state other than the two
                // locked ones and an active scan.
                case STATE_WAITING_LOCK: {
                    Log.e("STATE_WAITING_LOCK", "STATE_WAITING_LOCK");
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        takePhoto();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // A missing AE state counts as converged; any other AE state leaves mState
                        // unchanged so the next result checks again.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null
                                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            takePhoto();
                        }
                    } else if (afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                        // Any other AF state shoots at once, but a scan the trigger started is
                        // waited out until focus locks.
                        mState = STATE_PICTURE_TAKEN;
                        takePhoto();
                    }
                    break;
                }
                // Advances once AE enters precapture, asks for flash or reports no state; the shot
                // itself waits for the next state.
                case STATE_WAITING_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                // Shoots as soon as AE has left precapture, or reports no state at all.
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        takePhoto();
                    }
                    break;
                }
            }
        }
    };
    /**
     * Installed by onResume only when the TextureView is not ready yet. It opens the camera once
     * the surface exists and re-applies the preview transform whenever the view is resized.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mTextureHelper.configPreview(mTextureView, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };
    /**
     * Runs on mBackgroundHandler, as registered in startPreviewSession, once for each still JPEG
     * the reader receives.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = reader -> {
        Image image = reader.acquireNextImage();
        final Bitmap bitmap = matrixImage(image);
        // The image is closed right after conversion. The reader holds at most 10 images, and
        // acquireNextImage fails once that many are held open.
        image.close();
        boolean prefOsOrOd = PrefUtils.getBoolean(mActivity, "PREF_OS_OR_OD", true);
        String firstName = PrefUtils.getString(mActivity, "PREF_PATIENT_FNAME", "");
        String lastName = PrefUtils.getString(mActivity, "PREF_PATIENT_LNAME", "");

        // The folder name joins patient ID, first name and last name with underscores; ID 7 with
        // names A and B gives 7_A_B.
        String parentFile = String.format("%s_%s_%s",
                PrefUtils.getString(mActivity, "PREF_PATIENT_ID", ""),
                firstName, lastName);
        if (TextUtils.isEmpty(parentFile)) {
            return;
        }

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        String fileName = format.format(date);
        // The timestamp uses hyphens between hours, minutes and seconds. It ends in _OS.jpg when
        // PREF_OS_OR_OD is true, which is the default, or _OD.jpg otherwise.
        fileName += ("_" + (prefOsOrOd ? "OS" : "OD") + ".jpg");
        String imgPath = FileUtils.getImgPath(parentFile, fileName);
        // An empty path from FileUtils.getImgPath drops the photo without writing anything.
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }
        final File file = new File(imgPath);
        // The write is queued on the same background handler this listener runs on, so it starts
        // after this callback returns. IO errors are only printed and leave the photo unsaved.
        mBackgroundHandler.post(() -> {
            if (bitmap == null) {
                return;
            }
            FileOutputStream fileOutputStream = null;
            try {
                byte[] bytes = BitmapHelper.Bitmap2Bytes(bitmap);
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    };

    /**
     * MainActivity serves both as the context and as the Camera2ActionListener.
     * switchCamera2Status is called with false once recording starts and with true whenever the
     * screen returns to preview. Helpers are built before the background thread starts, and the
     * camera is not opened until onResume.
     */
    public InitCamera2(MainActivity mainActivity, TextureView textureView, Handler handler) {
        this.mActivity = mainActivity;
        this.mTextureView = textureView;
        this.camera2ActionListener = mainActivity;
        initHelper(handler);
        startBackgroundThread();
    }
    /**
     * 判断是否正在录制视频
     */
    public boolean isRecordingVideo() {
        return videoHelper.ismIsRecordingVideo();
    }
    /**
     *
     * @param record <p>
     *               true 开始录制
     *               false 停止录制
     *               </p>
     */
    public void triggerRecordVideo(boolean record) {
        CommonUtils.shootSound(mActivity);
        if (record) {
            // Without an open camera or an available surface, the listener is reset to preview
            // status and nothing else changes.
            if (mCameraDevice == null || !mTextureView.isAvailable()) {
                if (camera2ActionListener != null) {
                    camera2ActionListener.switchCamera2Status(true);
                }
                Toasts.showShort("The Video recording is not ready yet, Try later!");
                return;
            }
            try {
                // The current session is closed first because the recording session is built from
                // scratch. Its two outputs are the preview surface and the recorder's ImageReader
                // surface.
                closePreviewSession();
                ImageReader imageReader = videoHelper.setUpMediaRecorder(mBackgroundHandler, mBackCameraId);

                mRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                mRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                mRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                List<Surface> surfaces = new ArrayList<>(2);
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                // The texture buffer is sized to CameraHelper's preview size, the same size
                // openCamera gave videoHelper as its video size.
                Size size = CameraHelper.getPreviewSize();
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                surfaces.add(imageReader.getSurface());
                mRequest.addTarget(previewSurface);
                mRequest.addTarget(imageReader.getSurface());

                // User exposure, zoom, focus and white balance go into the record request as they
                // do for preview. On LIMITED or LEGACY hardware the AF mode stays AUTO; on other
                // levels this switches AF off.
                setupCaptureRequestParam(mRequest);

                mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                        try {
                            mCaptureSession = cameraCaptureSession;
                            // The focus and metering triggers go out once; the repeating
                            // recording request carries them idle.
                            mCaptureSession.capture(mRequest.build(), null, mBackgroundHandler);
                            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            mRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                            // upDataPreview re-applies the settings and makes the record request
                            // repeat through mCaptureCallback before the recorder starts. mState
                            // is not changed here, so process takes no action on these results
                            // while it is STATE_PREVIEW.
                            upDataPreview();

                            // Start recording
                            videoHelper.startRecord();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Log.d(TAG, "capture session failed.");
                    }
                }, mBackgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
                if (camera2ActionListener != null) {
                    camera2ActionListener.switchCamera2Status(true);
                }
                Toasts.showShort("The Video recording is not ready yet, Try again!");
                // Nothing records, so the screen stays in preview.
                return;
            }
            // Reached as soon as session creation is requested; the session itself is configured
            // later on the background handler.
            if (camera2ActionListener != null) {
                camera2ActionListener.switchCamera2Status(false);
            }
        } else {//录制视频完毕
            // When the camera is open, startPreviewSession closes the recording session first, so
            // the repeating record request ends before the recorder is stopped.
            startPreviewSession();

            videoHelper.stopRecordingVideo();
            if (camera2ActionListener != null) {
                camera2ActionListener.switchCamera2Status(true);
            }
        }
    }
    /**
     * Sets the 3A control mode to AUTO on mRequest and repeats it without a result callback, so
     * its results never reach the capture state machine.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            setUpCaptureRequestBuilder(mRequest);
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            mCaptureSession.setRepeatingRequest(mRequest.build(), null, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    /**
     * Finds the back camera through CameraHelper and copies its minimum focus distance and AE
     * compensation range, both of which setupCaptureRequestParam reads on every request. The video
     * helper is obtained with the same camera manager and view.
     */
    private void initHelper(Handler handler) {
        mTextureHelper = new TextureHelper(mActivity);
        mCameraHelper = new CameraHelper(mActivity);
        videoHelper = VideoHelper.getInstance(mActivity, mCameraHelper.getmManager(), mTextureView);
        mBackCameraId = mCameraHelper.getBackCameraId(mTextureView, handler);
        mMiniMumLens = mCameraHelper.miniMumLens;
        mAERang = mCameraHelper.mAERang;
    }

    /**
     * Session callbacks, the image listener and photo writes are all posted to this thread's
     * looper.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * If the surface already exists the camera opens at once; otherwise the listener opens it from
     * onSurfaceTextureAvailable.
     */
    public void onResume() {
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    Size previewSize;

    /**
     * The preview transform is set from the view's current size, and the video size is set to the
     * preview size, before the device opens. A successful open goes straight into
     * startPreviewSession.
     */
    private void openCamera() {
        mTextureHelper.configPreview(mTextureView, mTextureView.getWidth(), mTextureView.getHeight());

        videoHelper.setmVideoSize(CameraHelper.getPreviewSize());
        mCameraHelper.openCamera(mBackCameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                mCameraDevice = cameraDevice;
                startPreviewSession();
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                // A disconnected device is closed and cleared, so startPreviewSession and
                // upDataPreview return early until the camera is opened again.
                cameraDevice.close();
                mCameraDevice = null;
            }

            @Override
            public void onError(CameraDevice cameraDevice, int i) {

            }
        }, null);
    }

    /**
     * Returns early without an open camera or an available surface. Otherwise it replaces any
     * current session, preview or recording, with a fresh preview session.
     */
    private void startPreviewSession() {
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        try {
            closePreviewSession();
            mRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = mTextureHelper.getSurface(mTextureView);
            // previewSize is read only while no ImageReader exists, which is on the first session.
            // Later sessions reuse that size while a new reader is built each time.
            if (null == mImageReader) {
                previewSize = CameraHelper.getPreviewSize();
            }
            // The still reader takes JPEG at the preview size and holds up to 10 images.
            mImageReader = ImageReader.newInstance(
                    previewSize.getWidth(),
                    previewSize.getHeight(), ImageFormat.JPEG, 10);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            // Only the TextureView surface is a target of the preview request. The reader surface
            // is still a session output so takePhoto's still request can target it.
            mRequest.addTarget(surface);
            List<Surface> outputs = Arrays.asList(surface, mImageReader.getSurface());
            mCameraDevice.createCaptureSession(outputs,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            // Once configured, the preview starts repeating with the current
                            // preferences applied through upDataPreview.
                            upDataPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Toasts.showShort("Camera onConfigureFailed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whichever session is current and clears the field, so a second call does nothing
     * until a new session is configured.
     */
    public void closePreviewSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * The camera is closed before the recorder stops. An exception from closing is only printed,
     * so the recorder and the listener status are still reset.
     */
    public void OnPause() {
        try {
            closeCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoHelper.stopRecordingVideo();
        if (camera2ActionListener != null) {
            camera2ActionListener.switchCamera2Status(true);
        }
    }

    /**
     * After this, mBackgroundHandler is null, and session setup and the image listener both depend
     * on it.
     */
    public void onDestroy() {
        stopBackgroundThread();
    }

    private void closeCamera() {
        closePreviewSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * quitSafely lets messages already due run before the looper ends, and join waits for that.
     * The handler is cleared only after the thread finishes; an interrupt leaves both fields set.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from process on the background thread once focus and exposure allow it. The still
     * request targets only mImageReader and carries the same user settings as preview.
     */
    public void takePhoto() {
        try {

            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            setupCaptureRequestParam(builder);
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Log.d("SaveImage", "SaveImage");
                    mState = STATE_PREVIEW;
                    unlockFocus();
                }
            };
            // The repeating preview stops and pending captures are aborted, so the still capture
            // is not queued behind them. Preview resumes in unlockFocus once the still completes.
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
            // A null handler delivers the completion callback on the calling thread's looper,
            // which is the background thread when process makes the call.
            mCaptureSession.capture(builder.build(), callback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the brightness, zoom, focus and white balance preferences on every call. Each request
     * built afterwards carries whatever was stored most recently.
     */
    private void setupCaptureRequestParam(CaptureRequest.Builder builder) {
        int brightness = PrefUtils.getInt(mActivity, "PREF_BRT_EX", 0);
        //        预览界面的亮度改变
        int aeRangeUpper = mAERang.getUpper();//比较大
        int aeRangeLower = mAERang.getLower();
        // Maps brightness percent onto the AE compensation range. With a range of -12..12 the step
        // is 100 / 24 = 4: brightness 0 gives 0 - 12 = -12, 50 gives 12 - 12 = 0, and 100 gives 25
        // - 12 = 13, which is clamped to 12. A step of at least 1 keeps a range of zero width, or
        // wider than 100, from dividing by zero.
        int aeStep = Math.max(1, 100 / Math.max(1, aeRangeUpper - aeRangeLower));
        int tempAe = brightness / aeStep;

        if ((tempAe - aeRangeUpper) > aeRangeUpper)
            tempAe = aeRangeUpper;
        else if ((tempAe - aeRangeUpper) < aeRangeLower)
            tempAe = aeRangeLower;
        else
            tempAe = tempAe - aeRangeUpper;

        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, tempAe);

        //        预览界面的变焦数
        int zoomEx = PrefUtils.getInt(mActivity, "PREF_ZOOM_EX", 0);
        Log.e("TAGA", "" + zoomEx);

        // 按变焦数从四周裁剪区域
        Rect mBufferRect = mCameraHelper.mBufferRect;
        // zoomEx is a percentage. Each side is cut in by zoomEx/300 of the sensor extent, so 100
        // keeps only the middle third.
        int finalLeft = mBufferRect.bottom * zoomEx / 100 / 3;
        int finalTop = zoomEx * mBufferRect.right / 100 / 3;
        int finalRight = mBufferRect.bottom - finalLeft;
        int finalBottom = mBufferRect.right - finalTop;
        // finalTop, taken from the right edge, becomes the Rect's left, and finalLeft, taken from
        // the bottom, becomes its top. The crop stays centred: for mBufferRect 0,0,4000,3000 and
        // zoomEx 30 the insets are 400 and 300, giving 400,300,3600,2700.
        Rect zoom = new Rect(finalTop, finalLeft, finalBottom, finalRight);

        builder.set(CaptureRequest.SCALER_CROP_REGION, zoom);

//        预览界面的焦距改变
        int halLv = mCameraHelper.getHalLv();//LIMITED和LEGACY使用自动，其余手动设置
        if (halLv == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                || halLv == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {

            //自动
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);

            //获取自动白平衡
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        } else {
            //手动对焦
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            int focusEx = PrefUtils.getInt(mActivity, "PREF_FOCUS_EX", 0);
            if (mMiniMumLens != null) {
                // focusEx is a percentage of mMiniMumLens, so 50 with 10.0 gives 5.0 and 0 gives
                // 0 (infinity). A null mMiniMumLens leaves LENS_FOCUS_DISTANCE as the template set
                // it.
                float tempFocus = focusEx * mMiniMumLens / 100f;
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, tempFocus);
            }
//            获取自定义白平衡
            int awbEx = PrefUtils.getInt(mActivity, "PREF_AWB_EX", 0);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            // With AWB off and the transform-matrix mode set, the gains MyRGGB returns for
            // PREF_AWB_EX fix the white balance directly.
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);

            RggbChannelVector rggbCannelVector = MyRGGB.getRggbCannelVector(awbEx);
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, rggbCannelVector);
        }

    }

    /**
     * Re-reads the preferences into mRequest and restarts it as the repeating request through
     * mCaptureCallback, so a changed setting shows in the live preview. Without an open camera it
     * does nothing, and without a session nothing repeats.
     */
    public void upDataPreview() {
        if (mCameraDevice == null) return;
        setupCaptureRequestParam(mRequest);
        if (mCaptureSession != null) {
            try {
                mCaptureSession.setRepeatingRequest(
                        mRequest.build(),
                        mCaptureCallback,
                        mBackgroundHandler);
                STATE_CLOSE_CAPTURESESSION = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the lock sequence only. The photo is taken later from mCaptureCallback, and the
     * shutter sound plays right after the lock request is sent.
     */
    public void takePicture() {
        lockFocus();
        CommonUtils.shootSound(mActivity);
    }

    /**
     * 锁定定焦
     */
    private void lockFocus() {
        // Without a request builder there is no session to lock, so nothing is sent and mState
        // stays as it was.
        if (null == mRequest)
            return;
        try {
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mState = STATE_WAITING_LOCK;
            // The one-shot capture carries the AF and precapture triggers while the repeating
            // preview keeps running. Results from both reach process, which waits in
            // STATE_WAITING_LOCK for AF to lock.
            mCaptureSession.capture(mRequest.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解除焦点
     */
    private void unlockFocus() {
        // Runs from takePhoto's completion callback, after the still capture finishes.
        try {
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // lockFocus wrote its AF mode and precapture trigger into the preview's builder; the
            // user's settings come back before the preview repeats.
            mRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            setupCaptureRequestParam(mRequest);
            mCaptureSession.capture(mRequest.build(), mCaptureCallback, mBackgroundHandler);
            mState = STATE_PREVIEW;
            // The cancel goes out once; the repeating preview carries the trigger idle.
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mCaptureSession.setRepeatingRequest(mRequest.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the JPEG from the image's single plane and draws it onto a new bitmap of the preview
     * size, whatever size the JPEG decodes to.
     */
    private Bitmap matrixImage(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Size size = CameraHelper.getPreviewSize();
        Bitmap resultBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        // scale is the long side over the short side, so 1920 by 1080 gives about 1.78 whichever
        // way round the preview size is.
        float scale = Math.max(size.getWidth() * 1.f / size.getHeight(), size.getHeight() * 1.f / size.getWidth());

        boolean isAimingMode = PrefUtils.getBoolean(mActivity, "PREF_AIMING_MODE", false);
        // Outside aiming mode the image is mirrored horizontally and scaled about its centre, then
        // turned 90 degrees about that centre. In aiming mode the identity matrix draws it
        // unscaled at the origin, clipped to the result size.
        if (!isAimingMode) {
            matrix.setScale(-scale, scale, bitmap.getWidth() / 2f,
                    bitmap.getHeight() / 2f);
            matrix.postRotate(90f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }

        canvas.drawBitmap(bitmap, matrix, paint);
        return resultBitmap;
    }

    /**
     * On a recorder error, recording is stopped and the listener is returned to preview status, as
     * in OnPause.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        videoHelper.stopRecordingVideo();
        if (camera2ActionListener != null) {
            camera2ActionListener.switchCamera2Status(true);
        }
    }
}
