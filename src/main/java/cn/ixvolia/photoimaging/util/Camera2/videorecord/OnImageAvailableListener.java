/*
 * An image listener holding an orientation value set from outside. Its own onImageAvailable does
 * nothing, so a subclass such as the one in VideoHelper supplies the handling.
 */
package cn.ixvolia.photoimaging.util.Camera2.videorecord;

import android.media.ImageReader;

/**
 * 监听相机数据
 */

public class OnImageAvailableListener implements ImageReader.OnImageAvailableListener {

    private int orientation = 0;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {

    }

}
