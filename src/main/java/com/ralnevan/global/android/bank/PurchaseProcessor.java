/*
 * Sends signed in-app purchase data to the bank's credit service and reports each step to
 * per-product analytics. tryToProcess wraps the signed data and signature into a receipt, parses
 * the purchases and creates a credit transaction. On success or on an invalid payment, it acks the
 * purchases through the PurchaseAcker and clears the stored failed entry. processOrphanedReceipts
 * replays entries loaded from the FailedTransactionManager through tryToProcess with no callback,
 * which marks the run as a retry and selects the retry variant of each analytics event.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser.PurchaseDetails;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser.PurchaseDetailsCallback;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser.SignedPurchase;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Holder;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.bank.credit.CreditTransactionClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProcessor implements Serializable {

	private static final long serialVersionUID = 1L;

	final FailedTransactionManager orphanedDataManager;

	final IBankAnalyticsManager analytics;

	final PurchaseAcker acker;

	public interface PurchaseAcker {
		void ackPurchases(String signedData, boolean retry, boolean success);
	}

	public PurchaseProcessor(
			FailedTransactionManager orphanedDataManager,
			IBankAnalyticsManager analytics,
			PurchaseAcker acker) {
		this.orphanedDataManager = orphanedDataManager;
		this.analytics = analytics;
		this.acker = acker;
	}

	protected void tryToProcess(final String signedData, final String signature,
			final CreditPurchaseCoordinator.PurchaseCallback onComplete) {
		try {
			// A null callback marks a replay from processOrphanedReceipts. This flag picks every
			// retry-versus-first-attempt analytics event and is passed to the acker.
			final boolean retry = onComplete == null;
			// The receipt is a JSON object with data and signature keys, serialized as the string
			// sent to the credit service.
			final JSONObject receiptObject = new JSONObject();
			receiptObject.put("data", signedData);
			receiptObject.put("signature", signature);

			final String receipt = receiptObject.toString();

			Logger.info("PurchaseProcessor", new StringBuilder("tryToProcess - process ")
					.append(retry ? "(retry)" : "(first time)").append(receipt)
					.toString());

			final Holder<String> productHolder = new Holder<String>();
			// A TreeSet keeps each product ID once, in sorted order, for the error reports made
			// when no usable product is found.
			final Set<String> productIds = new TreeSet<String>();

			final List<SignedPurchase> purchases = SignedPurchaseParser.parse(signedData);
			for (SignedPurchase p : purchases) {
				productIds.add(p.getProductId());
				final PurchaseDetails purchaseDetails = p.getDetails();
				// A cancelled purchase is reported as an IAP failure but is not removed from the
				// list, so it still counts in the later per-purchase reports.
				if (purchaseDetails.purchaseState == Consts.PurchaseState.CANCELED) {
					// Account cancelled purchases
					analytics.reportIapFail(p.getPurchaseInfo());
				}
				// Only purchases with a purchase token can supply the product ID. When several do,
				// the last one in the list wins, and a single credit transaction is created for
				// it.
				if (purchaseDetails.purchaseToken != null) {
					productHolder.value = p.getDetails().productId;
				}
			}

			final String productId = productHolder.value;
			// With no tokened purchase there is nothing to credit, so the stored entry is cleared
			// and will not be replayed.
			if (productId == null) {
				Logger.info("PurchaseProcessor", "productId is missing in the signed data");
				// Report errors for all product ids
				reportNilReceipts(productIds, retry);
				orphanedDataManager.clearFailedTransaction(signedData);
			}
			else {
				reportForwardedTransactions(purchases, retry);

				Logger.debug("PurchaseProcessor", "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + productId + "' - RECEIPT: '" + receipt + "'");
				CreditTransactionClient.createTransaction("", productId, receipt, analytics,
						new CreditTransactionClient.CreateTransactionCallback() {
					@Override
					public void onSuccess(final String txnId) {
						Logger.info("PurchaseProcessor", "tryToProcess - data stored - acking");
						// The ack is sent with success set to true before the callback is told and
						// before the balance refresh.
						acker.ackPurchases(signedData, retry, true);
						Logger.info("PurchaseProcessor", "credit createTransaction successfully processed, txnId: " + txnId);
						if (onComplete != null) {
							onComplete.onSuccess();
						}

						// update the balance
						Balance.refresh(analytics);

						// clear an failed attempts due to network problems
						orphanedDataManager.clearFailedTransaction(signedData);

						// Success events go out once per parsed purchase: a replay reports
						// reportMobaIap2Ok and a first attempt reports reportMobaForwardedTxnOk.
						for (SignedPurchase p : purchases) {
							IBankAnalyticsManager analytics2 = analyticsForPurchase(p, retry);
							if (retry) {
								analytics2.reportMobaIap2Ok();
							}
							else {
								analytics2.reportMobaForwardedTxnOk();
							}
						}
					}

					@Override
					public void onError(final Error error) {
						reportCreditResult(error.getMessage(), "error");
					}

					@Override
					public void onFailure(JSONObject error) {
						// If the failure object has no error_msg, the JSONException is only
						// logged, and no analytics, ack or onCreditFail follow for this attempt.
						String message;
						try {
							message = error.getString("error_msg");
							reportCreditResult(message, "failure");
						}
						catch (JSONException e) {
							Logger.error("PurchaseProcessor", "JSONError: " + e);
						}
					}

					private void reportCreditResult(String message, String errorType) {
						Logger.error("PurchaseProcessor", "credit createTransaction resulted in " + errorType + " : " + message + " - data: " + signedData);
						// The invalid_payment code is matched ignoring case and handled as final:
						// the purchases are acked as failed, the stored entry is cleared and
						// onComplete is not called. Any other message reports failures and calls
						// onCreditFail but leaves the stored entry uncleared.
						if (message.equalsIgnoreCase("bank.errors.invalid_payment")) {
							Logger.error("PurchaseProcessor", "credit createTransaction failed with invalid_payment error : " + message);
							reportInvalidPayment(signedData, message);
						}
						else {
							Logger.error("PurchaseProcessor", "credit createTransaction resulted in error : " + message);
							String errorMessage = message;

							String signedDataString = signedData;

							for (SignedPurchase p : purchases) {
								// Report errors for all purchases
								IBankAnalyticsManager analytics2 = analyticsForPurchase(p, retry);
								if (retry) {
									analytics2.reportMobaIap2Failed(errorMessage);
								}
								else {
									analytics2.reportMobaCreditFailed(errorMessage);
								}
							}

							if (onComplete != null) {
								onComplete.onCreditFail();
							}
						}
					}

					private void reportInvalidPayment(String signedData, String message) {
						Logger.error("PurchaseProcessor", "credit createTransaction resulted in invalid_payment error : " + message + " - data: " + signedData);
						acker.ackPurchases(signedData, retry, false);

						// Per-purchase invalid reports are skipped for null or empty signed data.
						// Each report carries the order ID and the purchase time turned into a
						// Date, which reads purchaseTime as milliseconds since the epoch.
						if (signedData != null && signedData.length() != 0) {
							for (SignedPurchase p : purchases) {
								IBankAnalyticsManager analytics2 = analyticsForPurchase(p, retry);
								analytics2.reportMobaIabAckInvalid(p.getDetails().orderId, new Date(p.getDetails().purchaseTime));
							}
						}
						// clear an failed attempts due to network problems
						orphanedDataManager.clearFailedTransaction(signedData);
					}
				});
			}
		}
		catch (final JSONException e) {
			// A JSONException raised in this body before the transaction request is only logged;
			// in that case nothing is acked, reported or cleared.
			Logger.info("PurchaseProcessor", "process credit exception", e);
		}
	}

	private static void reportForwardedTransactions(List<SignedPurchase> purchases, boolean retry) {
		for (SignedPurchase p : purchases) {
			IBankAnalyticsManager analytics = analyticsForPurchase(p, retry);
			// Report successful item forwards for all items
			if (retry) {
				analytics.reportMobaForwardedTxn2();
			}
			else {
				analytics.reportMobaForwardedTxn();
			}
		}
	}

	/**
	 * Adds an empty product ID to an empty set so that one nil-receipt event is still sent. This
	 * changes the caller's set.
	 */
	private static void reportNilReceipts(Set<String> productIds, boolean retry) {
		// Make sure we add errors for something if we know no product ID at
		// all
		if (productIds.size() == 0) {
			productIds.add("");
		}
		for (String productId : productIds) {
			// Report errors for all product ids
			IBankAnalyticsManager analytics = analyticsForProduct(productId, retry);
			if (retry) {
				analytics.reportMobaNilReceipt3("productId is missing in the signed data");
			}
			else {
				analytics.reportMobaNilReceipt2("productId is missing in the signed data");
			}
		}
	}

	private static IBankAnalyticsManager analyticsForPurchase(SignedPurchase p, boolean retry) {
		return analyticsForProduct(p.getProductId(), retry);
	}

	/**
	 * Events go through the shared BankAnalytics instance scoped to the product and retry flag,
	 * not through the analytics field given to the constructor.
	 */
	private static IBankAnalyticsManager analyticsForProduct(String productId, boolean retry) {
		BankAnalytics baseBankAnalytics = BankAnalytics.getInstance();
		return baseBankAnalytics.forProduct(productId, retry);
	}

	/***
	 * Process orphaned purchase receipts
	 */
	public void processOrphanedReceipts() {
		Logger.info("PurchaseProcessor", "retry credit check");
		final ArrayList<FailedTransactionManager.StoredEntry> signedOrphanedData = orphanedDataManager.loadFailedTransactionList();
		Logger.info("PurchaseProcessor", "retry credit check - num items:" + signedOrphanedData.size());

		for (FailedTransactionManager.StoredEntry entry : signedOrphanedData) {
			// Each parsed purchase adds one retry event for its product. If the data cannot be
			// visited, a single event goes to the constructor's analytics instead, and the entry
			// is still retried.
			boolean success = SignedPurchaseParser.visitPurchases(entry.signedData, new PurchaseDetailsCallback() {
				@Override
				public void onPurchaseParsed(PurchaseDetails purchaseDetails, String productId,
						BankCreditItem creditItem) {
					BankAnalytics analytics = BankAnalytics.getInstance();
					IBankAnalyticsManager analyticsForCurrentProduct = analytics.forProduct(productId, true);
					analyticsForCurrentProduct.reportMobaRetryTxn2();
				}
			});
			if (!success) {
				analytics.reportMobaRetryTxn2();
			}
			// Retry sending the data
			tryToProcess(entry.signedData, entry.signature, null);
		}
	}

}
