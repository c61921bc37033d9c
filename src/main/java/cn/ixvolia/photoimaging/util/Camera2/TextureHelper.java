/*
 * Fits the camera preview into a TextureView by setting a transform matrix for the display
 * rotation, and wraps the view's texture in a Surface sized to the preview. configPreview must run
 * before getSurface, because it stores the preview size that getSurface uses, read from
 * CameraHelper. In the two sideways rotations the matrix maps the view onto a centred buffer
 * rectangle. It then either scales with a vertical mirror or rotates, as the stored aiming-mode
 * preference chooses.
 */
package cn.ixvolia.photoimaging.util.Camera2;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import cn.ixvolia.photoimaging.util.PrefUtils;

/**
 * 为TextureView添加相机预览
 */
public class TextureHelper {
    private Size mPreviewSize;
    private final Activity mActivity;

    public TextureHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 配置预览尺寸及转换
     *
     * @param width       TextureView widget's width
     * @param height      TextureView widget's height
     */
    public void configPreview(TextureView textureView, int width, int height) {
        // Rotation is read through the activity, so without one nothing is configured.
        if (null == mActivity) {
            return;
        }
        mPreviewSize = CameraHelper.getPreviewSize();
        @SuppressWarnings("deprecation")
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, width, height);
        final RectF bufferRect;
        // The longer preview side becomes the width and the height grows by the side ratio, in
        // integer math: 1920x1080 gives 1920 by 1920*1920/1080 = 3413.
        if (mPreviewSize.getWidth() > mPreviewSize.getHeight()) {
            bufferRect = new RectF(0, 0, mPreviewSize.getWidth(),
                    mPreviewSize.getWidth() * mPreviewSize.getWidth() / mPreviewSize.getHeight());
        } else {
            bufferRect = new RectF(0, 0, mPreviewSize.getHeight(),
                    mPreviewSize.getHeight() * mPreviewSize.getHeight() / mPreviewSize.getWidth());
        }
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the preview cover the view; a 1280x720 view over a 1920x1080
            // preview gives max(0.667, 0.667).
            float scale = Math.max((float) height / mPreviewSize.getHeight(), (float) width / mPreviewSize.getWidth());

            boolean isAimingMode = PrefUtils.getBoolean(mActivity, "PREF_AIMING_MODE", false);
            if (!isAimingMode) {
                // The negative y factor mirrors the image top to bottom about the view centre.
                matrix.postScale(scale, -scale, centerX, centerY);
            } else {
                // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90.
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            }
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * 获取Surface
     */
    public Surface getSurface(TextureView textureView) {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(texture);
    }

}
