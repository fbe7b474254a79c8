/*
 * Turns server responses into user-facing text in the device's language. getName swaps a fixed set
 * of English labels and notification titles for string resources and hands anything else back
 * unchanged. getAlertMessage reads a JSON error body and prefers a top-level error_description.
 * When that is blank it walks the "fields" object, whose keys carry a field name, a validation
 * rule and an optional parameter. Each key goes through getAlertString, which picks a per-rule
 * lookup that maps the field to a localized message, or to null so the server's own text for that
 * key is used; all lookups read resources through the Context given to the constructor.
 */
package me.selnelin.consumer.helper;

import android.content.Context;

import java.util.Iterator;

import me.selnelin.consumer.R;

import org.json.JSONObject;

public class TranslationHelper {

    /**
     * Every resource lookup goes through this Context. It is set once by the constructor and read
     * by getName and by each getFieldAlert_ method. A null Context makes the first matching lookup
     * throw a NullPointerException, which getAlertMessage swallows in its catch but getName passes
     * on to its caller.
     */
    private Context context;
    /**
     * These field keys, and the rule names further down, serve as case labels in the switches
     * below. Java allows that only because each one is a final String initialized with a literal,
     * which makes it a compile-time constant; a non-final or computed value would stop the class
     * compiling. A field value must equal exactly the part of a server key before the '|', dotted
     * forms such as "documents.1.number" or "comment.comment" included. Some field and rule values
     * coincide, such as "email" and "password"; they never meet in the same switch, so they do not
     * clash.
     */
    private final String field_userTypeCode = "user_type.code";
    // Field Profile
    private final String field_firstName = "first_name";
    private final String field_lastName = "last_name";
    private final String field_email = "email";
    private final String field_countryCode = "country_code";
    private final String field_mobile = "mobile";
    private final String field_userName = "username";
    private final String field_password = "password";
    private final String field_picture = "picture";
    private final String field_countryRegion = "country_region";
    //Field Documents
    private final String field_documents1Number = "documents.1.number";
    private final String field_documents1ExpiryDate = "documents.1.expiry_date";
    private final String field_documents2Number = "documents.2.number";
    private final String field_documents2ExpiryDate = "documents.2.expiry_date";
    private final String field_documents3Number = "documents.3.number";
    private final String field_documents3ExpiryDate = "documents.3.expiry_date";
    private final String field_documents4Number = "documents.4.number";
    private final String field_documents4ExpiryDate = "documents.4.expiry_date";
    private final String field_documents5Number = "documents.5.number";
    private final String field_documents5ExpiryDate = "documents.5.expiry_date";
    private final String field_documents6Number = "documents.6.number";
    private final String field_documents6ExpiryDate = "documents.6.expiry_date";
    private final String field_currentPassword = "current_password";
    private final String field_type = "type";
    private final String field_imei = "imei";
    private final String field_value = "value";
    private final String field_name = "name";
    private final String field_address = "address";
    private final String field_lat = "lat";
    private final String field_lng = "lng";
    // Field Service
    private final String field_serviceId = "service_id";
    private final String field_quotationId = "quotation_id";
    private final String field_serviceDate = "service_date";
    private final String field_fromLocationName = "from_location_name";
    private final String field_fromLocationAddress = "from_location_address";
    private final String field_fromLocationLat = "from_location_lat";
    private final String field_fromLocationLng = "from_location_lng";
    private final String field_fromLocationDetail = "from_location_detail";
    private final String field_toLocationName = "to_location_name";
    private final String field_toLocationAddress = "to_location_address";
    private final String field_toLocationLat = "to_location_lat";
    private final String field_toLocationLng = "to_location_lng";
    private final String field_toLocationDetail = "to_location_detail";
    private final String field_details = "details";
    private final String field_tips = "tips";
    private final String field_status = "status";
    // Field Comment
    private final String field_commentPurposeId = "comment.comment_purpose_id";
    private final String field_comment = "comment.comment";
    private final String field_salesOrderId = "sales_order_id";
    // Field Rating
    private final String field_rating = "rating";

    // Validation Rule
    private final String rule_required = "required";
    private final String rule_exists = "exists";
    private final String rule_max = "max";
    private final String rule_min = "min";
    private final String rule_alphaSpace = "alpha_space";
    private final String rule_email = "email";
    private final String rule_unique = "unique";
    private final String rule_natural = "natural";
    private final String rule_phone = "phone";
    private final String rule_confirmed = "confirmed";
    private final String rule_image = "image";
    private final String rule_after = "after";
    private final String rule_password = "password";
    private final String rule_in = "in";
    private final String rule_alphaNum = "alpha_num";
    private final String rule_numeric = "numeric";
    private final String rule_requiredIf = "required_if";

