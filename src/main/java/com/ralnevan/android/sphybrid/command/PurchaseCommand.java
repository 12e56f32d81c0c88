/*
 * Runs an in-app purchase as a chain of asynchronous callbacks. execute prepares the shared HTTP
 * client and a progress dialog, and createTransaction then asks the game server for a transaction
 * id. continueTransaction has the Debit library confirm it with the user, and closeTransaction
 * reports it back to the game server. Each step starts the next only from its success callback, so
 * all later steps share the activity, client and dialog fields set in execute. Every failure after
 * a transaction id exists cancels that transaction, and every outcome dismisses the progress
 * dialog.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.d2.common.PersistentCookieStore;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for 3 steps: 
 * 1) Create the transaction by sending request to create the transaction
 * 2) Continuation transaction with the server and the ralnevan
 * 3) Close the transaction by notifying the server the status of the transaction 
 *
 * Subclasses must implement the following 3 methods: 
 *  - String getName()
 *  - String getCreateTransactionURL()
 *  - String getCloseTransactionURL()
 * and may override
 *  - void notifySuccess(JSONObject json, String transactionID, Map<String, String> params)
 *
 */
public abstract class PurchaseCommand implements Command {
	
	private static String TAG = "PurchaseCommand";

	
	public static int ERROR_CODE_PURCHASING_CANCELED = 400;
	/**
	 * Used as the code for network failures, unparsable responses and Debit errors, where the
	 * server supplies no code of its own.
	 */
	public static int ERROR_CODE_PURCHASING_FAILED = 500;

	protected WebGameFrameworkActivity activity;
	/**
	 * Created on the first execute and reused after that. It is not cancelable, so only the
	 * callbacks below dismiss it.
	 */
	protected ProgressDialog mDialog;
	/**
	 * There is one client per command instance. execute resets its cookie store and user agent on
	 * every run, so requests send the WebView's user agent string.
	 */
	protected AsyncHttpClient client = new AsyncHttpClient();


	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(final WebGameFrameworkActivity activity, final Map<String, String> params) { 
		this.activity = activity;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
		client.setCookieStore(myCookieStore);
		client.setUserAgent(activity.getGameViewController().getWebView().getSettings().getUserAgentString());

		if (mDialog == null) {
    		mDialog = new ProgressDialog(activity);
    		mDialog.setCancelable(false);
    	}
		mDialog.setMessage("Page loading. Please wait...");
		mDialog.show();

		// This only starts the request; the dialog stays up until a later callback dismisses it.
		this.createTransaction(params);
	}


