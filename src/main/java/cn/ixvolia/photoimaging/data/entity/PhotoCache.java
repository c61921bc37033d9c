/*
 * Holds the details of one media file: directory, name, thumbnail and original paths, size text,
 * modification time, type, a video flag and an isCheck flag. As a Parcelable it can be passed in
 * Bundles or Intents. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, and CREATOR is the entry point Android uses to rebuild instances.
 */
package cn.ixvolia.photoimaging.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Description: photo缓存
 */
public class PhotoCache implements Parcelable {
    /**
     * 路径信息不包含文件名
     */
    private String dirName;
    private String name;
    /**
     * 不是视频不用传该字段，但是一定是具体的上传文件的绝对路径
     */
    private String thumbUrl;
    /**
     * 这里传原始文件的绝对路径，当做上传的源文件
     */
    private String originalUrl;
    /**
     * 文件大小
     */
    private String size;
    /**
     * 文件最后一次修改时间
     */
    private Date lastDate;
    /**
     * 文件类型
     */
    private String type;
    /**
     * The constructor does not set isCheck, so it starts false; it is still written to the parcel
     * and restored from it.
     */
    private boolean isCheck;
    private boolean isVideo;

    public PhotoCache(String dirName, String name, String thumbUrl, String originalUrl, String size, Date lastDate, String type, boolean isVideo) {
        this.dirName = dirName;
        this.name = name;
        this.thumbUrl = thumbUrl;
        this.originalUrl = originalUrl;
        this.size = size;
        this.lastDate = lastDate;
        this.type = type;
        this.isVideo = isVideo;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dirName);
        dest.writeString(this.name);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.originalUrl);
        dest.writeString(this.size);
        // A null date is written as -1 and read back as null; a Date whose time is exactly -1 ms
        // would also come back as null.
        dest.writeLong(this.lastDate != null ? this.lastDate.getTime() : -1);
        dest.writeString(this.type);
        // Each boolean is stored as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        dest.writeByte(this.isVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCheck ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, the date long, type, then
     * isVideo before isCheck. Swapping any two reads would shift every field after them.
     */
    protected PhotoCache(Parcel in) {
        this.dirName = in.readString();
        this.name = in.readString();
        this.thumbUrl = in.readString();
        this.originalUrl = in.readString();
        this.size = in.readString();
        long tmpLastDate = in.readLong();
        this.lastDate = tmpLastDate == -1 ? null : new Date(tmpLastDate);
        this.type = in.readString();
        this.isVideo = in.readByte() != 0;
        this.isCheck = in.readByte() != 0;
    }

    /**
     * Android finds this static field by name to unmarshal instances; newArray only allocates an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<PhotoCache> CREATOR = new Parcelable.Creator<PhotoCache>() {
        @Override
        public PhotoCache createFromParcel(Parcel source) {
            return new PhotoCache(source);
        }

        @Override
        public PhotoCache[] newArray(int size) {
            return new PhotoCache[size];
        }
    };
}
