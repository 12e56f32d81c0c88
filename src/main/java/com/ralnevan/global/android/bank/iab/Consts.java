package com.ralnevan.global.android.bank.iab;

/**
 * Constants of the store's in-app billing service (version 2): request and answer keys, the
 * broadcast actions and extras, the response codes and the purchase states.
 */
public final class Consts {

	/**
	 * Answer codes, in the order of their numeric values (RESULT_OK is 0).
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown value maps to RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			final ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Purchase states, in the order of their numeric values (PURCHASED is 0).
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown value maps to CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			final PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public static final int BILLING_API_VERSION = 1;

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	public static final String MARKET_PACKAGE = "com.android.vending";

	// Broadcasts sent by the store
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Extras of those broadcasts
	public static final String NOTIFICATION_ID = "notification_id";

	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

	public static final String INAPP_SIGNATURE = "inapp_signature";

	public static final String INAPP_REQUEST_ID = "request_id";

	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Request methods
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";

	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";

	public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";

	public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

	// Request keys
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";

	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";

	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";

	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";

	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// Answer keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	private Consts() {
	}
}
