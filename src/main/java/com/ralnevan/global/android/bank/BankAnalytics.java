/*
 * Builds and sends the bank's analytics events. A lazily created singleton hands out Manager
 * objects, and each Manager keeps its own state: product id, replay flag, store visit id, extra
 * payload and a start time. Every report method except reportMobaIabAckValid goes through send,
 * which merges the extra payload, the common fields and the call's key/value pairs into one JSON
 * object. It wraps that object in a BankEvent and passes it to report, which hands it to the SDK's
 * event reporter. Call startVisit or setPayloadJson before the reports that should carry them, and
 * call start before stop for the timed close event.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands out the bank's analytics managers. Each manager reports its events through the SDK's
 * event reporter; every event is named after its report method (reportMobaReceivedTxn sends
 * "MOBARECEIVEDTXN") and its payload carries the store visit id, the product id, the replay flag
 * and any payload set with setPayloadJson.
 */
public class BankAnalytics implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "BankAnalytics";

	/**
	 * Created on the first getInstance call; the synchronized getter ensures concurrent first
	 * calls share one instance.
	 */
	private static BankAnalytics instance;

	public static synchronized BankAnalytics getInstance() {
		if (instance == null) {
			instance = new BankAnalytics();
		}
		return instance;
	}

	/**
	 * A manager whose events name the product; retry marks the retry of an orphaned receipt.
	 */
	public IBankAnalyticsManager forProduct(String productId, boolean retry) {
		// No visit is started here, so this manager's events carry the initial visit id until
		// startVisit is called on it.
		return new Manager(productId, retry);
	}

	/**
	 * A manager for a bank visit. startVisit starts a new store visit, whose id travels in the
	 * purchase payload; replay marks the retry of orphaned receipts.
	 */
	public IBankAnalyticsManager create(boolean startVisit, boolean replay) {
		// A null product id means send leaves "prodid" out of every payload of this manager.
		final Manager manager = new Manager(null, replay);
		if (startVisit) {
			manager.startVisit();
		}
		return manager;
	}

	/**
	 * An analytics event with a payload.
	 */
	static final class BankEvent extends AnalyticsEvent {
		BankEvent(String eventId, JSONObject payload) {
			super(eventId);
			// Stores the JSON in the payload field inherited from AnalyticsEvent; that object is
			// what the reporter receives.
			this.payload = payload;
		}
	}

	/**
	 * Holds mutable per-visit state with no synchronization, so one manager should be driven from
	 * one thread at a time.
	 */
	static final class Manager implements IBankAnalyticsManager {
		private static final long serialVersionUID = 1L;

		private final String productId;

		private final boolean replay;

		private String storVisitId = "";

		// JSONObject is not Serializable, so the extra payload is kept as text.
		private String payloadJson = null;

		/**
		 * Zero means no timed session is open; start sets it and stop resets it.
		 */
		private long startTime = 0;

		Manager(String productId, boolean replay) {
			this.productId = productId;
			this.replay = replay;
		}

		/**
		 * A new SimpleDateFormat per call, since that class keeps parse state and is not
		 * thread-safe to share. Locale.US keeps the digits ASCII, and the default time zone
		 * applies. A null date yields an empty string rather than failing.
		 */
		private static String formatDate(Date date) {
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			return date == null ? "" : format.format(date);
		}

		/**
		 * Reports the event with the common fields and the given key/value pairs.
		 */
		private void send(String eventId, Object... keyValues) {
			// Keys are written in three layers, and later layers overwrite earlier ones. If the
			// extra payload holds "storvisitid":"x" and "a":1, the result keeps "a":1 but the
			// visit id replaces "x", and a key/value pair named "a" would replace it again.
			final JSONObject payload = new JSONObject();
			try {
				if (payloadJson != null) {
					// The stored text is parsed again on each send, so every event gets its own
					// copy of the extra fields.
					final JSONObject extra = new JSONObject(payloadJson);
					final Iterator<?> keys = extra.keys();
					while (keys.hasNext()) {
						final String key = (String) keys.next();
						payload.put(key, extra.get(key));
					}
				}
				payload.put("storvisitid", storVisitId);
				if (productId != null) {
					payload.put("prodid", productId);
				}
				payload.put("replay", replay);
				// Pairs are read two at a time. With an odd count such as ("msg") alone, the loop
				// test 0 + 1 < 1 fails, so a trailing key without a value is dropped.
				for (int i = 0; i + 1 < keyValues.length; i += 2) {
					// Null values become JSONObject.NULL, because org.json's put with a null value
					// removes the key instead of writing it.
					payload.put(String.valueOf(keyValues[i]), keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
				}
			}
			catch (JSONException e) {
				// The event is still reported below, holding whatever keys were added before the
				// failure.
				Logger.error(TAG, "Error creating the payload of " + eventId, e);
			}
			report(new BankEvent(eventId, payload));
		}

		private static void report(AnalyticsEvent event) {
			final IEventReporter reporter = Ralnevan.__private.getEventReporter();
			// Events made before the SDK has an event reporter are logged and lost, not queued.
			if (reporter == null) {
				Logger.error(TAG, "No event reporter, dropping " + event.getEventId());
				return;
			}
			try {
				reporter.report(event);
			}
			catch (IEventReporter.EventReportException e) {
				// A failed report is only logged, so analytics never breaks the purchase flow that
				// calls it.
				Logger.info(TAG, "Could not report " + event.getEventId(), e);
			}
		}

		@Override
		public void start() {
			startTime = System.currentTimeMillis();
		}

		@Override
		public void stop() {
			// Sends only when start ran first, and the reset makes a second stop send nothing.
			// Example: start at 1000 ms and stop at 4500 ms gives "duration" 3500.
			if (startTime != 0) {
				send("IAPCLOSE", "duration", System.currentTimeMillis() - startTime);
				startTime = 0;
			}
		}

		@Override
		public void reportMobaIabAckValid(String orderId, Date orderTime) {
			// Bypasses send, so the payload is whatever MobaIabAckValid builds, not the merged
			// common fields.
			report(new MobaIabAckValid(orderId, orderTime));
		}

		@Override
		public void reportMobaIabAckInvalid(String orderId, Date orderTime) {
			send("MOBAIABACKINVALID", "orderid", orderId, "orderts", formatDate(orderTime));
		}

		@Override
		public void reportMobaReceivedTxn() {
			send("MOBARECEIVEDTXN");
		}

		@Override
		public void reportMobaForwardedTxn() {
			send("MOBAFORWARDEDTXN");
		}

		@Override
		public void reportMobaNilReceipt(String message) {
			send("MOBANILRECEIPT", "msg", message);
		}

		@Override
		public void reportMobaCreditFailed(String message) {
			send("MOBACREDITFAILED", "msg", message);
		}

		@Override
		public void reportMobaForwardedTxn2() {
			send("MOBAFORWARDEDTXN2");
		}

		@Override
		public void reportMobaNilReceipt2(String message) {
			send("MOBANILRECEIPT2", "msg", message);
		}

		@Override
		public void reportMobaIap2Failed(String failure) {
			send("MOBAIAP2FAILED", "msg", failure);
		}

		@Override
		public void reportMobaIap2Ok() {
			send("MOBAIAP2OK");
		}

		@Override
		public void reportMobaRetryTxn2() {
			send("MOBARETRYTXN2");
		}

		@Override
		public void reportMobaNilReceipt3(String message) {
			send("MOBANILRECEIPT3", "msg", message);
		}

		@Override
		public void reportMobaIapIntentCncl(String orderId, String itemId, String token, String quantity) {
			send("MOBAIAPINTENTCNCL", "orderid", orderId, "itemid", itemId, "token", token, "quantity", quantity);
		}

		@Override
		public void reportMobaIapIntentOk(String orderId, String itemId, String token, String quantity) {
			send("MOBAIAPINTENTOK", "orderid", orderId, "itemid", itemId, "token", token, "quantity", quantity);
		}

		@Override
		public void reportMobaForwardedTxnOk() {
			send("MOBAFORWARDEDTXNOK");
		}

		@Override
		public void reportIapShowFail(String cause) {
			send("IAPSHOWFAIL", "reason", cause);
		}

		@Override
		public void reportIapShow() {
			send("IAPSHOW");
		}

		@Override
		public void reportNgIabReceived(String orderId, Date orderTime) {
			send("NGIABRECEIVED", "orderid", orderId, "orderts", formatDate(orderTime));
		}

		@Override
		public void reportNgNilReceipt(String message) {
			send("NGNILRECEIPT", "msg", message);
		}

		@Override
		public void reportNgNilReceipt2(String message) {
			send("NGNILRECEIPT2", "msg", message);
		}

		@Override
		public void reportCreateTransactionOk(String itemId, String prodId) {
			send("CREATETRANSACTIONOK", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportCreateTransactionCancel(String itemId, String prodId) {
			send("CREATETRANSACTIONCANCEL", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportContinueTransactionCancel(String itemId, String prodId) {
			send("CONTINUETRANSACTIONCANCEL", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportAuthorizeTransactionOk(String itemId, String prodId) {
			send("AUTHORIZETRANSACTIONOK", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportContinueTransactionOk(String itemId, String prodId) {
			send("CONTINUETRANSACTIONOK", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportAuthorizeTransactionFail(String itemId, String prodId, String reason) {
			send("AUTHORIZETRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportContinueTransactionFail(String itemId, String prodId, String reason) {
			send("CONTINUETRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportCloseTransactionOk(String prodId, String reason) {
			send("CLOSETRANSACTIONOK", "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportCreateTransactionFail(String itemId, String prodId, String reason) {
			send("CREATETRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportCloseTransactionFail(String itemId, String prodId, String reason) {
			send("CLOSETRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportCancelTransactionOk(String itemId, String prodId) {
			send("CANCELTRANSACTIONOK", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportCancelTransactionFail(String itemId, String prodId, String reason) {
			send("CANCELTRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportOpenTransactionOk(String itemId, String prodId) {
			send("OPENTRANSACTIONOK", "itemid", itemId, "txnprodid", prodId);
		}

		@Override
		public void reportOpenTransactionFail(String itemId, String prodId, String reason) {
			send("OPENTRANSACTIONFAIL", "itemid", itemId, "txnprodid", prodId, "reason", reason);
		}

		@Override
		public void reportIapIntentShowFail(String reason) {
			send("IAPINTENTSHOWFAIL", "reason", reason);
		}

		@Override
		public void reportIapIntentShow() {
			send("IAPINTENTSHOW");
		}

		@Override
		public void reportCreateTransactionLocked(String itemId, BillingItem item, String prodId) {
			// A null item reports quantity 0 and price 0, and an item without an inner item
			// reports price 0, so the event is still sent.
			send("CREATETRANSACTIONLOCKED", "itemid", itemId, "txnprodid", prodId,
					"quantity", item == null ? 0 : item.getQuantity(),
					"price", (item == null || item.getItem() == null) ? 0 : item.getItem().getPrice());
		}

		@Override
		public void reportContinueTransactionLocked(String itemId) {
			send("CONTINUETRANSACTIONLOCKED", "itemid", itemId);
		}

		@Override
		public void reportBankBalanceButtonClick() {
			send("BANKBALANCEBUTTONCLICK");
		}

		@Override
		public void reportBankRalnevanHomeBankClick() {
			send("BANKRALNEVANHOMEBANKCLICK");
		}

		@Override
		public void reportBankNeedMobaDlgShow() {
			send("BANKNEEDMOBADLGSHOW");
		}

		@Override
		public void reportBankNeedMobaSentToBank() {
			send("BANKNEEDMOBASENTTOBANK");
		}

		@Override
		public void startVisit() {
			// Replaces any earlier visit id; events sent afterwards carry the new random UUID, and
			// earlier ones keep the old.
			storVisitId = UUID.randomUUID().toString();
		}

		@Override
		public String getStorVisitId() {
			return storVisitId;
		}

		@Override
		public boolean isReplay() {
			return replay;
		}

		@Override
		public void setPayloadJson(JSONObject payloadJson) {
			// Stored as text at call time, so later changes to the caller's JSONObject do not
			// reach the events. Null clears the extra fields.
			this.payloadJson = (payloadJson == null) ? null : payloadJson.toString();
		}

		/**
		 * Null becomes JSON null. If toJSON fails, the item's sku is sent instead, so the event
		 * still names the item.
		 */
		private static Object itemJson(BankCreditItem item) {
			if (item == null) {
				return JSONObject.NULL;
			}
			try {
				return item.toJSON(false, Integer.MAX_VALUE);
			}
			catch (JSONException e) {
				return item.getSku();
			}
		}

		@Override
		public void reportIapInterest(BankCreditItem item) {
			send("IAPINTEREST", "item", itemJson(item));
		}

		@Override
		public void reportIapClose() {
			// Sends the same event id as stop but without a duration, and leaves startTime alone,
			// so a later stop can still report one.
			send("IAPCLOSE");
		}

		@Override
		public void reportIapFail(BankCreditItem creditItem) {
			send("IAPFAIL", "item", itemJson(creditItem));
		}

		@Override
		public void reportIapIntentCncl(BankCreditItem creditItem) {
			send("IAPINTENTCNCL", "item", itemJson(creditItem));
		}

		@Override
		public void reportIapIntentOk(BankCreditItem creditItem) {
			send("IAPINTENTOK", "item", itemJson(creditItem));
		}

		@Override
		public void reportIapSuccess(BankCreditItem creditItem) {
			send("IAPSUCCESS", "item", itemJson(creditItem));
		}

		@Override
		public void reportIapConfReq(long duration) {
			// Takes an already measured duration, whereas reportIapPurchInfo and
			// reportIapReqPurchGooglOk take a start timestamp and measure up to the call.
			send("IAPCONFREQ", "duration", duration);
		}

		@Override
		public void reportIapNotify(String itemId) {
			send("IAPNOTIFY", "itemid", itemId);
		}

		@Override
		public void reportIapPurchInfo(long start) {
			// start must be a System.currentTimeMillis value. Example: start 2000 and a call at
			// 2750 send "duration" 750.
			send("IAPPURCHINFO", "duration", System.currentTimeMillis() - start);
		}

		@Override
		public void reportIapPurchState(String reason, String prodId, String itemId) {
			send("IAPPURCHSTATE", "reason", reason, "txnprodid", prodId, "itemid", itemId);
		}

		@Override
		public void reportIapRespCode(long duration, int code) {
			send("IAPRESPCODE", "duration", duration, "code", code);
		}

		@Override
		public void reportIapRestoreTrans(long duration) {
			send("IAPRESTORETRANS", "duration", duration);
		}

		@Override
		public void reportIapCheckBlg() {
			send("IAPCHECKBLG");
		}

		@Override
		public void reportIapReqPurch(String prodId) {
			send("IAPREQPURCH", "txnprodid", prodId);
		}

		@Override
		public void reportIapNotifyBlgSvc(String pgsErr) {
			send("IAPNOTIFYBLGSVC", "reason", pgsErr);
		}

		@Override
		public void reportIapPurchStateBlgSvc(String prodId) {
			send("IAPPURCHSTATEBLGSVC", "txnprodid", prodId);
		}

		@Override
		public void reportIapRespCodeBlgSvc() {
			send("IAPRESPCODEBLGSVC");
		}

		@Override
		public void reportIapReqPurchAnd2PostFail(String reason) {
			send("IAPREQPURCHAND2POSTFAIL", "reason", reason);
		}

		@Override
		public void reportIapCheckBlgRspHndlrFail(String reason) {
			send("IAPCHECKBLGRSPHNDLRFAIL", "reason", reason);
		}

		@Override
		public void reportIapCheckBlgRspHndlrOk() {
			send("IAPCHECKBLGRSPHNDLROK");
		}

		@Override
		public void reportIapPurchStateRspHndlrFail(String reason) {
			send("IAPPURCHSTATERSPHNDLRFAIL", "reason", reason);
		}

		@Override
		public void reportIapPurchStateRspHndlrOk(String prodId) {
			send("IAPPURCHSTATERSPHNDLROK", "txnprodid", prodId);
		}

		@Override
		public void reportIapReqPurchAnd2PreFail(String reason) {
			send("IAPREQPURCHAND2PREFAIL", "reason", reason);
		}

		@Override
		public void reportIapReqPurchAnd2PreOk() {
			send("IAPREQPURCHAND2PREOK");
		}

		@Override
		public void reportIapReqPurchRspHndlrFail(String reason) {
			send("IAPREQPURCHRSPHNDLRFAIL", "reason", reason);
		}

		@Override
		public void reportIapReqPurchRspHndlrOk() {
			send("IAPREQPURCHRSPHNDLROK");
		}

		@Override
		public void reportIapReqPurchGooglFail(String prodId) {
			send("IAPREQPURCHGOOGLFAIL", "txnprodid", prodId);
		}

		@Override
		public void reportIapRespCodeRspHndlrFail(String reason) {
			send("IAPRESPCODERSPHNDLRFAIL", "reason", reason);
		}

		@Override
		public void reportIapRespCodeRspHndlrOk() {
			send("IAPRESPCODERSPHNDLROK");
		}

		@Override
		public void reportIapReqPurchGooglOk(long start) {
			// Measures like reportIapPurchInfo, from the caller's timestamp to this call, in
			// milliseconds.
			send("IAPREQPURCHGOOGLOK", "duration", System.currentTimeMillis() - start);
		}

		@Override
		public void reportIapReqPurchAnd2PostOk() {
			send("IAPREQPURCHAND2POSTOK");
		}
	}
}
