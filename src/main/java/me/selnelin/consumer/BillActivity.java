/*
 * Bill screen: on creation it asks OrderService for the bill of the order id stored in the "user
 * information preference" store, and it marks the bill page as the one to show. Its confirm button
 * opens EndTravelActivity with the incoming travelTime, and back sends the task to the background.
 */
package me.selnelin.consumer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.CardItemVo;

public class BillActivity extends lyBaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settle_payment);
		setUpCardView();
		additionalSetting();
	}

	/**
	 * Drops the stored "driver id" and records PAGE_BILL under "show page". commit() writes
	 * synchronously, so both changes are saved before onCreate returns.
	 */
	protected void additionalSetting() {
		SharedPreferences settings = getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("driver id");
		editor.putInt("show page", CommonConstants.PAGE_BILL);
		editor.commit();
	}
	
	protected void setUpCardView() {
		OrderService orderService=new OrderService(this);
		orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
			@Override
			public void onSuccess(String jsonString, Date responseTime) {
			}
			
			@Override
			public void onFailed(int statusCode, String defaultErrorJson) {}
		});
		SharedPreferences settings = getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		// An absent "order id" gives 0, and that 0 is still passed to getBill.
		int orderId=settings.getInt("order id", 0);
		orderService.getBill(orderId);
	}
	
	
	/**
	 * Shows the given adapter as a vertical list in settlePaymentCardList. setHasFixedSize tells
	 * RecyclerView that item changes never resize the list itself.
	 */
	protected void setAdaptor(RecyclerView.Adapter adaptor) {
		RecyclerView recList = (RecyclerView) findViewById(R.id.settlePaymentCardList);
		recList.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recList.setLayoutManager(llm);
		recList.setAdapter(adaptor);
	}
	
	/**
	 * Builds a one-entry card list whose only item is titled with the service-fees string.
	 */
	protected List createList() {
		List result=new ArrayList();
		CardItemVo cardItemVo=new CardItemVo();
		cardItemVo.setTitle(getResources().getString(R.string.serviceFees));
		result.add(cardItemVo);
		
		return result;
	}
	
	/**
	 * Forwards travelTime from the intent that started this screen; a missing extra is sent as
	 * 0.0.
	 */
	public void onConfirm(View view)
	{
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
