package cn.ixvolia.photoimaging.util.Camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;

import cn.ixvolia.photoimaging.util.ChooseOptimalSize;
import cn.ixvolia.photoimaging.util.CompareSizesByArea;
import cn.ixvolia.photoimaging.util.Constants;

import java.util.Arrays;
import java.util.Collections;

/**
 * Finds the back camera, reads what the preview request needs from its characteristics and opens
 * it.
 */
public class CameraHelper {
    private static Size mPreviewSize;
    private final CameraManager mManager;
    /** 最小对焦距离 (diopters); null when the lens reports none */
    public Float miniMumLens;
    /** 曝光补偿范围 */
    public Range<Integer> mAERang;
    /** 传感器有效区域, the base of the zoom crop */
    public Rect mBufferRect;
    private int mHalLv;

    public CameraHelper(Activity activity) {
        mManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraManager getmManager() {
        return mManager;
    }

    public static Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getHalLv() {
        return mHalLv;
    }

    /**
     * Returns the id of the first back-facing camera, or null when there is none. Its hardware
     * level goes to the handler as MSG_HARDWARE_LEVEL with the level in arg1.
     */
    public String getBackCameraId(TextureView textureView, Handler handler) {
        try {
            for (String id : mManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                miniMumLens = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                mAERang = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                mBufferRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                mHalLv = level == null ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY : level;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
                mPreviewSize = ChooseOptimalSize.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                        textureView.getWidth(), textureView.getHeight(), largest);
                handler.obtainMessage(Constants.MSG_HARDWARE_LEVEL, mHalLv, 0).sendToTarget();
                return id;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) {
        try {
            mManager.openCamera(cameraId, callback, handler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }
}
