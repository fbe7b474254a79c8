/*
 * Carries the trip being booked from screen to screen as a Parcelable. It holds the service, both
 * places with their names, details and positions, the pick-up choice, the quotation, the prices
 * and the payment fields. writeToParcel and the Parcel constructor go through the sixteen fields
 * in one fixed order, and each reader must match its writer's type. Some fields, such as
 * serviceType, item, cost, pin and payBy, have setters only here.
 */
package me.selnelin.consumer.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * The trip being booked: service, From and To places, pick-up time, quotation and prices.
 */
public class PickSummaryVo implements Parcelable {
    private int serviceType;
    /**
     * basicPrice is boxed so that "no price yet" (null) differs from 0. For this reason it is
     * parceled with writeValue and readValue. extraPrice is a primitive that starts at 0.
     */
    private Double basicPrice;
    private double extraPrice = 0;
    /**
     * pickNow and pickTime are set separately. The class does not tie one to the other.
     */
    private boolean pickNow;
    /**
     * A Date is not written to a Parcel directly. It travels as its millisecond time, with -1
     * standing for no date.
     */
    private Date pickTime;
    private int quotationId;
    private String fromLocationName;
    private String toLocationName;
    private String fromLocationDetails;
    private String toLocationDetails;
    private LatLng fromLocationLatLng;
    private LatLng toLocationLatLng;
    private String item;
    private double cost;
    private String pin;
    private String payBy;

    public PickSummaryVo() {
    }

    protected PickSummaryVo(Parcel in) {
        serviceType = in.readInt();
        basicPrice = (Double) in.readValue(Double.class.getClassLoader());
        extraPrice = in.readDouble();
        pickNow = in.readByte() != 0;
        // A -1 read here means no time was set when writing. Any other value is rebuilt into a
        // Date. For example, 1000 becomes a Date one second after the epoch.
        long time = in.readLong();
        pickTime = time != -1 ? new Date(time) : null;
        quotationId = in.readInt();
        fromLocationName = in.readString();
        toLocationName = in.readString();
        fromLocationDetails = in.readString();
        toLocationDetails = in.readString();
        // Both positions use LatLng's class loader so that the library class can be found when
        // reading. A null position written earlier comes back as null.
        fromLocationLatLng = in.readParcelable(LatLng.class.getClassLoader());
        toLocationLatLng = in.readParcelable(LatLng.class.getClassLoader());
        item = in.readString();
        cost = in.readDouble();
        pin = in.readString();
        payBy = in.readString();
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public Double getBasicPrice() {
        return basicPrice;
    }

    public void setBasicPrice(Double basicPrice) {
        this.basicPrice = basicPrice;
    }

    public double getExtraPrice() {
        return extraPrice;
    }

    public void setExtraPrice(double extraPrice) {
        this.extraPrice = extraPrice;
    }

    public boolean getPickNow() {
        return pickNow;
    }

    public void setPickNow(boolean pickNow) {
        this.pickNow = pickNow;
    }

    public Date getPickTime() {
        return pickTime;
    }

    public void setPickTime(Date pickTime) {
        this.pickTime = pickTime;
    }

    public int getQuotationId() {
        return quotationId;
    }

    public void setQuotationId(int quotationId) {
        this.quotationId = quotationId;
    }

    public String getFromLocationName() {
        return fromLocationName;
    }

    public void setFromLocationName(String fromLocationName) {
        this.fromLocationName = fromLocationName;
    }

    public String getToLocationName() {
        return toLocationName;
    }

    public void setToLocationName(String toLocationName) {
        this.toLocationName = toLocationName;
    }

    public String getFromLocationDetails() {
        return fromLocationDetails;
    }

    public void setFromLocationDetails(String fromLocationDetails) {
        this.fromLocationDetails = fromLocationDetails;
    }

    public String getToLocationDetails() {
        return toLocationDetails;
    }

    public void setToLocationDetails(String toLocationDetails) {
        this.toLocationDetails = toLocationDetails;
    }

    public LatLng getFromLocationLatLng() {
        return fromLocationLatLng;
    }

    public void setFromLocationLatLng(LatLng fromLocationLatLng) {
        this.fromLocationLatLng = fromLocationLatLng;
    }

    public LatLng getToLocationLatLng() {
        return toLocationLatLng;
    }

    public void setToLocationLatLng(LatLng toLocationLatLng) {
        this.toLocationLatLng = toLocationLatLng;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPayBy(String payBy) {
        this.payBy = payBy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceType);
        dest.writeValue(basicPrice);
        dest.writeDouble(extraPrice);
        // The boolean goes out as a single byte, 1 for true and 0 for false. The constructor turns
        // any value other than 0 back into true.
        dest.writeByte((byte) (pickNow ? 1 : 0));
        // A null time is written as the -1 marker that the constructor checks for.
        dest.writeLong(pickTime != null ? pickTime.getTime() : -1);
        dest.writeInt(quotationId);
        dest.writeString(fromLocationName);
        dest.writeString(toLocationName);
        dest.writeString(fromLocationDetails);
        dest.writeString(toLocationDetails);
        // The flags are passed to both nested LatLng writes, and their order (from, then to) must
        // match the two readParcelable calls.
        dest.writeParcelable(fromLocationLatLng, flags);
        dest.writeParcelable(toLocationLatLng, flags);
        dest.writeString(item);
        dest.writeDouble(cost);
        dest.writeString(pin);
        dest.writeString(payBy);
    }

    public static final Creator<PickSummaryVo> CREATOR = new Creator<PickSummaryVo>() {
        @Override
        public PickSummaryVo createFromParcel(Parcel in) {
            return new PickSummaryVo(in);
        }

        @Override
        public PickSummaryVo[] newArray(int size) {
            return new PickSummaryVo[size];
        }
    };
}
