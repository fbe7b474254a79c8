/*
 * Carries the assigned partner's name, plate, phone number and photo bytes between screens as a
 * Parcelable. writeToParcel and the Parcel constructor must list the four fields in the same
 * order, because the Parcel holds values by position and not by name.
 */
package me.selnelin.consumer.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The partner (driver) assigned to an order: name, licence plate, phone number and photo.
 */
public class DriverDetailVo implements Parcelable {
    private String driverName;
    private String licensePlate;
    private String phoneNumber;
    /**
     * The photo has a setter but no getter here. A null array survives the trip, because
     * createByteArray gives back null for a null written by writeByteArray.
     */
    private byte[] driverImage;

    public DriverDetailVo() {
    }

    protected DriverDetailVo(Parcel in) {
        driverName = in.readString();
        licensePlate = in.readString();
        phoneNumber = in.readString();
        driverImage = in.createByteArray();
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDriverImage(byte[] driverImage) {
        this.driverImage = driverImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driverName);
        dest.writeString(licensePlate);
        dest.writeString(phoneNumber);
        dest.writeByteArray(driverImage);
    }

    /**
     * The CREATOR field is what Android looks up to rebuild the object from a Parcel. It hands the
     * Parcel to the protected constructor.
     */
    public static final Creator<DriverDetailVo> CREATOR = new Creator<DriverDetailVo>() {
        @Override
        public DriverDetailVo createFromParcel(Parcel in) {
            return new DriverDetailVo(in);
        }

        @Override
        public DriverDetailVo[] newArray(int size) {
            return new DriverDetailVo[size];
        }
    };
}
