/*
 * Shows an order summary before payment and creates the order once the user confirms. onCreate
 * reads the order summary, extra items and tips from the starting Intent, lists them in a
 * RecyclerView through SettlePaymentAdaptor, and then sets up the action bar. onConfirm asks for
 * confirmation, and a yes runs onConfirmAction. That calls OrderService.createOrder and, on
 * success, saves the returned sales order id in shared preferences, sends a "service-confirmed"
 * location event and opens OrderConfirmActivity.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.adapter.SettlePaymentAdaptor;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyLocationManager;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import org.json.JSONObject;

public class SettlePaymentActivity extends lyBaseActionBarActivity{
    /**
     * These three come from the Intent in setUpCardView and are passed unchanged to createOrder in
     * onConfirmAction.
     */
    protected PickSummaryVo pickSummaryVo;
    protected List<ExtraItemVo> extraItemVoList;
    protected ExtraItemVo tipsVo;

    protected RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_payment);

        // The card list is built before the action bar is set up; both steps are protected, so a
        // subclass can replace either one.
        setUpCardView();
        additionalSetting();
    }



    protected void additionalSetting(){
        //setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected void setUpCardView(){
        Intent intent = getIntent();
        // The extra keys must match what the starting activity put in: "pickSummaryVo",
        // "extraItemList" and "tipsVo"; a missing extra gives null.
        pickSummaryVo     = intent.getParcelableExtra("pickSummaryVo");
        extraItemVoList   = intent.getParcelableArrayListExtra("extraItemList");
        tipsVo            = intent.getParcelableExtra("tipsVo");
        RecyclerView recList    = (RecyclerView) findViewById(R.id.settlePaymentCardList);
        // setHasFixedSize tells the RecyclerView that its own size does not change with adapter
        // content, so item changes need not trigger a relayout of the list itself.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // The adapter receives the two title cards from createList together with the order data.
        adapter  = new SettlePaymentAdaptor(createList(), pickSummaryVo,tipsVo,extraItemVoList);
        recList.setAdapter(adapter);
    }


    /**
     * Returns exactly two cards in display order, service fees first and then payment; only their
     * titles are set.
     */
    protected List createList() {
        List result = new ArrayList();
        CardItemVo serviceFeesCardVo = new CardItemVo();
        serviceFeesCardVo.setTitle(getResources().getString(R.string.serviceFees));
        result.add(serviceFeesCardVo);

        CardItemVo paymentCardVo = new CardItemVo();
        paymentCardVo.setTitle(getResources().getString(R.string.payment));
        result.add(paymentCardVo);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onConfirm(View v) {
        // Yes runs onConfirmAction and then dismisses the dialog; cancel only dismisses it, so
        // nothing is sent.
        AlertDialog dialogMain = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alert_confirm_to_proceed))
                .setMessage(getResources().getString(R.string.alert_order_confirm))
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onConfirmAction();
                        dialog.dismiss();
                    }})
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialogMain.show();

        // Platform dialog parts are looked up by resource name after show(), once the views exist.
        // getIdentifier returns 0 for an unknown name, so either view may be missing, and each is
        // recoloured only when found.
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = dialogMain.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
        }
        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView dialogAlertTitle = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
        if (dialogAlertTitle != null) {
            dialogAlertTitle.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
        }
    }


    private void onConfirmAction(){
        OrderService orderService   = new OrderService(this);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener(){
            @Override
            public void onSuccess(String scReturnJson, Date dateResponse) {
                try {
                    JSONObject jsonObject = new JSONObject(scReturnJson);
                    //capture sales order id
                    SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // optInt yields 0 when sales_order_id is absent or not numeric; commit writes
                    // to storage synchronously before the location event is sent and the next
                    // screen opens.
                    editor.putInt("order id", jsonObject.optInt("sales_order_id"));
                    editor.commit();
                    //send service confirmed info to server immediately!
                    lyLocationManager lyLocationManager = new lyLocationManager(SettlePaymentActivity.this);
                    // The confirmed event is sent right after the order id is stored, with two
                    // empty string arguments.
                    lyLocationManager.sendLocationToServer("service-confirmed", "", "");

                    Intent confirmActivityIntent = new Intent(SettlePaymentActivity.this, OrderConfirmActivity.class);
                    // Only pickSummaryVo is forwarded to the confirmation screen.
                    confirmActivityIntent.putExtra("pickSummaryVo", pickSummaryVo);

                    startActivity(confirmActivityIntent);
                }catch(Exception e){

                }
            }

            @Override
            public void onFailed(int errStatus, String errData) {

            }

        });
        orderService.createOrder(pickSummaryVo,extraItemVoList,tipsVo);

    }
}
