/*
 * Holds what a user enters to register, including card details and a locale choice. It moves
 * between screens as a Parcelable. The constructor reads the twelve fields in the same order
 * writeToParcel writes them, and both must be changed together. Card number, expiry and CVV have
 * setters only here, so they go out only through the Parcel.
 */
package me.selnelin.consumer.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's registration details. countryCodeNo is the dialing code (e.g. "62"), countryCode
 * the country's ISO initial (e.g. "ID").
 */
public class RegisterVo implements Parcelable {
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String password;
    private String countryCodeNo;
    private String countryCode;
    private String cardNumber;
    /**
     * Expiry month, year and CVV are primitive ints, so unset ones are 0 and parcel as 0. They
     * cannot be told apart from a 0 that was entered.
     */
    private int cardExpiredMonth;
    private int cardExpiredYear;
    private int cVV;
    /**
     * locale is boxed so that null can stand for unknown. It uses writeValue and readValue,
     * because writeInt cannot carry null.
     */
    private Integer locale;

    public RegisterVo() {
    }

    /**
     * Reading starts with the strings in declaration order, then the three ints, then the boxed
     * locale. The order is the same as in writeToParcel.
     */
    protected RegisterVo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        mobile = in.readString();
        password = in.readString();
        countryCodeNo = in.readString();
        countryCode = in.readString();
        cardNumber = in.readString();
        cardExpiredMonth = in.readInt();
        cardExpiredYear = in.readInt();
        cVV = in.readInt();
        // The Integer cast matches the Integer that writeValue wrote. A null locale is written as
        // null and read back as null.
        locale = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryCodeNo() {
        return countryCodeNo;
    }

    public void setCountryCodeNo(String countryCodeNo) {
        this.countryCodeNo = countryCodeNo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardExpiredMonth(int cardExpiredMonth) {
        this.cardExpiredMonth = cardExpiredMonth;
    }

    public void setCardExpiredYear(int cardExpiredYear) {
        this.cardExpiredYear = cardExpiredYear;
    }

    public void setcVV(int cVV) {
        this.cVV = cVV;
    }

    // 0 US, 1 traditional Chinese, 2 simplified Chinese (see LocationHelper); null when unknown
    public Integer getLocale() {
        return locale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(password);
        dest.writeString(countryCodeNo);
        dest.writeString(countryCode);
        dest.writeString(cardNumber);
        dest.writeInt(cardExpiredMonth);
        dest.writeInt(cardExpiredYear);
        // CVV is written as an int, so digits are kept only as a number.
        dest.writeInt(cVV);
        dest.writeValue(locale);
    }

    /**
     * The CREATOR field is what Android uses to rebuild the object from a Parcel, and it forwards
     * to the protected constructor.
     */
    public static final Creator<RegisterVo> CREATOR = new Creator<RegisterVo>() {
        @Override
        public RegisterVo createFromParcel(Parcel in) {
            return new RegisterVo(in);
        }

        @Override
        public RegisterVo[] newArray(int size) {
            return new RegisterVo[size];
        }
    };
}
