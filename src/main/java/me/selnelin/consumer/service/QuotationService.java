/*
 * Sends one request that creates a quotation from a pick summary and reports the outcome to a
 * listener. createQuotation turns the summary into form pairs and posts them through the post
 * override, which runs the base post and then authProcess. taskCompletedAction then matches the
 * action tag, treating HTTP 201 as success and any other code as failure.
 */
package me.selnelin.consumer.service;

import android.content.Context;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.task.ServiceTask;
import me.selnelin.consumer.vo.PickSummaryVo;

import org.apache.http.message.BasicNameValuePair;

public class QuotationService extends OAuthBaseService implements
		ServiceTask.TaskCallbackListener {
	private static final String ACTION_CREATE_QUOTATION = "create quotation";

	/**
	 * Dereferenced without a null check when the create-quotation response arrives, so it must be
	 * set before that.
	 */
	protected QuotationServiceCallBackListener quotationServiceCallBackListener;

	public QuotationService(Context context) {
		super(context);
	}

	public void setQuotationServiceCallBackListener(
			QuotationServiceCallBackListener quotationServiceCallBackListener) {
		this.quotationServiceCallBackListener = quotationServiceCallBackListener;
	}

	public void get(String url, String actionTag) {
		get(url, actionTag, true);
	}

	@Override
	public void get(String url, String actionTag, boolean showLoadingDialog) {
		super.get(url, actionTag, showLoadingDialog);
		authProcess(url, actionTag, ServiceTask.METHOD_GET, null);
	}

	public void post(String url, String actionTag, List<BasicNameValuePair> param) {
		post(url, actionTag, param, true);
	}

	@Override
	protected void post(String url, String actionTag,
			List<BasicNameValuePair> param, boolean showLoadingDialog) {
		super.post(url, actionTag, param, showLoadingDialog);
		authProcess(url, actionTag, ServiceTask.METHOD_POST, param);
	}

	public void createQuotation(PickSummaryVo pickSummaryVo, int serviceType) {
		post(getApiEndPointUrl(urlProperties.get("urlEPCreateQuotation")
				.toString()), ACTION_CREATE_QUOTATION,
				conventCreateQuotationToParam(pickSummaryVo, serviceType));
	}

	private List<BasicNameValuePair> conventCreateQuotationToParam(
			PickSummaryVo pickSummaryVo, int serviceType) {
		// Keeps at most six decimals and drops trailing zeros, so 106.8271534 becomes 106.827153
		// and -6.2000000 becomes -6.2. The replace calls below turn a comma decimal separator from
		// the default locale into a dot, so 106,827153 is sent as 106.827153.
		DecimalFormat df = new DecimalFormat("#.######");
		List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();

		alist.add(new BasicNameValuePair("service_id", "" + serviceType));
		// A quotation id of zero or less is not sent.
		if (pickSummaryVo.getQuotationId() > 0) {
			alist.add(new BasicNameValuePair("quotation_id", ""
					+ pickSummaryVo.getQuotationId()));
		}
		if (pickSummaryVo.getPickTime() != null) {
			// Seconds are a literal 00, so a pick time of 14:37:45 is sent as 14:37:00; the
			// formatter uses the default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:00");
			alist.add(new BasicNameValuePair("service_date", dateFormat
					.format(pickSummaryVo.getPickTime())));
		}

		// From
		alist.add(new BasicNameValuePair("from_location_name", pickSummaryVo
				.getFromLocationName()));
		// The location name fills both the name and the address fields, for the origin here and
		// for the destination below.
		alist.add(new BasicNameValuePair("from_location_address", pickSummaryVo
				.getFromLocationName()));
		alist.add(new BasicNameValuePair("from_location_lat", ""
				+ df.format(pickSummaryVo.getFromLocationLatLng().latitude)
						.replace(",", ".")));
		alist.add(new BasicNameValuePair("from_location_lng", ""
				+ df.format(pickSummaryVo.getFromLocationLatLng().longitude)
						.replace(",", ".")));

		// The detail pair is sent only when StringHelper.isBlank returns false for it, while the
		// name and coordinates are always sent.
		if (!StringHelper.isBlank(pickSummaryVo.getFromLocationDetails())) {
			alist.add(new BasicNameValuePair("from_location_detail", ""
					+ pickSummaryVo.getFromLocationDetails()));
		}

		// To
		alist.add(new BasicNameValuePair("to_location_name",
				pickSummaryVo.getToLocationName()));
		alist.add(new BasicNameValuePair("to_location_address", pickSummaryVo
				.getToLocationName()));
		alist.add(new BasicNameValuePair("to_location_lat", ""
				+ df.format(pickSummaryVo.getToLocationLatLng().latitude)
						.replace(",", ".")));
		alist.add(new BasicNameValuePair("to_location_lng", ""
				+ df.format(pickSummaryVo.getToLocationLatLng().longitude)
						.replace(",", ".")));

		if (!StringHelper.isBlank(pickSummaryVo.getToLocationDetails())) {
			alist.add(new BasicNameValuePair("to_location_detail", ""
					+ pickSummaryVo.getToLocationDetails()));
		}
		return alist;
	}

	@Override
	protected void taskCompletedAction(int statusCode, String jsonString,
			String actionTag, Date responseTime) {
		// Only the create-quotation tag is handled; any other tag leads to no listener call.
		if (ACTION_CREATE_QUOTATION.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_CREATED) {
				quotationServiceCallBackListener.onSuccess(jsonString);
			} else {
				quotationServiceCallBackListener.onFailed(statusCode,
						jsonString);
			}
		}
	}

	public interface QuotationServiceCallBackListener {
		public void onSuccess(String jsonString);

		public void onFailed(int statusCode, String defaultErrorJson);
	}
}