	/**
	 * Step 1)
	 * Starts the Transaction by communicating with the server.
	 * @param inputParams parameters of the command, e.g. "item_id" and "qty"
	 */
	public void createTransaction(Map<String, String> inputParams) {
		Log.v(TAG, "begin createTransaction");
		RequestParams params = new RequestParams();
		// move the params over to "params" variable
		params.put("item_id", inputParams.get("item_id"));
		params.put("qty", inputParams.get("qty"));
		// Hook for subclasses to add query parameters; the base version adds nothing.
		addCreateTransactionParam(params, inputParams);

		Log.v(TAG, "Url: " + getCreateTransactionURL());
		Log.v(TAG, "params: " + params.toString()); 

		// The GET is asynchronous: createTransaction returns at once, and the rest of the flow
		// runs in this handler.
		client.get(getCreateTransactionURL(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String responseString) {
				try {
				    JSONObject json = new JSONObject(responseString);
					// optBoolean gives false for a missing success field, so that counts as a
					// failure. optInt gives 0 for a missing errorCode.
					boolean success = json.optBoolean("success");
					int err = json.optInt("errorCode");
					String errMsg = json.optString("errorMessage");
					
					if (success == false) {
						// 120 shows the insufficient coin alert and 22001 shows the session error
						// dialog. Any other code goes to notifyError: code 7 with message "x"
						// shows "7: x". Nothing is canceled here because no transaction id exists
						// yet.
						if(err == 120) {
							showInsufficientCoinAlertDialog();
						}
						else if(err == 22001) {
							mDialog.dismiss();
							GameUtil.showSessionErrDialog(activity, errMsg);
						}
						else {
							Log.e(TAG, "error: " + err + ":" + errMsg);
							notifyError(new WGFError(err, errMsg));
						}
						return;
					}
					
					// optString returns an empty string rather than null when the id is absent.
					String transactionID = json.optString("transactionId");
					Log.i(TAG, success + ":" + transactionID);

					continueTransaction(transactionID, inputParams);

				} catch (JSONException e) {
					// Calls this handler's own onFailure, so a parse error is reported with code
					// 500 like a network failure.
					onFailure(e, "");
					Log.e(TAG, responseString);		 
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.e(TAG, e.toString());
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()));
								
			}
		}); 
	}

	protected void addCreateTransactionParam(RequestParams params, Map<String, String> inputParams) {
	}

	/**
	 * Step 2)
	 * Asks the user to confirm the purchase through Ralnevan, then continues the process. 
	 * @param transactionID
	 * @param params
	 */
	public void continueTransaction(final String transactionID, final Map<String, String> params) {
		// Debit shows its own confirmation. Its callbacks either go on to step 3 or cancel the
		// transaction and end the flow with an error or cancel dialog.
		Debit.continueTransaction(activity, transactionID, new Debit.OnProcessTransactionWithDialogComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				Log.v(TAG, "continueTransaction Success:" + transaction.getId());
				// Step 3 gets the id from the returned Transaction, not the transactionID
				// argument.
				closeTransaction(transaction.getId(), params);
			}

			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				Log.v(TAG, "continueTransaction Error:" + error.toString());
				cancelTransaction(transactionID);
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()));
			}

			@Override
			public void onCancel() {
				Log.v(TAG, "continueTransaction cancel");
				cancelTransaction(transactionID);
				notifyCancel();
			}

		});
	}


	/**
	 * Step 3)
	 * Finishes the Transaction 
	 * send "transactionid" to the server.
	 * @param transactionID
	 */
	public void closeTransaction(final String transactionID, final Map<String, String> params ) {
		Log.v(TAG, "begin closeTransaction");
		RequestParams par = new RequestParams();
		par.put("transactionId", transactionID);
		// The gacha subclass uses this hook to add a token to the close request.
		addCloseTransactionParams(par, params);
		
		Log.v(TAG, "Url: " + getCloseTransactionURL());
		Log.v(TAG, "Params: " + par.toString());
		client.get(getCloseTransactionURL(), par, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				// All handling of the response body, including failures reported inside the JSON,
				// happens in the overridable onCloseTransactionSuccess.
				onCloseTransactionSuccess(responseString, transactionID, params);
			}

			@Override
			public void onFailure(Throwable e, String error) {
				Log.e(TAG, e.toString());
				cancelTransaction(transactionID);
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()));
			}
		});
	}
	
	protected void addCloseTransactionParams(RequestParams par, Map<String, String> params) {
	}
	
	/**
	 * On success=false or unparsable text, the transaction is canceled before the user sees an
	 * alert; only a success response reaches notifySuccess.
	 */
	protected void onCloseTransactionSuccess(String responseString,
			final String transactionID,	final Map<String, String> params ) {
		try {
			JSONObject json = new JSONObject(responseString);
			boolean success = json.optBoolean("success");
			int errorCode = json.optInt("errorCode");
			String errorMessage = json.optString("errorMessage");
			if(success == false) {
				cancelTransaction(transactionID);
				// This is the same 120 case as in step 1, but here it comes after a cancel. Code
				// 22001 gets no special dialog in this step and goes to notifyError.
				if(errorCode == 120) {
					showInsufficientCoinAlertDialog();
				}
				else {
					Log.e(TAG, "error: " + errorCode + errorMessage);
					notifyError(new WGFError(errorCode, errorMessage));
				}

				return;
			}
			Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
			notifySuccess(json, transactionID, params);
		} catch (JSONException e) {
			Log.e(TAG, responseString);
			cancelTransaction(transactionID);
			notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()));
		}
	}

	/**
	 * Dismisses the progress dialog itself because this path bypasses the notify methods. Only the
	 * positive button acts, by opening the bank dialog.
	 */
	private void showInsufficientCoinAlertDialog() {
		mDialog.dismiss();
		
		String string = "Sorry, you don't have enough MobaCoins.";
		new AlertDialog.Builder(activity).setMessage(string).setCancelable(false)
		.setPositiveButton("Get MobaCoin", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Service.openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
					
					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						
					}
					
					@Override
					public void onDismiss() {
						
					}
				});
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {} 
		}).show();
	}

	/**
	 * The base version only dismisses the progress dialog. Both subclasses call super and then
	 * navigate, so an override that skips super leaves the dialog showing.
	 */
	public void notifySuccess(JSONObject json, String transactionID, final Map<String, String> params) {
		mDialog.dismiss();
	}

	public void notifyError(WGFError error) {
		mDialog.dismiss();
		
		// A code of 0, which optInt gives for a missing errorCode, is left out: code 500 with
		// description "timeout" shows "500: timeout", while code 0 shows just "timeout".
		String description = "";
		
		if (error.getCode() != 0) {
			description += error.getCode() + ": ";
		}
		
		description += error.getDescription();
		
		GameUtil.showErrorDialog(activity, description);
	}


	public void notifyCancel() {
		mDialog.dismiss();
		GameUtil.showCancelTransactionDialog(activity);
	}	


	/**
	 * Static, so it needs no purchase in progress. It fetches pending transaction ids from Debit
	 * and cancels each one; errors are only logged.
	 */
	public static void cancelAllPendingTransaction() {

		Log.d(TAG, "calling cancelAllPendingTransaction");
		Debit.getPendingTransactions(new Debit.OnGetTransactionIdsComplete() {
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				Log.e(TAG, error.toString());
			}

			@Override
			public void onSuccess(ArrayList<String> transactionIds) {
				for (String id : transactionIds) {
					Log.d(TAG, "canceling transation : " + id);
					cancelTransaction(id);
				}
			}
		});

	}

	/**
	 * Both results are only logged and nothing waits for them, so the purchase flow shows its
	 * dialog without waiting for the cancel to finish.
	 */
	private static void cancelTransaction(String transactionId) {
		Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				Log.e(TAG, "cancel transaction error");
			}

			@Override
			public void onSuccess(Transaction transaction) {
				Log.d(TAG, "canceled transation : " + transaction.getId());
			}

		});  
	}

	/**
	 * Subclasses supply the game server endpoints for step 1 and step 3.
	 */
	public abstract String getCreateTransactionURL();
	
	public abstract String getCloseTransactionURL();
}
