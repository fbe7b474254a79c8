/*
 * Lets the user cancel a booking after choosing a reason. setUpPage fetches the cancel reasons for
 * the stored service type. loadExtraItems turns the reply into a drop-down whose picker dialog
 * writes the chosen reason id and its comment-required flag into two fields. cancelClick checks
 * those fields against the comment box and asks for confirmation. cancelOrder then sends the
 * "consumer-canceled" status, and on success SignInHelper.terminateOrder takes over.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.ExtraItemVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelBookingActivity  extends lyBaseActionBarActivity {
	/**
	 * Reason id of the current choice. 0 is the "please select" placeholder and makes cancelClick
	 * refuse to proceed.
	 */
	private int selectedReasonId;
	/**
	 * Whether the chosen reason requires a comment; false for the placeholder.
	 */
	private boolean isMandatory;
	/**
	 * Order to cancel: the sales_order_id extra, or the stored "order id" when the extra is absent
	 * or 0.
	 */
	private int salesOrderId;
	private TranslationHelper translationHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_booking);
		SharedPreferences settings = getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		salesOrderId=getIntent().getIntExtra("sales_order_id", 0);  
		if(salesOrderId==0){
			salesOrderId = settings.getInt("order id", 0);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
		translationHelper=new TranslationHelper(this);
		setUpPage();	 
		initTextField(R.id.txtComment,R.id.lblComment);
	}
	
	private void setUpPage() {
		SharedPreferences settings=getSharedPreferences("user information preference", Context.MODE_PRIVATE);
		OrderService orderService=new OrderService(this);
		orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
			@Override
			public void onSuccess(String jsonString, Date responseTime) {
				loadExtraItems(jsonString);
				
			  } 
			
			@Override
			public void onFailed(int statusCode, String defaultErrorJson) {
				String msg = getResources().getString(R.string.alert_offline_text);
				String title = getResources().getString(R.string.alert_offline_title);
				showAlert(CancelBookingActivity.this, title, msg);
			}
		});
		// Service type defaults to 1 when none is stored. On failure the offline alert is shown
		// and the reason picker is never set up.
		orderService.getCancelReason(settings.getInt("service type",1));
	}
	
	/**
	 * A JSONException here is only printed, so the drop-down stays unset and selectedReasonId
	 * stays 0.
	 */
	private List loadExtraItems(String extraItemString){
		List<ExtraItemVo> extraItemVoList=new ArrayList<ExtraItemVo>();
		
		try {
			JSONObject jsonObject=new JSONObject(extraItemString);
			Map childDetails = getChildDetails(jsonObject.getJSONArray("childs"));
			// The three arrays are read back by the exact keys getChildDetails stores, including
			// "chileItemId". The reason group's own name becomes the picker title.
			setDropDown(createDropDownVo(jsonObject.optInt("comment_purpose_id"),translationHelper.getName(jsonObject.optString("name")),(int[])childDetails.get("chileItemId"),(String[])childDetails.get("childItemList"),(boolean[])childDetails.get("childItemMandatory")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraItemVoList;
	}
	
	/**
	 * Builds three parallel arrays with one slot more than there are reasons. Slot 0 is the
	 * placeholder (id 0, not mandatory), and reason i sits at i+1. With three reasons each array
	 * has length 4 and the picker runs from 0 to 3.
	 */
	private Map getChildDetails(JSONArray jsonArray){
		Map returnMap=new HashMap();
		
		int[] chileItemId=new int[jsonArray.length()+1];
		String[] childItemList=new String[jsonArray.length()+1];
		boolean[] childItemMandatory=new boolean[jsonArray.length()+1];
		chileItemId[0]=0;
		childItemList[0]=translationHelper.getName(getResources().getString(R.string.please_select));
		childItemMandatory[0]=false;
		for(int i=0; i<jsonArray.length(); i++){
			// A reason that fails to parse leaves its slot at the array defaults: id 0, null name,
			// not mandatory. Choosing that slot counts the same as choosing no reason.
			try {
				JSONObject child = jsonArray.getJSONObject(i);
				chileItemId[i+1]=child.optInt("comment_purpose_id");
				childItemList[i+1]=translationHelper.getName(child.optString("name"));
				// Only is_comment_required equal to 1 marks the reason as needing a comment.
				childItemMandatory[i+1]=child.optInt("is_comment_required")==1? true:false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		returnMap.put("chileItemId", chileItemId);
		returnMap.put("childItemList", childItemList);
		returnMap.put("childItemMandatory", childItemMandatory);
		return returnMap;
	}
	
	private ExtraItemVo createDropDownVo(int id,String name,int[] itemId,String[] itemList, boolean[] itemMandatory){
		// Type 3 with no cost, range or step values; only the ids, labels and mandatory flags are
		// filled.
		return createExtraItemVo(id, name, 3, null, null, null, null, itemId, itemList, null,itemMandatory); 
	}
	
	private ExtraItemVo createExtraItemVo(int id,String name,int type,Double cost,Integer minValue, Integer maxValue,Integer addValue,int[] itemId,String[] itemList,double[] itemCost,boolean[] itemMandatory){
		ExtraItemVo vo=new ExtraItemVo();
		vo.setId(id);
		vo.setName(name);
		vo.setType(type);
		vo.setCost(cost);
		vo.setMinValue(minValue);
		vo.setMaxValue(maxValue);
		vo.setAddValue(addValue);
		vo.setItemId(itemId);
		vo.setItemList(itemList);
		vo.setItemCost(itemCost);
		vo.setItemMandatory(itemMandatory); 
		
		return vo;
	}
	
	/**
	 * Wires reasonSection to a NumberPicker dialog over the reason labels. The picker index
	 * doubles as the array index, so the label, mandatory flag and id written on confirm all come
	 * from the same reason.
	 */
	private void setDropDown(final ExtraItemVo vo){
		LinearLayout reasonSection = (LinearLayout) findViewById(R.id.reasonSection);
		
		TextView pickerTitle = (TextView)findViewById(R.id.numberPickerTitle);
		pickerTitle.setText(vo.getName());
		final TextView pickerContent = (TextView)findViewById(R.id.numberPickerContent);
		pickerContent.setText(vo.getItemList()[0]);
		
         // Starts from the placeholder, so nothing counts as chosen until the dialog is confirmed.
         isMandatory=vo.getItemMandatory()[0];
         selectedReasonId=vo.getItemId()[0];
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialog_layout = inflater.inflate(R.layout.number_picker_dialog, (ViewGroup) findViewById(R.id.numberPickerRootLayout));
		final NumberPicker numberPicker = (android.widget.NumberPicker) dialog_layout.findViewById(R.id.numberPicker1);
		// keep the selected value from being edited
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialog_layout);
		dialogBuilder.setTitle(vo.getName());
		dialogBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				pickerContent.setText(vo.getItemList()[numberPicker.getValue()]);
				isMandatory=vo.getItemMandatory()[numberPicker.getValue()];
				selectedReasonId=vo.getItemId()[numberPicker.getValue()];
				dialog.dismiss();
			}
		});
		// Cancelling the dialog keeps the earlier choice.
		dialogBuilder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		final AlertDialog mainDialog = dialogBuilder.create();  
		
		reasonSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the platform title divider and title are looked up by
				// name, because its views exist only after show. Either may be absent on a given
				// Android version, hence the null checks.
				mainDialog.show();
				
				int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
				View titleDivider = mainDialog.findViewById(titleDividerId);
				if (titleDivider != null){
					titleDivider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
				}

				// Set the title color of dialog
				int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
				TextView dialogAlertTitle = (TextView) mainDialog.getWindow().getDecorView().findViewById(alertTitleId);
				if (dialogAlertTitle != null){
					dialogAlertTitle.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
				}
			}
		});
		
		
		
		// fill the number picker with the reasons
		numberPicker.setMaxValue(vo.getItemList().length-1);
		// The range 0 to length-1 matches the labels array, which setDisplayedValues needs to
		// cover every value. Wrapping is off, so the wheel stops at both ends.
		numberPicker.setMinValue(0);
		numberPicker.setValue(0);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setDisplayedValues(vo.getItemList());
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toRet = true;
		int id = item.getItemId();

		// The up arrow simply finishes this screen, and the method returns true for it.
		if(id ==android.R.id.home){
			finish();
		}else{
			toRet = super.onOptionsItemSelected(item);
		}
		return toRet;
	}
	
	public void cancelClick(View v) {
			TextView txtCmnt=(TextView)findViewById(R.id.txtComment);
			
			// Checks run in order. First a reason must be chosen, then the comment must be
			// non-blank if that reason requires one; only then is confirmation asked.
			if(selectedReasonId==0){
				showAlert(this, getResources().getString(R.string.alert_select_reason));
			}else if(isMandatory && (txtCmnt.getText() == null || StringHelper.isBlank(txtCmnt.getText().toString()))){
				showAlert(this,  getResources().getString(R.string.alert_enter_comment));
			}else {
				
			AlertDialog dialogMain = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.warning))
					.setMessage(getResources().getString(R.string.alert_ask_for_cancel))
					.setPositiveButton(R.string.alert_yes,  new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//call the cancel order
							cancelOrder();
							dialog.dismiss();
						}
						})
					.setNegativeButton(R.string.alert_no,  new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create();
					dialogMain.show();

					// Same title recolouring as the reason dialog, done after show for the same
					// reason.
					int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
					View titleDivider = dialogMain.findViewById(titleDividerId);
					if (titleDivider != null){
						titleDivider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
					}

					// Set the title color of dialog
					int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
					TextView dialogAlertTitle = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
					if (dialogAlertTitle != null){
						dialogAlertTitle.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
					}
		}
	}
	
	private void cancelOrder(){
		TextView txtCmnt=(TextView)findViewById(R.id.txtComment); 
		OrderService orderService=new OrderService(this);
		
		orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
			@Override
			public void onSuccess(String jsonString, Date responseTime) {
				// After a successful cancel, ending the order is left to
				// SignInHelper.terminateOrder.
				SignInHelper signInHelper = new SignInHelper(CancelBookingActivity.this);
				signInHelper.terminateOrder();
			}
			
			@Override
			public void onFailed(int statusCode, String defaultErrorJson) {
				String msg = getResources().getString(R.string.alert_offline_text);
				String title = getResources().getString(R.string.alert_offline_title);
				showAlert(CancelBookingActivity.this, title, msg); 
			}
		});
		// Sends the reason id as a string, so id 5 becomes "5", along with the comment text, or
		// null if the field has no text.
		orderService.changeOrderStatus(salesOrderId,"consumer-canceled",selectedReasonId+"",txtCmnt.getText()!=null? txtCmnt.getText().toString() : null);
	}

}
