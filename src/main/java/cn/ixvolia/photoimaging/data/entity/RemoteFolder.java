package cn.ixvolia.photoimaging.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Description: S3上一个患者的目录 (ID_FirstName_LastName) and the files listed under it
 */
public class RemoteFolder implements Parcelable {
    private String name;
    private List<PhotoCache> summaries;

    public RemoteFolder() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PhotoCache> getSummaries() {
        return summaries;
    }

    public void setSummaries(List<PhotoCache> summaries) {
        this.summaries = summaries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeTypedList(this.summaries);
    }

    protected RemoteFolder(Parcel in) {
        this.name = in.readString();
        this.summaries = in.createTypedArrayList(PhotoCache.CREATOR);
    }

    public static final Parcelable.Creator<RemoteFolder> CREATOR = new Parcelable.Creator<RemoteFolder>() {
        @Override
        public RemoteFolder createFromParcel(Parcel source) {
            return new RemoteFolder(source);
        }

        @Override
        public RemoteFolder[] newArray(int size) {
            return new RemoteFolder[size];
        }
    };
}
