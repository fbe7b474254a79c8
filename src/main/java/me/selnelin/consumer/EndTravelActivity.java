/*
 * Shown when a trip ends: it lists a trip-time card and a driver card and lets the user rate the
 * driver with a comment or skip. onCreate reads the travel time from the intent and the driver
 * name and image URL from the "user information preference" store, then records PAGE_END under
 * "show page". onSubmit sends the rating, the comment and the stored order id through
 * OrderService. On success, or directly on skip, SignInHelper.terminateOrder closes the order.
 * Back moves the task to the background instead of leaving.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.adapter.EndTravelAdaptor;
import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.CardItemVo;

public class EndTravelActivity extends lyBaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_travel);

        Intent i = getIntent();
        // Defaults to 0 when the extra is absent, so the time card then shows zero.
        double travelTime = i.getDoubleExtra("travelTime", 0);

        RecyclerView recList = (RecyclerView) findViewById(R.id.endTravelCardList);
        // The list always holds the same two cards, so its size does not depend on content.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);

        // The list holds a card with the time, then a card with the driver name and image.
        EndTravelAdaptor endTravelAdaptor = new EndTravelAdaptor(createList());
        // travelTime is a double, so the travelTime string resource needs a floating-point
        // specifier such as %f; an integer specifier would make String.format throw
        // IllegalFormatConversionException.
        endTravelAdaptor.setTimeString(String.format(getString(R.string.travelTime), travelTime));
        // Both values are null when nothing has been stored under these keys.
        endTravelAdaptor.setDriverName(settings.getString("driver name", null));
        endTravelAdaptor.setDriverImgURL(settings.getString("driver image url", null));
        recList.setAdapter(endTravelAdaptor);

        Button btnEndSubmit = (Button) findViewById(R.id.btnEndSubmit);
        btnEndSubmit.setFocusable(true);
        btnEndSubmit.requestFocus();

        SharedPreferences.Editor editor = settings.edit();
        // Records PAGE_END under "show page"; commit writes it synchronously.
        editor.putInt("show page", CommonConstants.PAGE_END);
        editor.commit();
    }

    /**
     * The first card is tagged TYPE_TRAVEL_DETAILS and the second keeps CardItemVo's default type,
     * which is how the adapter tells the two rows apart.
     */
    private List createList() {
        List result = new ArrayList();
        CardItemVo cardItemVo = new CardItemVo();
        cardItemVo.setType(EndTravelAdaptor.TYPE_TRAVEL_DETAILS);
        result.add(cardItemVo);
        result.add(new CardItemVo());
        return result;
    }

    public void onSubmit(View view) {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);
        // getRating returns a float, which is boxed into a Float here.
        Float rating = ratingBar.getRating();

        EditText commentText = (EditText) findViewById(R.id.txtRateComment);
        String comment = commentText.getText().toString();

        // Only a non-empty comment lets the review be sent. No trim is applied, so a single space
        // counts as a comment.
        if(comment != null && !comment.isEmpty()) {
            OrderService orderService = new OrderService(this);
            orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
                private final int INVALID_INPUT = 422;
                private final int INSERT_FAILED = 500;

                @Override
                public void onSuccess(String jsonString, Date responseTime) {
                    SignInHelper signInHelper = new SignInHelper(EndTravelActivity.this);
                    signInHelper.terminateOrder();
                }

                @Override
                public void onFailed(int statusCode, String defaultErrorJson) {
                    String errorMsg;
                    String title;
                    // A non-blank body other than the literal "**Exception**" is translated into a
                    // message; a blank body or that literal shows the offline alert.
                    if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                        TranslationHelper translationHelper = new TranslationHelper(EndTravelActivity.this);
                        title = getResources().getString(R.string.app_name);
                        errorMsg = translationHelper.getAlertMessage(defaultErrorJson);
                    } else {
                        errorMsg = getResources().getString(R.string.alert_offline_text);
                        title = getResources().getString(R.string.alert_offline_title);
                    }
                    showAlert(EndTravelActivity.this, title, errorMsg);
                }
            });

            SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
            // Falls back to order id 0 when none is stored, and that 0 is still sent.
            int orderId = settings.getInt("order id", 0);
            orderService.review(orderId, rating, comment);
        } else {
            // Uses the two-argument showAlert, so this alert has no title; focus then moves to the
            // comment box.
            showAlert(this, getResources().getString(R.string.alert_enter_comment));
            commentText.requestFocus();
        }
    }

    /**
     * Skipping closes the order without sending any review.
     */
    public void onSkip(View view) {
        SignInHelper signInHelper = new SignInHelper(this);
        signInHelper.terminateOrder();
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity alive in the background rather than returning to an earlier screen.
        moveTaskToBack(true);
    }

}
