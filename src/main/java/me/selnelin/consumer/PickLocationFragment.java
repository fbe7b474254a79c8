/*
 * Builds the booking form where the user picks from and to locations, a pickup time and contact
 * details, gets a fare quotation and moves on to the next screen. onCreateView builds the card
 * list from pickSummaryVo, which is either new or restored from the saved state. The adapter then
 * calls back into the listener methods, and these write into pickSummaryVo. Map and contact
 * pickers return through onActivityResult, and each change of location, urgency or date calls
 * showPrice, which requests a quotation once isInputReady passes. onResume disables Next and
 * reloads the extra options; Next is enabled only after both the options and a quotation id above
 * zero have arrived, and onNext picks the next screen by whether options exist.
 */
package me.selnelin.consumer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.selnelin.consumer.adapter.PickLocationAdaptor;
import me.selnelin.consumer.component.lyDefaultButton;
import me.selnelin.consumer.helper.FormatHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.service.OptionService;
import me.selnelin.consumer.service.QuotationService;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.LocationCardVo;
import me.selnelin.consumer.vo.LocationDetailVo;
import me.selnelin.consumer.vo.PickSummaryVo;
import me.selnelin.consumer.vo.TimeCardVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Pick Location
 */
public class PickLocationFragment extends Fragment implements PickLocationAdaptor.OnItemClickListener {
    /**
     * Inflated layout; the date and time fields and the Next button are looked up through it, so
     * onResume, isInputReady and enableNextButton depend on onCreateView having run first.
     */
    private View rootView;
    private TextView price;
    /**
     * Label size in pixels, read once from the layout so showPrice can restore it with
     * COMPLEX_UNIT_PX after switching to the smaller sp size.
     */
    private float priceTextSize;
    private LinearLayoutManager llm;
    private FormatHelper fmt;
    /**
     * The one booking state shared by every callback; it is saved in onSaveInstanceState and
     * passed whole to the next activity.
     */
    private PickSummaryVo pickSummaryVo;
    private Switch urgency;
    private int serviceType;
    /**
     * Fields of the card that last opened a picker; onActivityResult writes the picked location or
     * contact back into them.
     */
    private EditText address, details, name, phone;
    /**
     * Card order shown by the adapter; positions reported by the adapter index into this list to
     * find the card type.
     */
    private List<CardItemVo> cardList;
    /**
     * Raw JSON of extra options; null until the load succeeds and reset in onResume, so it gates
     * the Next button and chooses the screen in onNext.
     */
    private String optionString;

    /**
     * Must be called before onCreateView on a fresh start, because the value goes into
     * pickSummaryVo and picks the cards; after a restore the saved value replaces it.
     */
    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RecyclerView recList = null;
        // If inflation or lookup throws, the error is only printed and recList stays null for the
        // code below.
        try {
            rootView = inflater.inflate(R.layout.fragment_pick_location, container, false);
            recList = (RecyclerView) rootView.findViewById(R.id.pickLocationCardList);
            recList.setHasFixedSize(true);

            llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recList.setLayoutManager(llm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no saved state a new summary starts with price 0 and pick-now on, so isInputReady
        // does not need a date or time until the user turns urgency off.
        if (savedInstanceState == null) {
            pickSummaryVo = new PickSummaryVo();
            pickSummaryVo.setServiceType(serviceType);
            pickSummaryVo.setBasicPrice(0.00d);
            pickSummaryVo.setPickNow(true);
        } else {
            pickSummaryVo = (PickSummaryVo) savedInstanceState.get("pickSummaryVo");
            serviceType = savedInstanceState.getInt("serviceType");
        }
        // Built after pickSummaryVo is set, so restored addresses, details and pickup time show in
        // the cards.
        cardList = createList();
        PickLocationAdaptor pickLocationAdaptor = new PickLocationAdaptor(cardList, serviceType);
        pickLocationAdaptor.setOnItemClickListener(this);
        recList.setAdapter(pickLocationAdaptor);

        price = (TextView) rootView.findViewById(R.id.lblPriceBasic);
        // getTextSize returns pixels, which is why the reset in showPrice uses the pixel unit.
        priceTextSize = price.getTextSize();
        fmt = new FormatHelper();
        price.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getBasicPrice()));
        TextView extra = (TextView) rootView.findViewById(R.id.lblPriceExtra);
        extra.setText(fmt.formatCurrencyforDoubleRp(0));
        extra.requestFocus();

