/*
 * Shows the confirmation screen for a booked ride and polls the order's status to decide what the
 * user sees next. onCreate renders the pick time and records this page in the "user information
 * preference" store. onResume settles the order id and calls loadDriverDetails, which fetches the
 * bill for the stored id. A "draft" or "pending" status goes to showCancelButton; any other status
 * opens WaitingDriverActivity. Choosing to wait sets the order to "pending" and, if it is still
 * draft, schedules a recheck on mHandler that onStop removes.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.PickSummaryVo;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends lyBaseActionBarActivity {

	/**
	 * Parcel from the launching intent; only its pick time is read. It is saved under "vo", but
	 * onCreate reads only the intent extra.
	 */
	private PickSummaryVo pickSummaryVo;
	/**
	 * Set from the "showCancelButton" extra and refreshed in onNewIntent; when the status is not
	 * draft, it decides whether the cancel button and busy alert appear.
	 */
	private boolean showCancelButton;
	/**
	 * Id used by cancelOrder and keepWaitClick; loadDriverDetails reads the stored "order id"
	 * instead, which onResume keeps equal to this.
	 */
	private int salesOrderId;
	/**
	 * Kept as a field so a repeated draft response does not stack a second busy dialog while one
	 * is showing.
	 */
	private AlertDialog dialogMain;
	private Handler mHandler;
	/**
	 * Reruns the status fetch; keepWaitClick posts it and onStop removes it.
	 */
	Runnable partnerAvailableChecker = new Runnable() {
		public void run() {
			loadDriverDetails();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		TextView bookingTime = (TextView) findViewById(R.id.orderConfirmTime);

		Intent i = getIntent();
		showCancelButton = i.getBooleanExtra("showCancelButton", false);
		pickSummaryVo = i.getParcelableExtra("pickSummaryVo");
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");

		// The pick time is optional; without it the time view keeps its layout text.
		if (pickSummaryVo != null && pickSummaryVo.getPickTime() != null) {
			bookingTime.setText(String.format(
					getString(R.string.bookingRealTime),
					dateFormat.format(pickSummaryVo.getPickTime())));
		}

		// Writes PAGE_ORDER_CONFIRM under "show page"; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences(
				"user information preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("show page", CommonConstants.PAGE_ORDER_CONFIRM);
		editor.commit();
		mHandler = new Handler();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("vo", pickSummaryVo);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onShowDriver(View view) {
		Intent waitingIntent = new Intent(this, WaitingDriverActivity.class);
		startActivity(waitingIntent);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this screen; the whole task goes to the background, so the order
		// screen is still there on return.
		moveTaskToBack(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = this.getSharedPreferences(
				"user information preference", Context.MODE_PRIVATE);
		// The extra wins; a missing or 0 extra falls back to the stored id, and 0 is stored if
		// both are absent. Example: an intent with 57 stores 57, and getBill then asks for order
		// 57.
		salesOrderId = this.getIntent().getIntExtra(
				"sales_order_id", 0);
		if (salesOrderId == 0) {
			salesOrderId = settings.getInt("order id",
					0);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("order id", salesOrderId);
		editor.commit();
		// Every resume fetches the status again.
		loadDriverDetails();
	}

	private void showCancelButton(String status) {
		Button btnCancel = (Button) findViewById(R.id.btnCancelOrder);
		// Draft means no partner yet: "wait" reveals the cancel button and calls keepWaitClick,
		// and "later" cancels the order.
		if ("draft".equals(status)) {
			if (dialogMain == null || !dialogMain.isShowing()) {
				dialogMain = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(
								getResources().getString(
										R.string.alert_driver_busy))
						.setPositiveButton(R.string.alert_wait,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										((Button) findViewById(R.id.btnCancelOrder))
												.setVisibility(View.VISIBLE);
										keepWaitClick();
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.alert_place_order_later,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cancelOrder();
										dialog.dismiss();
									}
								}).create();
				dialogMain.show();

				// getIdentifier returns 0 for an unknown platform id; findViewById then yields
				// null and the null checks skip the recoloring.
				int titleDividerId = getResources().getIdentifier(
						"titleDivider", "id", "android");
				View titleDivider = dialogMain.findViewById(titleDividerId);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(getResources().getColor(
							R.color.taksiapptheme_color));
				}

				// Get Alert Title
				int alertTitleId = getResources().getIdentifier("alertTitle",
						"id", "android");
				TextView dialogAlertTitle = (TextView) dialogMain.getWindow()
						.getDecorView().findViewById(alertTitleId);
				if (dialogAlertTitle != null) {
					dialogAlertTitle.setTextColor(getResources().getColor(
							R.color.taksiapptheme_color));
				}
			}
		} else if (showCancelButton) {
			// Reached only for "pending" from loadDriverDetails, and only when the flag is set.
			btnCancel.setVisibility(View.VISIBLE);
			SharedPreferences settings = getSharedPreferences(
					"user information preference", Context.MODE_PRIVATE);
			// The flag is read once and removed after its message is shown, so the cancellation
			// notice appears only once.
			boolean cancelByPartner = settings.getBoolean(
					"cancel by partner", false);
			// show alert if this is not cancel by partner
			if (!cancelByPartner) {
				showAlert(
						this,
						getResources().getString(
								R.string.alert_driver_busy_title),
						getResources().getString(
								R.string.alert_driver_busy_message));
			} else {
				// show gcm cancel message for user
				showAlert(this,
						getResources().getString(R.string.gcm_title_order_canceled));

				// remove key from preference
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("cancel by partner");
				editor.commit();
			}
		}
	}

	private void loadDriverDetails() {
		OrderService orderService = new OrderService(this);
		orderService
				.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
					// HTTP status for a forbidden request, mapped below to the user-mismatch
					// alert.
					private final int FORBIDDEN = 403;

					@Override
					public void onSuccess(String jsonString, Date responseTime) {
						try {
							JSONObject jsonObject = new JSONObject(jsonString);
							// optString returns "" for a missing status, which falls to the else
							// branch like any other status.
							if ("draft".equals(jsonObject.optString("status"))
									|| "pending"
											.equals(jsonObject
													.optString("status"))) {
								showCancelButton(jsonObject
										.optString("status"));
							} else {
								// Clears every notification of this app before moving to the
								// waiting screen.
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								notificationManager.cancelAll();

								Intent waiting = new Intent(getApplication(),
										WaitingDriverActivity.class);
								// optInt yields 0 when the response has no id.
								waiting.putExtra("sales_order_id",
										jsonObject.optInt("sales_order_id"));
								startActivity(waiting);
							}
						} catch (Exception e) {
							// Parse errors are only logged; the screen stays as it is.
							Log.wtf("aaa", e.getMessage());
						}
					}

					@Override
					public void onFailed(int statusCode,
							String defaultErrorJson) {
						String msg = "";
						String title = null;
						// Example: 403 gives the mismatch alert. A blank body or "**Exception**"
						// gives the offline alert. Otherwise the alert shows "error_description";
						// if that body is not JSON, msg stays "" and title stays null.
						switch (statusCode) {
						case FORBIDDEN:
							title = getResources().getString(R.string.app_name);
							msg = getResources().getString(
									R.string.alert_user_not_match);
							break;

						default:
							// In case no internet connection
							if (StringHelper.isBlank(defaultErrorJson)
									|| "**Exception**"
											.equals(defaultErrorJson)) {
								msg = getResources().getString(
										R.string.alert_offline_text);
								title = getResources().getString(
										R.string.alert_offline_title);
							} else {
								try {
									JSONObject jsonObject = new JSONObject(
											defaultErrorJson);
									msg = jsonObject
											.optString("error_description");
								} catch (final JSONException e) {
									e.printStackTrace();
								}
							}
							break;
						}
						showAlert(OrderConfirmActivity.this, title, msg);
					}

				});
		SharedPreferences settings = getSharedPreferences(
				"user information preference", Context.MODE_PRIVATE);
		// Uses the id onResume just stored; 0 if none was ever stored.
		orderService.getBill(settings.getInt(
				"order id", 0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads the order id from the newest intent.
		setIntent(intent);
		// onResume runs after this and reads these values through the replaced intent.
		showCancelButton = intent.getBooleanExtra("showCancelButton", false);
		salesOrderId = intent.getIntExtra("sales_order_id", 0);
	}

	public void cancelClick(View v) {
		// This local shadows the field, so this confirmation dialog is not checked against the
		// busy dialog.
		AlertDialog dialogMain = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.warning))
				.setMessage(
						getResources().getString(R.string.alert_ask_for_cancel))
				.setPositiveButton(R.string.alert_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelOrder();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.alert_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialogMain.show();

		int titleDividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		View titleDivider = dialogMain.findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(getResources().getColor(
					R.color.taksiapptheme_color));
		}

		// Get Alert Title
		int alertTitleId = getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView dialogAlertTitle = (TextView) dialogMain.getWindow()
				.getDecorView().findViewById(alertTitleId);
		if (dialogAlertTitle != null) {
			dialogAlertTitle.setTextColor(getResources().getColor(
					R.color.taksiapptheme_color));
		}
	}

	/**
	 * Marks salesOrderId "consumer-canceled". On success SignInHelper.terminateOrder takes over;
	 * any failure, whatever its status code, shows the offline alert.
	 */
	private void cancelOrder() {
		OrderService orderService = new OrderService(this);
		orderService
				.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {

					@Override
					public void onSuccess(String jsonString, Date responseTime) {
						SignInHelper signInHelper = new SignInHelper(
								OrderConfirmActivity.this);
						signInHelper.terminateOrder();
					}

					@Override
					public void onFailed(int statusCode,
							String defaultErrorJson) {
						String msg = getResources().getString(
								R.string.alert_offline_text);
						String title = getResources().getString(
								R.string.alert_offline_title);
						showAlert(OrderConfirmActivity.this, title, msg);
					}

				});
		orderService.changeOrderStatus(salesOrderId,
				"consumer-canceled");
	}

	/**
	 * Moves a draft order to "pending" and schedules a recheck only if the response still says
	 * draft. Failures and parse errors schedule nothing, so polling stops until the next resume.
	 */
	public void keepWaitClick() {
		OrderService orderService = new OrderService(this);
		orderService
				.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {

					@Override
					public void onSuccess(String jsonString, Date responseTime) {
						try {
							JSONObject jsonObject = new JSONObject(jsonString);
							// still no partner available, check again later
							if ("draft".equals(jsonObject.optString("status"))) {
								// Rechecks in 30 000 ms (30 s). The runnable fetches the status
								// again: still draft reopens the busy dialog, a partner opens
								// WaitingDriverActivity. onStop removes it.
								mHandler.postDelayed(partnerAvailableChecker,
										30000L);
							}

						} catch (Exception e) {

						}
					}

					@Override
					public void onFailed(int statusCode,
							String defaultErrorJson) {
					}

				});
		orderService.changeOrderStatus(salesOrderId,
				"pending");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops a pending recheck while the screen is hidden; onResume fetches again on return.
		mHandler.removeCallbacks(partnerAvailableChecker);
	}
}
