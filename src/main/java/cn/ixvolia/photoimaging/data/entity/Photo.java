package cn.ixvolia.photoimaging.data.entity;

import android.net.Uri;

import java.util.Date;

/**
 * Description: 本地的一张照片或一段视频
 */
public class Photo {
    private String name;
    /**
     * 文件的绝对路径
     */
    private String path;
    private String type;
    private String size;
    private Date date;
    /**
     * true 视频, false 照片
     */
    private boolean videoOrPhoto;
    private boolean isCheck;
    /**
     * Where the file was downloaded to, once it was.
     */
    private Uri uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isVideoOrPhoto() {
        return videoOrPhoto;
    }

    public void setVideoOrPhoto(boolean videoOrPhoto) {
        this.videoOrPhoto = videoOrPhoto;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