        lyDefaultButton btnNext = (lyDefaultButton) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        return rootView;
    }

    /**
     * Loading extra option offer for current service
     */
    private void loadingExtraOption() {
        OptionService optionService = new OptionService(getActivity());
        optionService.setOptionServiceCallBackListener(new OptionService.OptionServiceCallBackListener() {
            // HTTP-style codes mapped to fixed messages below; anything else falls to the default
            // branch.
            private final int INVALID_INPUT = 422;
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(String jsonString) {
                optionString = jsonString;
                enableNextButton();
            }

            @Override
            public void onFailed(final int statusCode, final String defaultErrorJson) {
                String msg = "", title = "";
                switch (statusCode) {
                    case INVALID_INPUT:
                        msg = getResources().getString(R.string.invalid_old_password);
                        title = getResources().getString(R.string.invalid_input);
                        break;
                    case INSERT_FAILED:
                        msg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A blank body or the "**Exception**" marker is shown as the offline alert
                        // rather than parsed.
                        if (StringHelper.isBlank(defaultErrorJson) || "**Exception**".equals(defaultErrorJson)) {
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                            break;
                        }
                        try {
                            // Title and message both come from error_description; if parsing fails
                            // both stay empty and the alert still shows.
                            JSONObject json = new JSONObject(defaultErrorJson);
                            msg = json.optString("error_description");
                            title = json.optString("error_description");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                ((PickLocationActivity) getActivity()).showAlert(getActivity(), title, msg);
            }
        });
        optionService.loadExtraOption(serviceType);
    }

    /**
     * Enable next button when quotation and optional offering have been retrieved
     */
    private void enableNextButton() {
        // Both async results call this, so whichever of the option load and the quotation finishes
        // last turns the button on.
        if (optionString == null || pickSummaryVo.getQuotationId() <= 0) {
            return;
        }
        Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
        btnNext.setEnabled(true);
    }

    /**
     * Creating layout for details
     *
     * @return List of layout for details
     */
    private List createList() {
        List result = new ArrayList();
        // Type 3 leads with a shopping-items card and type 2 with a courier-items card; any other
        // type has no item card. For type 3 the order is shopping, from, to, notice, time; for
        // type 1 it is from, to, notice, time.
        switch (serviceType) {
            case 3:
                CardItemVo cardItemShoppingVo = new CardItemVo();
                cardItemShoppingVo.setTitle(getResources().getString(R.string.shoppingItems));
                cardItemShoppingVo.setType(PickLocationAdaptor.TYPE_SHOPPING);
                result.add(cardItemShoppingVo);
                break;
            case 2:
                CardItemVo cardItemCourierVo = new CardItemVo();
                cardItemCourierVo.setTitle(getResources().getString(R.string.items));
                cardItemCourierVo.setType(PickLocationAdaptor.TYPE_COURIER);
                result.add(cardItemCourierVo);
                break;
        }
        LocationCardVo fromCardVo = new LocationCardVo();
        if (serviceType == 3) {
            fromCardVo.setTitle(getResources().getString(R.string.shopFrom));
        } else {
            fromCardVo.setTitle(getResources().getString(R.string.from));
        }
        //Adding Icon
        Map<String, Drawable> fromImgMap = new HashMap<String, Drawable>();
        fromImgMap.put("address", getResources().getDrawable(R.drawable.ic_action_location_from));
        fromImgMap.put("name", getResources().getDrawable(R.drawable.ic_social_person));
        fromImgMap.put("phone", getResources().getDrawable(R.drawable.ic_maps_local_phone));
        fromImgMap.put("detail", getResources().getDrawable(R.drawable.ic_shopping_details));
        fromCardVo.setImgMap(fromImgMap);
        fromCardVo.setType(PickLocationAdaptor.TYPE_LOCATION_FROM);
        fromCardVo.setAddress(pickSummaryVo.getFromLocationName());
        fromCardVo.setDetails(pickSummaryVo.getFromLocationDetails());
        result.add(fromCardVo);

        LocationCardVo toCardVo = new LocationCardVo();
        Map<String, Drawable> toImgMap = new HashMap<String, Drawable>();
        toImgMap.put("address", getResources().getDrawable(R.drawable.ic_action_location_to));
        toImgMap.put("name", getResources().getDrawable(R.drawable.ic_social_person));
        toImgMap.put("phone", getResources().getDrawable(R.drawable.ic_maps_local_phone));
        toImgMap.put("detail", getResources().getDrawable(R.drawable.ic_shopping_details));
        toCardVo.setImgMap(toImgMap);
        toCardVo.setType(PickLocationAdaptor.TYPE_LOCATION_TO);
        if (serviceType == 3) {
            toCardVo.setTitle(getResources().getString(R.string.deliverTo));
        } else {
            toCardVo.setTitle(getResources().getString(R.string.to));
        }
        toCardVo.setAddress(pickSummaryVo.getToLocationName());
        toCardVo.setDetails(pickSummaryVo.getToLocationDetails());
        result.add(toCardVo);

        TimeCardVo timeCardVo = new TimeCardVo();
        if (serviceType == 1) {
            timeCardVo.setTitle(getResources().getString(R.string.time));
        } else {
            timeCardVo.setTitle(getResources().getString(R.string.deliverTime));
        }
        timeCardVo.setType(PickLocationAdaptor.TYPE_TIME);
        timeCardVo.setPickupNow(pickSummaryVo.getPickNow());
        // Date and time text are filled only for a scheduled pickup that already has a time, for
        // example after a restore.
        if (!pickSummaryVo.getPickNow() && pickSummaryVo.getPickTime() != null) {
            // Format date for display
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            // Format time for display
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeCardVo.setPickupDate(dateFormat.format(pickSummaryVo.getPickTime()));
            timeCardVo.setPickupTime(timeFormat.format(pickSummaryVo.getPickTime()));
        }
        // The notice card is added before the time card even though the time card is built first,
        // so it sits just above it.
        CardItemVo noticeCardVo = new CardItemVo();
        noticeCardVo.setType(PickLocationAdaptor.TYPE_NOTICE);
        result.add(noticeCardVo);
        result.add(timeCardVo);

        return result;
    }

    @Override
    public void onLocationSelect(EditText address, EditText details, int position) {
        this.address = address;
        this.details = details;

        Intent mapIntent = new Intent(getActivity(), MapActivity.class);
        LatLng previousLatLng = null;
        String previousAddress = null;
        String previousDetail = null;
        // Card types other than from and to leave all three previous values null.
        switch (cardList.get(position).getType()) {
            case PickLocationAdaptor.TYPE_LOCATION_FROM:
                previousLatLng = pickSummaryVo.getFromLocationLatLng();
                previousAddress = pickSummaryVo.getFromLocationName();
                previousDetail = pickSummaryVo.getFromLocationDetails();
                break;
            case PickLocationAdaptor.TYPE_LOCATION_TO:
                previousLatLng = pickSummaryVo.getToLocationLatLng();
                previousAddress = pickSummaryVo.getToLocationName();
                previousDetail = pickSummaryVo.getToLocationDetails();
                break;
        }
        mapIntent.putExtra("previousLatLng", previousLatLng);
        mapIntent.putExtra("previousAddress", previousAddress);
        mapIntent.putExtra("previousDetail", previousDetail);
        startActivityForResult(mapIntent, cardList.get(position).getType());
    }

    @Override
    public void onDetailChange(Editable s, int position) {
        // Typed details are stored only for the from and to cards; edits on other cards are
        // ignored here.
        if (s != null) {
            switch (cardList.get(position).getType()) {
                case PickLocationAdaptor.TYPE_LOCATION_FROM:
                    pickSummaryVo.setFromLocationDetails(s.toString());
                    break;
                case PickLocationAdaptor.TYPE_LOCATION_TO:
                    pickSummaryVo.setToLocationDetails(s.toString());
                    break;
            }
        }
    }

    @Override
    public void onUrgencyChange(View view, int position) {
        // Checked means pick now: the date section is hidden and its fields cleared, so an old
        // schedule no longer counts in isInputReady, then the list scrolls back to the card and
        // the price is requested again.
        urgency = (Switch) view.findViewById(R.id.switchLocationUrgency);
        pickSummaryVo.setPickNow(urgency.isChecked());
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.dateInputSection);
        linearLayout.setVisibility(urgency.isChecked() ? View.GONE : View.VISIBLE);
        EditText date = (EditText) rootView.findViewById(R.id.txtPickDate);
        date.getText().clear();
        EditText time = (EditText) rootView.findViewById(R.id.txtPickTime);
        time.getText().clear();
        llm.scrollToPositionWithOffset(position, 100);
        showPrice();
    }

    @Override
    public void onDateChange(Calendar calendar) {
        // Stores the chosen time, but isInputReady checks the date and time text fields rather
        // than this value.
        pickSummaryVo.setPickTime(calendar.getTime());
        showPrice();
    }

    @Override
    public void onItemChange(String item) {
        pickSummaryVo.setItem(item);
    }

    @Override
    public void onShoppingCostChange(double cost) {
        pickSummaryVo.setCost(cost);
    }

    @Override
    public void onShowContactList(EditText name, EditText phone) {
        this.name = name;
        this.phone = phone;
        // The contact picker opens only when both fields are visible; request code 5 routes its
        // result to the contact branch.
        if (name.getVisibility() == View.VISIBLE && phone.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 5);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, with no price request.
        if (resultCode == Activity.RESULT_OK) {
            // Read for every request code; for the contact picker it is absent, so the guard below
            // skips the field update.
            LocationDetailVo locationDetailVo = data.getParcelableExtra("locationDetailVo");
            if (locationDetailVo != null && address != null && details != null) {
                address.setText(locationDetailVo.getName());
                details.setText(locationDetailVo.getDetail());
                details.requestFocus();
                // Puts the cursor at the end of the detail text, or at 0 when there is no detail.
                details.setSelection(locationDetailVo.getDetail() != null ? locationDetailVo.getDetail().length() : 0);
            }
            switch (requestCode) {
                case 1:
                    pickSummaryVo.setFromLocationName(locationDetailVo.getName());
                    pickSummaryVo.setFromLocationLatLng(locationDetailVo.getLatLng());
                    pickSummaryVo.setFromLocationDetails(locationDetailVo.getDetail());
                    break;
                case 2:
                    pickSummaryVo.setToLocationName(locationDetailVo.getName());
                    pickSummaryVo.setToLocationLatLng(locationDetailVo.getLatLng());
                    pickSummaryVo.setToLocationDetails(locationDetailVo.getDetail());
                    break;
                // Takes the display name from the first contact row, then, when HAS_PHONE_NUMBER
                // is 1, queries phones by contact id and uses the first number.
                case 5: // get contact details
                    Uri contactData = data.getData();
                    Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        name.setText(c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                        String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (Integer.parseInt(hasPhone) == 1) {
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                            if (phones.moveToFirst()) {
                                phone.setText(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            }
                            phones.close();
                        }
                    }
                    c.close();
                    break;
            }
            // Any OK result requests a new price; showPrice itself returns early if input is
            // incomplete.
            showPrice();
        }
    }

    /**
     * Getting and showing price with given location and time
     */
    private void showPrice() {
        // Incomplete input sends no request, and the label keeps its last fare.
        if (isInputReady()) {
            QuotationService quotationService = new QuotationService(getActivity());
            quotationService.setQuotationServiceCallBackListener(new QuotationService.QuotationServiceCallBackListener() {
                @Override
                public void onSuccess(String jsonString) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // optInt gives 0 when quotation_id is missing, which keeps Next disabled.
                        pickSummaryVo.setQuotationId(jsonObject.optInt("quotation_id"));
                        pickSummaryVo.setBasicPrice(jsonObject.optDouble("fare"));
                        price.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getBasicPrice()));
                        // Fares of 10,000,000 or more switch the label to 15sp. Example:
                        // 12,500,000 gets 15sp, while 9,999,999 gets the layout size.
                        if (pickSummaryVo.getBasicPrice() >= 10000000) {
                            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        } else {
                            price.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize);
                        }
                        enableNextButton();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int statusCode, String defaultErrorJson) {
                    // Failures are only logged; the previous fare and quotation id stay.
                    Log.wtf("error", defaultErrorJson);
                }
            });
            quotationService.createQuotation(pickSummaryVo, serviceType);
        }
    }

    /**
     * Checking whether input is ready for calculating price
     *
     * @return true if input is valid
     */
    private boolean isInputReady() {
        EditText date = (EditText) rootView.findViewById(R.id.txtPickDate);
        EditText time = (EditText) rootView.findViewById(R.id.txtPickTime);
        // Ready means both location names are non-blank, both coordinates are set, and either
        // pick-now is on or both date and time text are non-blank. Example: pick-now off, date
        // filled, time blank gives false.
        return (pickSummaryVo != null && !StringHelper.isBlank(pickSummaryVo.getFromLocationName()) &&
                pickSummaryVo.getFromLocationLatLng() != null && !StringHelper.isBlank(pickSummaryVo.getToLocationName())
                && pickSummaryVo.getToLocationLatLng() != null &&
                (pickSummaryVo.getPickNow() || (date.getText() != null && !StringHelper.isBlank(date.getText().toString()) &&
                        time.getText() != null && !StringHelper.isBlank(time.getText().toString()))));
    }

    /**
     * Go to next step when user click next button
     */
    private void onNext() {
        // Create quotation
        QuotationService quotationService = new QuotationService(getActivity());
        // Next asks for a fresh quotation rather than reusing the one behind the shown price.
        quotationService.setQuotationServiceCallBackListener(new QuotationService.QuotationServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString) {
                // Non-blank options lead to the extra-options screen with the options JSON;
                // otherwise the summary goes straight to payment.
                if (!StringHelper.isBlank(optionString)) {
                    Intent extraIntent = new Intent(getActivity(), PickLocationExtraActivity.class);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // If the response cannot be parsed, the quotation id from showPrice is
                        // kept.
                        pickSummaryVo.setQuotationId(jsonObject.optInt("quotation_id"));
                    } catch (Exception ignore) {
                        // keep the current quotation id
                    }
                    extraIntent.putExtra("pickSummaryVo", pickSummaryVo);
                    extraIntent.putExtra("extraOptionJson", optionString);
                    startActivity(extraIntent);
                } else {
                    Intent settlePaymentIntent = new Intent(getActivity(), SettlePaymentActivity.class);
                    settlePaymentIntent.putExtra("pickSummaryVo", pickSummaryVo);
                    // Payment receives a null extra list, since no extras were chosen on this
                    // path.
                    settlePaymentIntent.putParcelableArrayListExtra("extraItemList", null);
                    startActivity(settlePaymentIntent);
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                // On failure only a log line is written and the screen does not change.
                Log.wtf("error", defaultErrorJson);
            }
        });
        quotationService.createQuotation(pickSummaryVo, serviceType);
    }

    @Override
    public void onResume() {
        // Disable input before load extra option
        Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
        btnNext.setEnabled(false);
        optionString = null;
        loadingExtraOption();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the summary and service type that onCreateView reads back when it receives saved
        // state.
        savedInstanceState.putParcelable("pickSummaryVo", pickSummaryVo);
        savedInstanceState.putInt("serviceType", serviceType);
        super.onSaveInstanceState(savedInstanceState);
    }
}
