package me.selnelin.consumer.vo;

/**
 * A From or To card: the place's address and its details.
 */
public class LocationCardVo extends CardItemVo {
    private String address;
    private String details;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
