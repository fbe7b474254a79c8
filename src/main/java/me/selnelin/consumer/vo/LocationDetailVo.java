/*
 * Holds a chosen place and moves it between screens as a Parcelable: its name, extra detail, map
 * position and the two ids from place search. writeToParcel and the Parcel constructor handle the
 * five fields in the same fixed order, so a field added to one must go at the same place in the
 * other.
 */
package me.selnelin.consumer.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place: its name, the extra address detail, its position and its place search ids.
 */
public class LocationDetailVo implements Parcelable {
    private String name;
    private String detail;
    /**
     * LatLng is itself Parcelable, so it is nested with writeParcelable. A null position is
     * written as null and read back as null.
     */
    private LatLng latLng;
    private String placeId;
    private String reference;

    public LocationDetailVo() {
    }

    protected LocationDetailVo(Parcel in) {
        name = in.readString();
        detail = in.readString();
        // readParcelable needs a class loader that can find LatLng. LatLng's own loader is used
        // because the default loader may not reach library classes.
        latLng = in.readParcelable(LatLng.class.getClassLoader());
        placeId = in.readString();
        reference = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(detail);
        // The flags are passed on unchanged, so the nested LatLng sees the same write context as
        // this object.
        dest.writeParcelable(latLng, flags);
        dest.writeString(placeId);
        dest.writeString(reference);
    }

    /**
     * The CREATOR field is the entry point Android uses to rebuild this object from a Parcel. It
     * simply forwards to the protected constructor.
     */
    public static final Creator<LocationDetailVo> CREATOR = new Creator<LocationDetailVo>() {
        @Override
        public LocationDetailVo createFromParcel(Parcel in) {
            return new LocationDetailVo(in);
        }

        @Override
        public LocationDetailVo[] newArray(int size) {
            return new LocationDetailVo[size];
        }
    };
}
