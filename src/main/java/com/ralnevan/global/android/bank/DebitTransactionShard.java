/*
 * Base for debit transaction shards. The static broadcast helpers send a local
 * "transactionActivityComplete" intent whose "result" extra is a DebitTransactionActivity.Result
 * ordinal, plus the transaction JSON on success or the error on failure. showNoMobaCoinDialog
 * offers the out-of-coins choice and, on get-coins, opens the bank dialog. DebitDialog holds the
 * confirm, out-of-coins and progress dialogs in static fields and shows or dismisses them on the
 * UI thread. onShardClosed is an empty hook that subclasses fill with their cleanup.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;

/**
 * Represents the flow of a single transaction with the bank.
 */
public class DebitTransactionShard extends ActivityLifeCycleListener {
  /**
   * Implement this to be notified when the transaction completes.
   */
  public interface TransactionCallback {
    /**
     * The create shard calls this as the last step of its onShardClosed.
     */
    public void onComplete(DebitTransactionShard shard);
  }

  /**
   * Called when the bank dialog opened from the out-of-coins dialog is dismissed.
   */
  public interface DismissListener {
    public void onDismissed();
  }

  protected static void broadcastCancel(Activity activity) {
    Intent cancelIntent = new Intent("transactionActivityComplete");
    cancelIntent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(cancelIntent);
  }

  protected static void broadcastSuccess(Activity activity, Transaction transaction) {
    Intent successIntent = new Intent("transactionActivityComplete");
    successIntent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
    // The transaction travels as its JSON text under the "transaction" extra.
    successIntent.putExtra("transaction", transaction.toJsonObject().toString());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(successIntent);
  }

  protected static void broadcastError(Activity activity, Error e) {
    Intent errorIntent = new Intent("transactionActivityComplete");
    errorIntent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
    // Sent as a Parcelable extra under "error", so the Error passed in has to implement Parcelable
    // for the cast to succeed.
    errorIntent.putExtra("error", (Parcelable) e);
    LocalBroadcastManager.getInstance(activity).sendBroadcast(errorIntent);
  }

  protected void onShardClosed() {

  }
  /**
   * Shows the user that he does not have sufficient balance to pay for the item in question with mobacoins. In response, the
   * user is given the option to go to the Ralnevan bank to increase his MobaCoin balance.
   *
   * @param balance the balance of coins that is insufficient
   * @param item the item that is insufficient in price
   * @param spendListener a listener for the dismiss event
   */
  protected final boolean showNoMobaCoinDialog(final Activity activity, int balance, BillingItem item, final IBankAnalyticsManager analytics, final DismissListener spendListener) {

    Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - start");
    String title = activity.getString(Ralnevan.__private.getStringId("need_more_coins"));
    // The price comes from the billing item's own item, not from the ItemData the server returned.
    // A price of 50, a quantity of 3 and a balance of 20 turn "__price__" into "150" and
    // "__balance__" into "20".
    String msg = activity.getString(Ralnevan.__private.getStringId("need_more_coins_msg"))
        .replace("__price__", String.valueOf(item.getItem().getPrice() * item.getQuantity()))
        .replace("__balance__", String.valueOf(balance));
    OnClickListener onClickOk = null;
    OnClickListener onClickCancel = null;

    // Reported on every call, even when the activity is finishing and no dialog appears.
    analytics.reportBankNeedMobaDlgShow();
    // Closes the shard and returns false without showing anything or broadcasting.
    if (activity.isFinishing()) {
      Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - activity finishing");
      this.onShardClosed();
      return false;
    }
    else
    {
      // The later button closes the shard first and broadcasts the cancel after that.
      onClickCancel = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - cancel mobacoins");
          DebitTransactionShard.this.onShardClosed();
          DebitTransactionShard.this.broadcastCancel(activity);
        }
      };

      onClickOk = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          analytics.reportBankNeedMobaSentToBank();
          Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - show");
          // Sends the user to the bank
          DialogProviderHolder.getProvider().openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {

            // A bank error ends the shard as a cancel, not as an error; a dismiss hands control
            // back through spendListener.
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
              Logger.info("DebitTransactionShard", "showNoMobaCoinDialog - error", error);
              DebitTransactionShard.this.onShardClosed();
              DebitTransactionShard.this.broadcastCancel(activity);
            }

            @Override
            public void onDismiss() {
              spendListener.onDismissed();
            }
          });
        }
      };
    }

    DebitDialog.showNoMobaDialog(activity, title, msg, onClickOk, onClickCancel);

    return true;
  }

  /**
   * Static, so a hide call from any shard reaches a dialog that another shard created. Only one
   * dialog of each kind is tracked, and showing a new one replaces the reference without
   * dismissing the old one.
   */
  @PrivateAPI
  static class DebitDialog {

    private static AlertDialog confirmDialog;
    private static AlertDialog noMobaDialog;
    private static ProgressDialog progressDialog;

    public static void showProgress(final Activity activity) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {

          // The first call creates the dialog through the provider, whose wait dialog is already
          // shown. show() is called only on an existing instance that is not showing.
          if((progressDialog != null) && !progressDialog.isShowing()) {
            progressDialog.show();
          } else if (progressDialog == null){
            progressDialog = DialogProviderHolder.getProvider().createWaitDialog(activity);
          }
        }
      });
    }

    public static void showConfirmDialog(final Activity activity, final BillingItem billingItem, final ItemData itemData, final int balance,
                                         final OnClickListener confirmListener, final OnClickListener cancelListener) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // A null from the provider leaves no confirm dialog shown.
          confirmDialog = DialogProviderHolder.getProvider().createPurchaseDialog(activity, billingItem, itemData, balance, confirmListener, cancelListener);
          if(confirmDialog != null) {
            confirmDialog.show();
          }
        }
      });
    }

    public static void showNoMobaDialog(final Activity activity, final String title, final String msg, final OnClickListener getCoinsListener, final OnClickListener laterListener) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // The "later" label goes with laterListener and "get_coins" with getCoinsListener, so
          // the caller's cancel listener is the one passed as laterListener.
          noMobaDialog = DialogProviderHolder.getProvider().createConfirmDialog(activity, title, msg, activity.getString(Ralnevan.__private.getStringId("later")), activity.getString(Ralnevan.__private.getStringId("get_coins")), laterListener, getCoinsListener);
          noMobaDialog.show();
        }
      });
    }

    public static void hideProgress(Activity activity){
      // The field is cleared at once while the dismiss runs later on the UI thread with the
      // reference captured here, so a showProgress that follows creates a new dialog.
      dismissDialog(activity, progressDialog);
      progressDialog = null;
    }

    public static void hideConfirmDialog(Activity activity){
      dismissDialog(activity, confirmDialog);
      confirmDialog = null;
    }

    public static void hideNoMobaDialog(Activity activity){
      dismissDialog(activity, noMobaDialog);
      noMobaDialog = null;
    }

    /**
     * Null dialogs and dialogs no longer showing are skipped.
     */
    protected static void dismissDialog(final Activity activity, final Dialog dialog){
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
          }
        }
      });
    }
  }
}
