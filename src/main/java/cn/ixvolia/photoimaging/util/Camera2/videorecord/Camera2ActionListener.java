package cn.ixvolia.photoimaging.util.Camera2.videorecord;

/**
 * 回调监听
 */

public interface Camera2ActionListener {
    /**
     * 录像模式：相机方向
     * @param front true：前置摄像头  false：后置摄像头
     */
    void switchCamera2Status(boolean front);
}
