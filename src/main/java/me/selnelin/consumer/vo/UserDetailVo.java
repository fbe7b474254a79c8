/*
 * Holds the signed-in user's profile and session fields with plain getters and setters. It can
 * also turn the profile part into a RegisterVo, for example so that it can be shown or edited on
 * the registration screens. The session part (status, tokens, device id) stays only here.
 */
package me.selnelin.consumer.vo;

/**
 * The signed-in user's profile and session as the server returns it. countryCode is the dialing
 * code without "+"; status "pending" means the mobile number is not verified yet.
 */
public class UserDetailVo {
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String countryCode;
    private String status;
    private String accessToken;
    private String facebookAccessToken;
    private String userDeviceID;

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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public String getUserDeviceID() {
        return userDeviceID;
    }

    public void setUserDeviceID(String userDeviceID) {
        this.userDeviceID = userDeviceID;
    }

    // the dialing code goes to countryCodeNo; the ISO initial (RegisterVo.countryCode) stays null
    public RegisterVo userDetailVoToRegisterVo() {
        RegisterVo registerVo = new RegisterVo();
        registerVo.setFirstName(firstName);
        registerVo.setLastName(lastName);
        registerVo.setEmail(email);
        registerVo.setMobile(mobile);
        // The dialing code is copied unchanged. For example, "62" becomes countryCodeNo "62", with
        // no "+" added.
        registerVo.setCountryCodeNo(countryCode);

        return registerVo;
    }
}
