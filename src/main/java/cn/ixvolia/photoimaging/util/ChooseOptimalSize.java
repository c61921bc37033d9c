/*
 * Picks a camera preview size from the supported choices for a view of the given width and height.
 */
package cn.ixvolia.photoimaging.util;

import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseOptimalSize {

  /**
   * 选择尽可能小的，使其能够包括项目提供的Textureview的尺寸；
   * 若都不够大，则取不够大的尺寸中面积最大的。
   *
   * @param choices           由相机支持的预览大小
   * @param textureViewWidth  textureView的相对长度
   * @param textureViewHeight textureView的相对宽度
   * @param aspectRatio       目标宽高比（未参与筛选）
   * @return {@link Size}
   */
  public static Size chooseOptimalSize(Size[] choices, int textureViewWidth,
                                       int textureViewHeight, Size aspectRatio) {
    //收集尺寸不小于textureview的
    List<Size> bigEnough = new ArrayList<>();
    //收集尺寸不够大的
    List<Size> notBigEnough = new ArrayList<>();
    Size value = null;
    for (Size size : choices) {
      // Both sides must reach the view's. For a 1000x700 view, 1280x720 and 1920x1080 qualify and
      // 640x480 does not; comparing by area, 1280x720 is chosen.
      if ((size.getWidth() >= textureViewWidth &&
          size.getHeight() >= textureViewHeight)) {
        bigEnough.add(size);
      } else {
        notBigEnough.add(size);
      }
    }

    if (bigEnough.size() > 0) {
      //有匹配尺寸时取面积最小的
      value = Collections.min(bigEnough, new CompareSizesByArea());
    } else if (notBigEnough.size() > 0) {
      // With no size large enough, the largest of the smaller sizes by area is used.
      value = Collections.max(notBigEnough, new CompareSizesByArea());
    } else {
      Log.e("ContentValues", "Couldn't find any suitable preview size");
      value = choices[0];
    }
    return value;
  }
}