    private final String[] validationFields = {
            field_userTypeCode, field_firstName, field_lastName, field_email, field_countryCode, field_mobile, field_userName, field_password,
            field_picture, field_countryRegion, field_documents1Number, field_documents1ExpiryDate, field_documents2Number, field_documents2ExpiryDate,
            field_documents3Number, field_documents3ExpiryDate, field_documents4Number, field_documents4ExpiryDate, field_documents5Number,
            field_documents5ExpiryDate, field_documents6Number, field_documents6ExpiryDate, field_currentPassword, field_type, field_imei,
            field_value, field_name, field_address, field_lat, field_lng, field_serviceId, field_quotationId, field_serviceDate,
            field_fromLocationName, field_fromLocationAddress, field_fromLocationLat, field_fromLocationLng, field_fromLocationDetail,
            field_toLocationName, field_toLocationAddress, field_toLocationLat, field_toLocationLng, field_toLocationDetail, field_details,
            field_tips, field_status, field_commentPurposeId, field_comment, field_salesOrderId, field_rating
    };
    private final String[] validationRules = {
            rule_required, rule_exists, rule_max, rule_min, rule_alphaSpace, rule_email, rule_unique, rule_natural, rule_phone, rule_confirmed,
            rule_image, rule_after, rule_password, rule_in, rule_alphaNum, rule_numeric, rule_requiredIf
    };

    /**
     * The Context is not checked here, and every later message lookup depends on it.
     */
    public TranslationHelper(Context context) {
        // Get Context
        this.context = context;
    }

