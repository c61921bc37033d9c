package cn.ixvolia.photoimaging.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 患者信息, whose image folder is named ID_FirstName_LastName
 */
public class Patient implements Parcelable {
    private String patientID;
    private String patientFirstName;
    private String patientLastName;

    public Patient(String patientID, String patientFirstName, String patientLastName) {
        this.patientID = patientID;
        this.patientFirstName = patientFirstName;
        this.patientLastName = patientLastName;
    }

    public String getPatientID() {
        return patientID;
    }

    public String getPatientFirstName() {
        return patientFirstName;
    }

    public String getPatientLastName() {
        return patientLastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.patientID);
        dest.writeString(this.patientFirstName);
        dest.writeString(this.patientLastName);
    }

    protected Patient(Parcel in) {
        this.patientID = in.readString();
        this.patientFirstName = in.readString();
        this.patientLastName = in.readString();
    }

    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel source) {
            return new Patient(source);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };
}
