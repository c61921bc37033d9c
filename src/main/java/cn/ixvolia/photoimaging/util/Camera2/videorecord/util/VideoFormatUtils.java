package cn.ixvolia.photoimaging.util.Camera2.videorecord.util;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns a camera YUV_420_888 Image into the packed byte layouts the recorder takes.
 */
public class VideoFormatUtils {
    public static final int COLOR_FormatI420 = 1;
    public static final int COLOR_FormatNV21 = 2;

    /**
     * Returns width*height luma bytes followed by the chroma at quarter resolution: planar U then
     * V for I420, interleaved V,U for NV21 (FFmpeg's pixel format 24). Row and pixel strides of
     * the planes are honoured, so padded buffers come out packed.
     */
    public static byte[] getDataFromImage(Image image, int colorFormat) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("only YUV_420_888 is supported");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < planes.length; i++) {
            int shift = i == 0 ? 0 : 1;
            int offset;
            int step;
            if (i == 0) {
                offset = 0;
                step = 1;
            } else if (colorFormat == COLOR_FormatI420) {
                offset = width * height + (i - 1) * (width * height / 4);
                step = 1;
            } else {
                // NV21: V at even chroma positions, U at odd ones.
                offset = width * height + (i == 2 ? 0 : 1);
                step = 2;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            int w = width >> shift;
            int h = height >> shift;
            for (int row = 0; row < h; row++) {
                int rowStart = row * rowStride;
                for (int col = 0; col < w; col++) {
                    data[offset] = buffer.get(rowStart + col * pixelStride);
                    offset += step;
                }
            }
        }
        return data;
    }
}
