/*
 * Shared constants: integer flags, the SharedPreferences file name and the keys stored in it, page
 * numbers for routing, and string codes prefixed GCM_.
 */
package me.selnelin.consumer.constant;

public class CommonConstants {
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    /**
     * PREF_USER is the SharedPreferences file name. The shown code stores ACCESS_TOKEN,
     * USER_DEVICE_ID, ALREADY_SIGN_IN, FACEBOOK_LOGIN, CANCEL_BY_PARTNER and the order and driver
     * keys in it.
     */
    public static final String PREF_USER = "user information preference";
    public static final String ALREADY_SIGN_IN = "already sign in";
    public static final String SERVICE_TYPE = "service type";
    public static final String DRIVER_ID = "driver id";
    public static final String ORDER_ID = "order id";
    public static final String DRIVER_NAME = "driver name";
    public static final String DRIVER_IMG_URL = "driver image url";
    public static final String USER_DEVICE_ID = "user device id";
    public static final String TRAVEL_TIME = "travel time";
    /**
     * Page numbers for lyRouter.routeByStatus. SignInHelper passes PAGE_ORDER_CONFIRM, and it also
     * passes a literal 1, which equals PAGE_LANDING.
     */
    public static final int PAGE_LANDING = 1;
    public static final int PAGE_ORDER_CONFIRM = 2;
    public static final int PAGE_WAITING = 3;
    public static final int PAGE_TRAVELING = 4;
    public static final int PAGE_BILL = 5;
    public static final int PAGE_END = 6;
    public static final int PAGE_FRIEND = 7;

    // partner found
    public static final String GCM_ORDER_ACCEPTED = "3";
    public static final String GCM_PARTNER_ARRIVING = "10";

    // no partner found
    public static final String GCM_NOBODY_PICK_ORDER = "4";
    public static final String GCM_NO_AVAILABLE_PARTNER = "1";

    /**
     * These five strings and WAITING_ETD are preference keys, while the GCM_ values are short
     * numeric strings.
     */
    public static final String SHOW_PAGE = "show page";
    public static final String PARTNER_ARRIVED = "partner arrived";
    public static final String PARTNER_ARRIVED_ALERT = "partner arrived alert";
    public static final String REQUIRED_LOGIN = "required login";
    public static final String CANCEL_BY_PARTNER = "cancel by partner";
    public static final String GCM_CANCELED_BY_PARTNER = "9";
    public static final String GCM_PARTNER_PICKUP = "11";
    public static final String GCM_PARTNER_TOO_LATE = "6";
    public static final String GCM_PARTNER_ARRIVED = "5";
    /**
     * WAITING_ETD is removed together with the driver name, driver image and PARTNER_ARRIVED both
     * when a partner cancels and when an order is terminated.
     */
    public static final String WAITING_ETD = "ETD";


    public static final String FACEBOOK_LOGIN = "facebook login";
    public static final String ACCESS_TOKEN = "access token";
    public static final String ACCESS_TOKEN_INVALID = "The resource owner or authorization server denied the request.";
    public static final int LOCATION_UPDATE_PERIOD = 30;
}
