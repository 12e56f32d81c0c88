package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's signed purchase data:
 * {"nonce": n, "orders": [{"notificationId", "orderId", "packageName", "productId",
 * "purchaseTime", "purchaseState", "developerPayload", "purchaseToken"}]}.
 * The signature is not checked here; the bank server checks the receipt it is sent. The SDK's
 * process-wide billing state is an instance of this class.
 */
public class SignedPurchaseParser extends BillingService {

	/**
	 * The fields of one order.
	 */
	public static final class PurchaseDetails {
		public Consts.PurchaseState purchaseState;

		public String notificationId;

		public String orderId;

		public String productId;

		public long purchaseTime;

		public String developerPayload;

		public String purchaseToken;
	}

	/**
	 * One order with the coin pack decoded from its developer payload (null if the payload holds
	 * none).
	 */
	public static final class SignedPurchase {
		private final PurchaseDetails details;

		private final BankCreditItem purchaseInfo;

		SignedPurchase(PurchaseDetails details, BankCreditItem purchaseInfo) {
			this.details = details;
			this.purchaseInfo = purchaseInfo;
		}

		public String getProductId() {
			return details.productId;
		}

		public PurchaseDetails getDetails() {
			return details;
		}

		public BankCreditItem getPurchaseInfo() {
			return purchaseInfo;
		}
	}

	public interface PurchaseDetailsCallback {
		void onPurchaseParsed(PurchaseDetails purchaseDetails, String productId, BankCreditItem creditItem);
	}

	/**
	 * Parses every order of the signed data. Throws JSONException if the data is not a JSON object
	 * or an order lacks its product id or state.
	 */
	public static List<SignedPurchase> parse(String signedData) throws JSONException {
		final JSONObject json = new JSONObject(signedData);
		final JSONArray orders = json.optJSONArray("orders");
		final List<SignedPurchase> purchases = new ArrayList<SignedPurchase>();
		if (orders == null) {
			return purchases;
		}
		final PayloadTranscoder transcoder = new PayloadTranscoder();
		for (int i = 0; i < orders.length(); i++) {
			final JSONObject order = orders.getJSONObject(i);
			final PurchaseDetails details = new PurchaseDetails();
			details.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
			details.productId = order.getString("productId");
			details.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
			details.orderId = order.optString("orderId", "");
			details.purchaseTime = order.optLong("purchaseTime", 0L);
			details.developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
			details.purchaseToken = order.has("purchaseToken") ? order.getString("purchaseToken") : null;
			final BankCreditItem item = (BankCreditItem) transcoder.decodePayload(details.developerPayload).second;
			purchases.add(new SignedPurchase(details, item));
		}
		return purchases;
	}

	/**
	 * The nonce of the signed data.
	 */
	public static long parseNonce(String signedData) throws JSONException {
		return new JSONObject(signedData).getLong("nonce");
	}

	/**
	 * Calls the callback for each order. Returns false, having called it for none, when the data
	 * cannot be parsed.
	 */
	public static boolean visitPurchases(String signedData, PurchaseDetailsCallback callback) {
		final List<SignedPurchase> purchases;
		try {
			purchases = parse(signedData);
		}
		catch (JSONException e) {
			Logger.info("SignedPurchaseParser", "visitPurchases: cannot parse " + signedData, e);
			return false;
		}
		for (SignedPurchase purchase : purchases) {
			callback.onPurchaseParsed(purchase.getDetails(), purchase.getProductId(), purchase.getPurchaseInfo());
		}
		return true;
	}
}
