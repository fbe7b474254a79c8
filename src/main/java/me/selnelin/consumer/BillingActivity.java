/*
 * Loads the bill of the stored order and fills a fixed layout with the base fare, one row per
 * sales-order detail, tips and total due, each formatted by FormatHelper. onCreate records
 * PAGE_BILL as the page to show, then calls getBill, and the success callback hands the raw JSON
 * to setCardView. Confirming moves on to EndTravelActivity. When the "already sign in" flag is not
 * set, deleteGCMID runs first through GCMServiceHelper.
 */
package me.selnelin.consumer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Iterator;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.FormatHelper;
import me.selnelin.consumer.helper.GCMServiceHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OrderService;

import org.apache.wink.json4j.OrderedJSONObject;
import org.json.JSONObject;

public class BillingActivity extends lyBaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		OrderService orderService=new OrderService(this);
		orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
			@Override
			public void onSuccess(String jsonString, Date responseTime) {
				setCardView(jsonString);
			}
			
			@Override
			public void onFailed(int statusCode, String defaultErrorJson) {}
		});
		SharedPreferences settings = getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("show page", CommonConstants.PAGE_BILL);
		editor.commit();
		// The order id defaults to 0 when none is stored.
		orderService.getBill(settings.getInt("order id", 0));
	}

	/**
	 * Any exception, such as a missing "sales_order_details" object, ends the filling part way.
	 * Rows added so far stay, and the tips and total fields keep their layout text.
	 */
	protected void setCardView(String jsonString){
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			
			// optDouble yields NaN for a missing key, and that NaN is what gets formatted.
			double fare = jsonObject.optDouble("fare");
			double tips = jsonObject.optDouble("tips");
			double totalDue = jsonObject.optDouble("total_due");
			boolean hasOption = false;
			
			//not added driver name and uri
			FormatHelper fmt=new FormatHelper();
			TextView titleView=(TextView)findViewById(R.id.serviceFeesTitle);
			titleView.setText(getResources().getString(R.string.serviceFees));
			TextView txtBaseFare=(TextView)findViewById(R.id.txtBaseFare);
			txtBaseFare.setText(fmt.formatCurrencyforDoubleRp(fare));
			
		
			LinearLayout optionsSection = (LinearLayout) findViewById(R.id.optionsSection);
	
			JSONObject salesOrderDetails =jsonObject.getJSONObject("sales_order_details");
	
			//iterate the details in the order they were sent
			OrderedJSONObject orderedDetailrObject = (OrderedJSONObject)new OrderedJSONObject(jsonString).get("sales_order_details");
            // The same JSON is parsed again with OrderedJSONObject only to get the key order from
            // sortedKeys. Values are still read from the org.json object by key.
            Iterator<String> keys = orderedDetailrObject.sortedKeys();

			TranslationHelper translationHelper = new TranslationHelper(this);

			while(keys.hasNext()){
				String key=keys.next();
				JSONObject orderDetail = salesOrderDetails.getJSONObject(key);
				
				// Inflating with a null parent leaves the row unattached until addView below. Its
				// text colours are copied from the base fare view so every row matches it.
				View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.addition_item, null, false);
				TextView additionalItem = (TextView) itemView.findViewById(R.id.additionaItem);
				TextView additionalItemCharge = (TextView) itemView.findViewById(R.id.additionalItemCharge);
				additionalItem.setTextColor(txtBaseFare.getTextColors());
				additionalItemCharge.setTextColor(txtBaseFare.getTextColors());
				
				// For a "select" detail, only the first entry of "childs" is shown, as "detail -
				// option" with that option's line_total; the break stops after it. With no
				// children the row keeps the layout's default text.
				if("select".equals(orderDetail.optString("type"))){
					JSONObject childDetail = orderDetail.getJSONObject("childs");
					Iterator<String> childKeys = childDetail.keys();
					while(childKeys.hasNext()){
						String childKey = childKeys.next();
						JSONObject child = childDetail.getJSONObject(childKey);
						additionalItem.setText(translationHelper.getName(orderDetail.optString("name"))+" - "+ translationHelper.getName(child.optString("name")));
						additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(child.optDouble("line_total")));
						break;
					}
				}else{
					additionalItem.setText(translationHelper.getName(orderDetail.optString("name")));
					additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(orderDetail.optDouble("line_total")));
				}	
				optionsSection.addView(itemView);
				hasOption = true;
			}

			// The options section is made visible only once at least one row was added. With no
			// details it keeps the visibility set in the layout.
			if(hasOption){
				optionsSection.setVisibility(View.VISIBLE);
			}
			
			TextView txtTips=(TextView)findViewById(R.id.txtTips);
			txtTips.setText(fmt.formatCurrencyforDoubleRp(tips));
			
			TextView chargeTotal=(TextView)findViewById(R.id.chargeTotal);
			chargeTotal.setText(fmt.formatCurrencyforDoubleRp(totalDue));
		} catch (Exception e) {
		}
	}

	
	
	/**
	 * Signed-in users go straight on. Otherwise commonConfirm runs only from the onSuccess
	 * callback after deleteGCMID.
	 */
	public void onConfirm(View view)
	{
 final SharedPreferences settings = getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		if(settings.getBoolean("already sign in", false)){
			commonConfirm();
		}else{
			GCMServiceHelper gcmServiceHelper = new GCMServiceHelper(BillingActivity.this);
			gcmServiceHelper.setgCMSaveRegIdCallbackListener(new GCMServiceHelper.GCMSaveRegIdCallbackListener() {
				@Override
				public void onSuccess() {
					commonConfirm();
				}
			});
			gcmServiceHelper.deleteGCMID();
			
		}
	}

	/**
	 * Passes on travelTime from the starting intent, or 0.0 if it is absent.
	 */
	private void commonConfirm() {
		Intent intent = getIntent(); 
		Intent newIntent = new Intent(getApplication(),EndTravelActivity.class);
		newIntent.putExtra("travelTime", intent.getDoubleExtra("travelTime", 0));
		startActivity(newIntent);
		
	}
	
	@Override
	public void onBackPressed() {
		//override because we need top level activity not go back to other activity
		moveTaskToBack(true); 
	}
	
	
}