    /**
     * Compares the input with fixed English strings, case-sensitively, and returns the matching
     * localized resource, or the input unchanged when nothing matches, so unknown labels pass
     * through as sent. For example "Porterage" returns the porterage resource, while "porterage"
     * comes back as is. A null input matches no branch, because each test calls equals on the
     * literal rather than on the argument, so it is returned as null without an exception.
     */
    public String getName(String databaseName){
        String reFormName = databaseName;
        if ("Speaking Language".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.language);
        } else if ("No of Passengers".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.passengers);
        } else if ("Porterage".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.porterage);
        } else if ("Indonesian".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.indonesian);
        } else if ("English".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.english);
        } else if ("Please select".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.please_select);
        } else if ("Consumer Canceled Reason Group".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.cancel_reason);
        } else if ("Partner No-show".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.reason_no_show);
        } else if ("Other".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.reason_other);
        } else if ("No driver is available!".equals(databaseName)){
            // The remaining strings are notification titles mapped to their title resources;
            // server wording that differs by even one character, such as a missing '!', falls
            // through and the English text is shown.
            reFormName = context.getResources().getString(R.string.gcm_title_no_driver);
        } else if ("Your order has driver!".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.gcm_title_order_has_driver);
        } else if ("Your order is not accepted!".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.gcm_title_order_not_accepted);
        } else if ("The driver has arrived!".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.gcm_title_driver_arrived);
        } else if ("The driver is late!".equals(databaseName)){
            reFormName = context.getResources().getString(R.string.gcm_title_driver_is_late);
        }
        return reFormName;
    }

    /**
     * Only the comment field has a message here, and the condition carried in param is not read,
     * so the same text appears whatever the other field holds. Every other field gives null and
     * the caller falls back to the server's text.
     */
    private String getFieldAlert_RequiredIf(String field, String param){
        String msg = null;
        switch (field){
            case field_comment:
                msg = context.getResources().getString(R.string.alert_enter_comment);
                break;
        }

        return msg;
    }

    /**
     * Covers the latitude and longitude of both the pickup and drop-off locations and the tips
     * field; any other field takes the default branch and leaves msg null.
     */
    private String getFieldAlert_Numeric(String field){
        String msg = null;
        switch (field){
            case field_fromLocationLat:
                msg = context.getResources().getString(R.string.alert_numeric_from_location_lat);
                break;
            case field_fromLocationLng:
                msg = context.getResources().getString(R.string.alert_numeric_from_location_lng);
                break;
            case field_toLocationLat:
                msg = context.getResources().getString(R.string.alert_numeric_to_location_lat);
                break;
            case field_toLocationLng:
                msg = context.getResources().getString(R.string.alert_numeric_to_location_lng);
                break;
            case field_tips:
                msg = context.getResources().getString(R.string.alert_numeric_tips);
                break;
            default:
                break;
        }

        return msg;
    }

    /**
     * No case sets msg, imei included, so alpha_num errors always keep the server's text.
     */
    private String getFieldAlert_AlphaNum(String field){
        String msg = null;
        switch (field){
            case field_imei:
                break;
        }

        return msg;
    }

    /**
     * The allowed-values list in param is not put into the message; type and quotation_id each get
     * one fixed text, and any other field gives null.
     */
    private String getFieldAlert_In(String field, String param){
        String msg = null;
        switch (field){
            case field_type:
                msg = context.getResources().getString(R.string.alert_in_type_gcm);
                break;
            case field_quotationId:
                msg = context.getResources().getString(R.string.alert_in_quotation_id);
                break;
        }

        return msg;
    }

    /**
     * Handled only for current_password, where a failed password check becomes the
     * wrong-old-password text; param is not used.
     */
    private String getFieldAlert_Password(String field, String param){
        String msg = null;
        switch (field){
            case field_currentPassword:
                msg = context.getResources().getString(R.string.alert_invalid_old_password);
                break;
        }

        return msg;
    }

    /**
     * param is split on commas, and only a first item equal to "now" is handled:
     * "documents.2.expiry_date|after:now" formats the document 2 resource with the string "now".
     * Expiry dates of documents 4 to 6, any other field, or any other first item give null. An
     * empty param splits into one empty item, so it also gives null rather than an index error.
     */
    private String getFieldAlert_After(String field, String param){
        String msg = null;
        String[] paramSet = param.split(",");
        if (paramSet[0].equals("now")){
            switch (field){
                case field_documents1ExpiryDate:
                    msg = String.format(context.getResources().getString(R.string.alert_document_1_expire), paramSet[0]);
                    break;
                case field_documents2ExpiryDate:
                    msg = String.format(context.getResources().getString(R.string.alert_document_2_expire), paramSet[0]);
                    break;
                case field_documents3ExpiryDate:
                    msg = String.format(context.getResources().getString(R.string.alert_document_3_expire), paramSet[0]);
                    break;
            }
        }

        return msg;
    }

    /**
     * Only picture has an invalid-image message; other fields give null.
     */
    private String getFieldAlert_Image(String field){
        String msg = null;
        switch (field){
            case field_picture:
                msg = context.getResources().getString(R.string.alert_invalid_image);
                break;
        }

        return msg;
    }

    /**
     * The mismatch is reported against password, the field that carries the confirmed rule, and
     * gets the password-mismatch text.
     */
    private String getFieldAlert_Confirmed(String field){
        String msg = null;
        switch (field){
            case field_password:
                msg = context.getResources().getString(R.string.alert_mismatch_password);
                break;
        }

        return msg;
    }

    /**
     * Only mobile has an invalid-number message; any format hint in param is ignored.
     */
    private String getFieldAlert_Phone(String field, String param){
        String msg = null;
        switch (field){
            case field_mobile:
                msg = context.getResources().getString(R.string.alert_invalid_mobile);
                break;
        }

        return msg;
    }

    /**
     * The country_code case sets nothing, so every field gives null here.
     */
    private String getFieldAlert_Natural(String field){
        String msg = null;
        switch (field){
            case field_countryCode:
                break;
        }

        return msg;
    }

    /**
     * email and mobile each have their own already-taken text; whatever param names is not used in
     * the message.
     */
    private String getFieldAlert_Unique(String field, String param){
        String msg = null;
        switch (field){
            case field_email:
                msg = context.getResources().getString(R.string.alert_unique_email);
                break;
            case field_mobile:
                msg = context.getResources().getString(R.string.alert_unique_mobile);
                break;
        }

        return msg;
    }

    /**
     * Only the email field has an invalid-format message.
     */
    private String getFieldAlert_Email(String field){
        String msg = null;
        switch (field){
            case field_email:
                msg = context.getResources().getString(R.string.alert_invalid_email);
                break;
        }

        return msg;
    }

    /**
     * First and last name have separate texts so the message can name the field that failed.
     */
    private String getFieldAlert_AlphaSpace(String field){
        String msg = null;
        switch (field){
            case field_firstName:
                msg = context.getResources().getString(R.string.alert_firstname_alpha_space);
                break;
            case field_lastName:
                msg = context.getResources().getString(R.string.alert_lastname_alpha_space);
                break;
        }

        return msg;
    }

    /**
     * Reads the first comma-separated item of param as an integer and builds a message only when
     * it parses and is zero or more. The text of that item, not the parsed number, goes to
     * String.format, so "password|min:6" formats alert_min_password with the String "6". Only
     * password, tips and rating have messages; any other field gives null.
     */
    private String getFieldAlert_Min(String field, String param){
        String msg = null;
        String[] paramSet = param.split(",");
        try {
            if (Integer.parseInt(paramSet[0]) >= 0) {
                switch (field){
                    case field_password:
                        msg = String.format(context.getResources().getString(R.string.alert_min_password), paramSet[0]);
                        break;
                    case field_tips:
                        msg = String.format(context.getResources().getString(R.string.alert_min_tips), paramSet[0]);
                        break;
                    case field_rating:
                        msg = String.format(context.getResources().getString(R.string.alert_min_rating), paramSet[0]);
                        break;
                }
            }
        } catch (NumberFormatException nfe) {
            // An empty or non-numeric param lands here; the failure goes only to standard output,
            // msg stays null, and getAlertMessage falls back to the server text.
            System.out.println("Could not parse " + nfe);
        }

        return msg;
    }

    /**
     * Parses the limit the same way as the min lookup: "first_name|max:50" formats
     * alert_max_firstname with "50", while "max:abc" or "max:-1" yields null. Fields whose case is
     * a bare break (country_code, username, imei, value, name, address) end with msg still null,
     * the same as unlisted fields such as lat or tips, so the server text is shown for them.
     */
    private String getFieldAlert_Max(String field, String param){
        String msg = null;
        String[] paramSet = param.split(",");
        try {
            if (Integer.parseInt(paramSet[0]) >= 0) {
                switch (field){
                    case field_firstName:
                        msg = String.format(context.getResources().getString(R.string.alert_max_firstname), paramSet[0]);
                        break;
                    case field_lastName:
                        msg = String.format(context.getResources().getString(R.string.alert_max_lastname), paramSet[0]);
                        break;
                    case field_email:
                        msg = String.format(context.getResources().getString(R.string.alert_max_email), paramSet[0]);
                        break;
                    case field_countryCode:
                        break;
                    case field_mobile:
                        msg = String.format(context.getResources().getString(R.string.alert_max_mobile), paramSet[0]);
                        break;
                    case field_userName:
                        break;
                    case field_documents1Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_1), paramSet[0]);
                        break;
                    case field_documents2Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_2), paramSet[0]);
                        break;
                    case field_documents3Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_3), paramSet[0]);
                        break;
                    case field_documents4Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_4), paramSet[0]);
                        break;
                    case field_documents5Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_5), paramSet[0]);
                        break;
                    case field_documents6Number:
                        msg = String.format(context.getResources().getString(R.string.alert_max_document_6), paramSet[0]);
                        break;
                    case field_imei:
                        break;
                    case field_value:
                        break;
                    case field_name:
                        break;
                    case field_address:
                        break;
                    case field_fromLocationName:
                        msg = String.format(context.getResources().getString(R.string.alert_max_from_location_name), paramSet[0]);
                        break;
                    case field_fromLocationAddress:
                        msg = String.format(context.getResources().getString(R.string.alert_max_from_location_address), paramSet[0]);
                        break;
                    case field_fromLocationDetail:
                        msg = String.format(context.getResources().getString(R.string.alert_max_from_location_detail), paramSet[0]);
                        break;
                    case field_toLocationName:
                        msg = String.format(context.getResources().getString(R.string.alert_max_to_location_name), paramSet[0]);
                        break;
                    case field_toLocationAddress:
                        msg = String.format(context.getResources().getString(R.string.alert_max_to_location_address), paramSet[0]);
                        break;
                    case field_toLocationDetail:
                        msg = String.format(context.getResources().getString(R.string.alert_max_to_location_detail), paramSet[0]);
                        break;
                    case field_rating:
                        msg = String.format(context.getResources().getString(R.string.alert_max_rating), paramSet[0]);
                        break;
                }
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }

        return msg;
    }

    /**
     * All three listed cases set nothing, so every field gives null and exists errors always keep
     * the server's text.
     */
    private String getFieldAlert_Exists(String field){
        String msg = null;
        switch (field){
            case field_userTypeCode:

                break;
            case field_countryRegion:

                break;
            case field_serviceId:

                break;
        }

        return msg;
    }

    /**
     * Maps each field to its "please enter" text. type, imei and value share one
     * registration-error message, so the user sees the same text whichever of the three is
     * missing. Cases with an empty body, such as user_type.code, picture, the documents 2, 4, 5
     * and 6 slots, status and rating, return null just like unlisted fields, and the caller then
     * shows the server's message.
     */
    private String getFieldAlert_Required(String field){
        String msg = null;
        switch (field){
            case field_userTypeCode:
                break;
            case field_firstName:
                msg = context.getResources().getString(R.string.alert_enter_firstname);
                break;
            case field_lastName:
                msg = context.getResources().getString(R.string.alert_enter_lastname);
                break;
            case field_email:
                msg = context.getResources().getString(R.string.alert_enter_email);
                break;
            case field_countryCode:
                break;
            case field_mobile:
                msg = context.getResources().getString(R.string.alert_enter_mobile);
                break;
            case field_password:
                msg = context.getResources().getString(R.string.alert_enter_password);
                break;
            case field_picture:
                break;
            case field_countryRegion:

                break;
            case field_documents1Number:
                msg = context.getResources().getString(R.string.alert_enter_personalID);
                break;
            case field_documents1ExpiryDate:
                msg = context.getResources().getString(R.string.alert_enter_date_personalID);
                break;
            case field_documents2Number:

                break;
            case field_documents2ExpiryDate:

                break;
            case field_documents3Number:
                msg = context.getResources().getString(R.string.alert_enter_CarReg);
                break;
            case field_documents3ExpiryDate:
                msg = context.getResources().getString(R.string.alert_enter_date_CarReg);
                break;
            case field_documents4Number:

                break;
            case field_documents4ExpiryDate:

                break;
            case field_documents5Number:

                break;
            case field_documents5ExpiryDate:

                break;
            case field_documents6Number:

                break;
            case field_documents6ExpiryDate:

                break;
            case field_currentPassword:
                msg = context.getResources().getString(R.string.alert_enter_old_password);
                break;
            case field_type:
                msg = context.getResources().getString(R.string.alert_gcm_reg_error);
                break;
            case field_imei:
                msg = context.getResources().getString(R.string.alert_gcm_reg_error);
                break;
            case field_value:
                msg = context.getResources().getString(R.string.alert_gcm_reg_error);
                break;
            case field_name:
                break;
            case field_address:
                break;
            case field_lat:
                break;
            case field_lng:
                break;
            case field_serviceId:
                msg = context.getResources().getString(R.string.alert_required_service_id);
                break;
            case field_quotationId:
                msg = context.getResources().getString(R.string.alert_required_quotation_id);
                break;
            case field_serviceDate:
                msg = context.getResources().getString(R.string.alert_required_service_date);
                break;
            case field_fromLocationName:
                msg = context.getResources().getString(R.string.alert_required_from_location_name);
                break;
            case field_fromLocationAddress:
                msg = context.getResources().getString(R.string.alert_required_from_location_address);
                break;
            case field_fromLocationLat:
                msg = context.getResources().getString(R.string.alert_required_from_location_lat);
                break;
            case field_fromLocationLng:
                msg = context.getResources().getString(R.string.alert_required_from_location_lng);
                break;
            case field_fromLocationDetail:
                msg = context.getResources().getString(R.string.alert_required_from_location_detail);
                break;
            case field_toLocationName:
                msg = context.getResources().getString(R.string.alert_required_to_location_name);
                break;
            case field_toLocationAddress:
                msg = context.getResources().getString(R.string.alert_required_to_location_address);
                break;
            case field_toLocationLat:
                msg = context.getResources().getString(R.string.alert_required_to_location_lat);
                break;
            case field_toLocationLng:
                msg = context.getResources().getString(R.string.alert_required_to_location_lng);
                break;
            case field_toLocationDetail:
                msg = context.getResources().getString(R.string.alert_required_to_location_detail);
                break;
            case field_details:
                msg = context.getResources().getString(R.string.alert_required_details);
                break;
            case field_tips:
                msg = context.getResources().getString(R.string.alert_required_tips);
                break;
            case field_status:
                break;
            case field_commentPurposeId:
                break;
            case field_comment:
                msg = context.getResources().getString(R.string.alert_enter_comment);
                break;
            case field_salesOrderId:
                break;
            case field_rating:
                break;
        }
        return msg;
    }

    /**
     * Dispatches on the rule name to the matching lookup and passes param only to the lookups that
     * take one. A rule outside the seventeen constants matches no case and leaves msg null, so
     * getAlertMessage uses the raw server text. A switch on a null String throws a
     * NullPointerException, so neither field nor rule may be null; getAlertMessage passes split
     * results, which are never null.
     */
    private String getAlertString(String field, String rule, String param){
        String msg = null;
        switch (rule){
            case rule_required:
                msg = getFieldAlert_Required(field);
                break;
            case rule_exists:
                msg = getFieldAlert_Exists(field);
                break;
            case rule_max:
                msg = getFieldAlert_Max(field, param);
                break;
            case rule_min:
                msg = getFieldAlert_Min(field, param);
                break;
            case rule_alphaSpace:
                msg = getFieldAlert_AlphaSpace(field);
                break;
            case rule_email:
                msg = getFieldAlert_Email(field);
                break;
            case rule_unique:
                msg = getFieldAlert_Unique(field, param);
                break;
            case rule_natural:
                msg = getFieldAlert_Natural(field);
                break;
            case rule_phone:
                msg = getFieldAlert_Phone(field, param);
                break;
            case rule_confirmed:
                msg = getFieldAlert_Confirmed(field);
                break;
            case rule_image:
                msg = getFieldAlert_Image(field);
                break;
            case rule_after:
                msg = getFieldAlert_After(field, param);
                break;
            case rule_password:
                msg = getFieldAlert_Password(field, param);
                break;
            case rule_in:
                msg = getFieldAlert_In(field, param);
                break;
            case rule_alphaNum:
                msg = getFieldAlert_AlphaNum(field);
                break;
            case rule_numeric:
                msg = getFieldAlert_Numeric(field);
                break;
            case rule_requiredIf:
                msg = getFieldAlert_RequiredIf(field, param);
                break;
        }

        return msg;
    }

    /**
     * Returns the top-level description when the body has a non-blank one; otherwise it returns
     * one line per field error, joined by newlines. When the body cannot be parsed at all, the
     * empty string set below is returned.
     */
    public String getAlertMessage(String jsonString){
        String msg = "";
        try {
            // optString gives an empty string instead of throwing when error_description is
            // missing, so such a body goes on to the per-field branch.
            msg = new JSONObject(jsonString).optString("error_description");
            // Field errors are read only when StringHelper.isBlank reports the description blank;
            // a usable description is returned alone and "fields" is never looked at.
            if (StringHelper.isBlank(msg)) {

                // Keys look like "field|rule" or "field|rule:param"
                JSONObject fields = new JSONObject(jsonString).getJSONObject("fields");
                // Output lines follow the order in which fields.keys() yields the keys; this code
                // does not sort them.
                Iterator<String> keySet = fields.keys();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    // The pipe is escaped because String.split takes a regular expression, in
                    // which a bare '|' would split between every character. A key with no '|'
                    // leaves a single item, so errorSet[1] throws ArrayIndexOutOfBoundsException
                    // and the catch returns only the lines built from earlier keys.
                    String[] errorSet = key.split("\\|");
                    String errorField = errorSet[0];
                    // For example "mobile|max:15" gives field "mobile", rule "max" and param "15",
                    // while "email|required" has no colon, so param stays "". Only the item right
                    // after the first ':' is kept; any later items are dropped.
                    String[] errorRuleSet = errorSet[1].split(":");
                    String errorParam = "";
                    String errorRule = errorRuleSet[0];
                    if (errorRuleSet.length > 1) {
                        errorParam = errorRuleSet[1];
                    }
                    String translatedMsg = getAlertString(errorField, errorRule, errorParam);
                    // A null from the lookup means there is no localized text for this field and
                    // rule pair, so the server's own message stored under the same key is shown
                    // instead.
                    if (translatedMsg == null) {
                        translatedMsg = fields.getString(key);
                    }
                    // Each message is followed by a newline, so two errors build "A\nB\n" before
                    // the trim below.
                    msg = msg + translatedMsg + "\n";
                }
                // Removes the final newline, turning "A\nB\n" into "A\nB". The test needs an index
                // above zero, so a result that is only "\n" is left as it is.
                if (msg.lastIndexOf("\n") > 0){
                    msg = msg.substring(0, msg.lastIndexOf("\n"));
                }
            }
        } catch (Exception e) {
            // Malformed response: return what was collected so far
        }
        return msg;
    }

}
