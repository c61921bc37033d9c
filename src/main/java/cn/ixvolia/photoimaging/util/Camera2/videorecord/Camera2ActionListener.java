package cn.ixvolia.photoimaging.util.Camera2.videorecord;

/**
 * 回调监听
 */

public interface Camera2ActionListener {
    /**
     * 录像状态
     * @param isPreview true：回到预览  false：正在录像
     */
    void switchCamera2Status(boolean isPreview);
}
