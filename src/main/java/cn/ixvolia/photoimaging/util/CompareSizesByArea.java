package cn.ixvolia.photoimaging.util;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area; the product is taken as a long so large sizes cannot overflow.
 */
public class CompareSizesByArea implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
