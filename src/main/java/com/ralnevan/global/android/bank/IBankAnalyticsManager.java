/*
 * Declares the analytics reports the bank code makes, grouped by flow: Moba purchase and receipt
 * handling, Moba SDK transaction steps, bank dialogs, visit and payload state, and IAP billing
 * steps. Extending Serializable makes every implementation serializable. MobaIabAckValid, declared
 * inside the interface and so implicitly static, builds the event for a valid acknowledgement from
 * an order id and a formatted order time.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public interface IBankAnalyticsManager extends Serializable {

	void start();
	void stop();

	void reportMobaIabAckValid(String orderId, Date orderTime);

	void reportMobaIabAckInvalid(String orderId, Date orderTime);

	/**
	 * FailedTransactionManager.storeFailedTransaction calls this before its commit, so the count
	 * also includes writes whose commit then fails.
	 */
	void reportMobaReceivedTxn();

	void reportMobaForwardedTxn();

	void reportMobaNilReceipt(String message);

	void reportMobaCreditFailed(String message);

	void reportMobaForwardedTxn2();

	void reportMobaNilReceipt2(String message);

	void reportMobaIap2Failed(String failure);

	void reportMobaIap2Ok();

	void reportMobaRetryTxn2();

	void reportMobaNilReceipt3(String message);

	/**
	 * The create shard passes "Ralnevan", the item id, "Mobacoin" and the total price as a string,
	 * e.g. "150".
	 */
	void reportMobaIapIntentCncl(String orderId, String itemId, String token, String quantity);

	/**
	 * Receives the same four arguments as the cancel report; the confirm listener sends it just
	 * before authorization starts.
	 */
	void reportMobaIapIntentOk(String orderId, String itemId, String token, String quantity);

	void reportMobaForwardedTxnOk();

	void reportIapShowFail(String cause);

	void reportIapShow();

  void reportNgIabReceived(String orderId, Date orderTime);

  void reportNgNilReceipt(String message);

  void reportNgNilReceipt2(String message);


  /** MOBA SDK **/

  void reportCreateTransactionOk(String itemId, String prodId);

  void reportCreateTransactionCancel(String itemId, String prodId);

  void reportContinueTransactionCancel(String itemId, String prodId);

  void reportAuthorizeTransactionOk(String itemId, String prodId);

  void reportContinueTransactionOk(String itemId, String prodId);

  void reportAuthorizeTransactionFail(String itemId, String prodId, String reason);

  void reportContinueTransactionFail(String itemId, String prodId, String reason);

  void reportCloseTransactionOk(String prodId, String reason);
  
  void reportCreateTransactionFail(String itemId, String prodId, String reason);

  void reportCloseTransactionFail(String itemId, String prodId, String reason);

  void reportCancelTransactionOk(String itemId, String prodId);

  void reportCancelTransactionFail(String itemId, String prodId, String reason);

  void reportOpenTransactionOk(String itemId, String prodId);

  void reportOpenTransactionFail(String itemId, String prodId, String reason);
  

  /** MOBA BANK **/

  void reportIapIntentShowFail(String reason);

  void reportIapIntentShow();

  void reportCreateTransactionLocked(String itemId, BillingItem item, String prodId);

  void reportContinueTransactionLocked(String itemId);

  void reportBankBalanceButtonClick();

  void reportBankRalnevanHomeBankClick();

  /**
   * showNoMobaCoinDialog reports this on every call, including when the activity is finishing and
   * no dialog is shown.
   */
  void reportBankNeedMobaDlgShow();

  /**
   * Reported when the user picks get-coins in the out-of-coins dialog, before the bank dialog
   * opens.
   */
  void reportBankNeedMobaSentToBank();

  void startVisit();

  String getStorVisitId();

  boolean isReplay();

  void setPayloadJson(JSONObject payloadJson);

  void reportIapInterest(BankCreditItem item);

  /**
   * ralnevan_iap analytics
   */

  void reportIapClose();

  void reportIapFail(BankCreditItem creditItem);

  void reportIapIntentCncl(BankCreditItem creditItem);

  void reportIapIntentOk(BankCreditItem creditItem);

  void reportIapSuccess(BankCreditItem creditItem);

  /**
   * iap2 analytics
   */

  void reportIapConfReq(long duration);

  void reportIapNotify(String itemId);

  void reportIapPurchInfo(long start);

  void reportIapPurchState(String reason, String prodId, String itemId);

  void reportIapRespCode(long duration, int code);

  void reportIapRestoreTrans(long duration);

  void reportIapCheckBlg();

  void reportIapReqPurch(String prodId);

  void reportIapNotifyBlgSvc(String pgsErr);

  void reportIapPurchStateBlgSvc(String prodId);

  void reportIapRespCodeBlgSvc();

  void reportIapReqPurchAnd2PostFail(String reason);

  void reportIapCheckBlgRspHndlrFail(String reason);

  void reportIapCheckBlgRspHndlrOk();

  void reportIapPurchStateRspHndlrFail(String reason);

  void reportIapPurchStateRspHndlrOk(String prodId);

  void reportIapReqPurchAnd2PreFail(String reason);

  void reportIapReqPurchAnd2PreOk();

  void reportIapReqPurchRspHndlrFail(String reason);

  void reportIapReqPurchRspHndlrOk();

  void reportIapReqPurchGooglFail(String prodId);

  void reportIapRespCodeRspHndlrFail(String reason);

  void reportIapRespCodeRspHndlrOk();

  void reportIapReqPurchGooglOk(long start);

  void reportIapReqPurchAnd2PostOk();

/**
 * Event named "MOBAIABACKVALID" whose payload is a JSON object with "orderid" and "orderts"; if
 * building the JSON throws, the error is logged and payload is not assigned here.
 */
@PrivateAPI
class MobaIabAckValid extends AnalyticsEvent {
  /**
   * Uses 24-hour hours and Locale.US so the digits and separators do not vary with the device
   * locale; the one instance is shared by all events, hence the lock below.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  public MobaIabAckValid(String orderId, Date orderTime) {
    super("MOBAIABACKVALID");
    try {
      // A SimpleDateFormat is not thread-safe; events may be made on several threads.
      synchronized (dateFormat) {
        this.payload = new JSONObject().put("orderid", orderId).put("orderts", dateFormat.format(orderTime));
      }
    } catch (JSONException e) {
      Logger.error("MobaIabAckValid", "Error creating JSONObject");
      e.printStackTrace();
    }
  }
}
}
