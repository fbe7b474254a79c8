/*
 * Builds the order-related HTTP calls (create order, review, bill, status change, cancel reasons,
 * partner location) and hands their responses to one listener. Each public call fills an endpoint
 * template looked up in urlProperties, turns its arguments into form pairs, and goes through the
 * get/post/put overrides. Those overrides run the base method and then authProcess with the
 * matching HTTP method. Every request carries an action tag, and taskCompletedAction uses that tag
 * to choose the success status code before calling onSuccess or onFailed.
 */
package me.selnelin.consumer.service;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.task.ServiceTask;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import org.apache.http.message.BasicNameValuePair;

public class OrderService extends OAuthBaseService implements
		ServiceTask.TaskCallbackListener {
	/**
	 * Action tags travel with each request and come back in taskCompletedAction; they must stay
	 * distinct, because the string match there decides which branch handles a response.
	 */
	private static final String ACTION_CREATE_ORDER = "create order";
	private static final String ACTION_REVIEW = "review";
	private static final String ACTION_BILL = "bill";
	private static final String ACTION_CHANGE_ORDER_STATUS = "change order status";
	private static final String ACTION_CANCEL = "cancel";
	private static final String ACTION_PARTNER_LOCATION = "partner location";

	/**
	 * Status values callers can pass to changeOrderStatus; they are sent unchanged as the status
	 * form field.
	 */
	public static final String ORDER_STATUS_PENDING = "pending";
	public static final String ORDER_STATUS_CANCEL = "consumer-canceled";

	/**
	 * Shared by every request made through this instance, and dereferenced without a null check
	 * when a response arrives, so it must be set before any response comes back.
	 */
	protected OrderServiceCallBackListener orderServiceCallBackListener;

	public OrderService(Context context) {
		super(context);
	}

	public void setOrderServiceCallBackListener(
			OrderServiceCallBackListener orderServiceCallBackListener) {
		this.orderServiceCallBackListener = orderServiceCallBackListener;
	}

	/**
	 * Shorthand that always shows the loading dialog; getPartnerLocation is the only call here
	 * that uses the three-argument form to turn it off.
	 */
	public void get(String url, String actionTag) {
		get(url, actionTag, true);
	}

	@Override
	public void get(String url, String actionTag, boolean showLoadingDialog) {
		super.get(url, actionTag, showLoadingDialog);
		// The base get runs first, then authProcess with no body; post and put follow the same
		// order but pass their form pairs.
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

	public void put(String url, String actionTag, List<BasicNameValuePair> param) {
		put(url, actionTag, param, true);
	}

	@Override
	protected void put(String url, String actionTag,
			List<BasicNameValuePair> param, boolean showLoadingDialog) {
		super.put(url, actionTag, param, showLoadingDialog);
		authProcess(url, actionTag, ServiceTask.METHOD_PUT, param);
	}

	/**
	 * Create Order
	 * 
	 * @param pickSummaryVo
	 */
	public void createOrder(PickSummaryVo pickSummaryVo,
			List<ExtraItemVo> extraItemVoList, ExtraItemVo tipsVo) {
		post(getApiEndPointUrl(urlProperties.get("urlEPCreateOrder")
				.toString()), ACTION_CREATE_ORDER, conventOrderToParam(
				pickSummaryVo, extraItemVoList, tipsVo));
	}

	private List<BasicNameValuePair> conventOrderToParam(
			PickSummaryVo pickSummaryVo, List<ExtraItemVo> extraItemVoList,
			ExtraItemVo tipsVo) {
		// Pairs are added in order: quotation id, tips, then one pair per extra item; with an
		// empty extra list only the first two are sent.
		List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
		alist.add(new BasicNameValuePair("quotation_id", ""
				+ pickSummaryVo.getQuotationId()));
		alist.add(new BasicNameValuePair("tips", "" + tipsVo.getCost()));

		// Each extra item is sent as details[id][order_qty]
		for (ExtraItemVo extraItemVo : extraItemVoList) {
			// Type selects where the item id and quantity come from, and types other than 1, 2 and
			// 3 add nothing. Example: type 1 with id 7 and quantity 3 gives
			// details[7][order_qty]=3, while type 2 with id 7 always gives
			// details[7][order_qty]=1.
			switch (extraItemVo.getType()) {
			case 1:
				alist.add(new BasicNameValuePair(String.format(
						"details[%d][order_qty]", extraItemVo.getId()), ""
						+ extraItemVo.getQuantity()));
				break;
			case 2:
				alist.add(new BasicNameValuePair(String.format(
						"details[%d][order_qty]", extraItemVo.getId()), "" + 1));
				break;
			// Example: item ids {11, 12, 13} with quantity 2 give details[13][order_qty]=1; a
			// quantity outside the array bounds throws ArrayIndexOutOfBoundsException.
			case 3:
				// the quantity holds the index of the selected item id
				alist.add(new BasicNameValuePair(String.format(
						"details[%d][order_qty]",
						extraItemVo.getItemId()[extraItemVo.getQuantity()]),
						"" + 1));
				break;

			}
		}
		return alist;
	}

	/**
	 * Post a review for an order
	 * 
	 * @param orderNo
	 */
	public void review(int orderNo, float rating, String comment) {
		post(getApiEndPointUrl(urlProperties.get("urlEPReview").toString()),
				ACTION_REVIEW,
				conventReviewToParam(orderNo, rating, comment));
	}

	private List<BasicNameValuePair> conventReviewToParam(int orderNo,
			float rating, String comment) {
		List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
		alist.add(new BasicNameValuePair("sales_order_id", "" + orderNo));
		// Float concatenation always keeps a decimal point, so a rating of 4 is sent as "4.0" and
		// 4.5 as "4.5".
		alist.add(new BasicNameValuePair("rating", "" + rating));
		alist.add(new BasicNameValuePair("comment", comment));
		return alist;
	}

	/**
	 * The bill endpoint is a format template; String.format fills in the order id before the GET.
	 */
	public void getBill(int orderId) {
		get(String.format(
				getApiEndPointUrl(urlProperties.get("urlEPBill").toString()),
				orderId), ACTION_BILL);
	}

	public void changeOrderStatus(int orderId, String status) {
		changeOrderStatus(orderId, status, null);
	}

	public void changeOrderStatus(int orderId, String status, String purposeId) {
		changeOrderStatus(orderId, status, purposeId, null);
	}

	/**
	 * The two shorter overloads end here with null purposeId and comment.
	 */
	public void changeOrderStatus(int orderId, String status,
			String purposeId, String comment) {
		// The URL is the bill template filled with the order id plus "/status", sent as a PUT.
		put(String.format(
				getApiEndPointUrl(urlProperties.get("urlEPBill").toString()),
				orderId) + "/status", ACTION_CHANGE_ORDER_STATUS,
				conventChangeOrderStatusToParam(status, purposeId, comment));
	}

	private List<BasicNameValuePair> conventChangeOrderStatusToParam(
			String status, String purposeId, String comment) {
		List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
		alist.add(new BasicNameValuePair("status", status));
		// When purposeId or comment counts as blank per StringHelper.isBlank, its pair is left
		// out, so a plain status change can send only the status pair.
		if (!StringHelper.isBlank(purposeId)) {
			alist.add(new BasicNameValuePair("comment[comment_purpose_id]",
					purposeId));
		}
		if (!StringHelper.isBlank(comment)) {
			alist.add(new BasicNameValuePair("comment[comment]", comment));
		}
		return alist;
	}

	/**
	 * The template is filled with the service type rather than an order id.
	 */
	public void getCancelReason(int serviceType) {
		get(String.format(getApiEndPointUrl(urlProperties.get("urlEPCancelReason")
				.toString()), serviceType), ACTION_CANCEL);
	}

	/**
	 * Passes false, so no loading dialog is shown; every other request in this class shows one.
	 */
	public void getPartnerLocation(int orderId) {
		get(String.format(getApiEndPointUrl(urlProperties.get("urlEPPartnerLocation")
				.toString()), orderId), ACTION_PARTNER_LOCATION, false);
	}

	@Override
	protected void taskCompletedAction(int statusCode, String jsonString,
			String actionTag, Date responseTime) {
		// Create order and review succeed only on HTTP 201, while bill, status change, cancel
		// reasons and partner location succeed only on 200. Any other code goes to onFailed with
		// the raw body. A tag matching no branch is ignored without calling the listener.
		if (ACTION_CREATE_ORDER.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_CREATED) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		} else if (ACTION_REVIEW.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_CREATED) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		} else if (ACTION_BILL.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		} else if (ACTION_CHANGE_ORDER_STATUS.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		} else if (ACTION_CANCEL.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		} else if (ACTION_PARTNER_LOCATION.equals(actionTag)) {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				orderServiceCallBackListener.onSuccess(jsonString, responseTime);
			} else {
				orderServiceCallBackListener.onFailed(statusCode, jsonString);
			}
		}
	}

	/**
	 * Callers receive the raw JSON body; onSuccess also gets the response time passed in from the
	 * completed task.
	 */
	public interface OrderServiceCallBackListener {
		public void onSuccess(String jsonString, Date responseTime);

		public void onFailed(int statusCode, String defaultErrorJson);
	}
}
