package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;

/**
 * Continues an existing transaction: it fetches the transaction and the balance, asks the user to
 * confirm the charge (or sends the user to the bank when the balance is too low) and authorizes
 * the transaction. An already authorized transaction is reported as a success at once; one in
 * another state than new (open, closed or canceled) as an error.
 */
public final class DebitContinueTransactionShard extends DebitTransactionShard {
  /**
   * The states that the continue transaction shard can get into
   */
  enum State { START, FETCHING, CONFIRM, AUTHORIZING, NO_MOBACOIN }

  private State state = State.START;
  private final Activity activity;
  private final String transactionId;
  private final IBankAnalyticsManager analytics;
  private final TransactionCallback callback;
  private final DebitContinueTransaction continuation;

  private BillingItem billingItem;
  private int balance;

  public DebitContinueTransactionShard(Activity activity, String transactionId, IBankAnalyticsManager analytics, TransactionCallback callback) {
    this.activity = activity;
    this.transactionId = transactionId;
    this.analytics = analytics;
    this.callback = callback;
    this.continuation = new DebitContinueTransaction(transactionId, analytics);
  }

  private synchronized void setState(State state) {
    Logger.debug("DebitContinueTransactionShard", "ContinueTransaction state set to: " + state);
    this.state = state;
  }

  /**
   * Re-entrant entry point, called on start, on resume when logged in, on back press (SDK start)
   * and after the bank is dismissed. Only START sends a request; CONFIRM and NO_MOBACOIN re-show
   * their dialog from stored data.
   */
  public synchronized void advance() {
    switch (this.state) {
      case START:
        setState(State.FETCHING);
        showProgress();
        continuation.fetchBalanceAndTransact(new DebitContinueTransaction.ContinueTransactionListener() {
          @Override
          public void onSuccess(Transaction t, int bal) {
            DebitDialog.hideProgress(activity);
            if (Transaction.STATE_AUTHORIZED.equals(t.getState())) {
              Logger.debug("DebitContinueTransactionShard", "transaction already authorized");
              sendSuccess(t);
              return;
            }
            if (!Transaction.STATE_NEW.equals(t.getState())) {
              sendError(new Error(ErrorMap.BAD_REQUEST));
              return;
            }
            if (t.getItems().size() == 0) {
              sendError(new Error(ErrorMap.INVALID_DATA));
              return;
            }
            billingItem = t.getItems().get(0);
            balance = bal;
            checkBalance();
          }

          @Override
          public void onError(Error e) {
            sendError(e);
          }
        });
        break;
      case FETCHING:
      case AUTHORIZING:
        showProgress();
        break;
      case CONFIRM:
        showConfirmDialog();
        break;
      case NO_MOBACOIN:
        launchNoMobaCoinFlow();
        break;
    }
  }

  /**
   * Single cleanup path for every outcome, as in the create shard.
   */
  @Override
  protected void onShardClosed() {
    DebitDialog.hideProgress(activity);
    DebitDialog.hideConfirmDialog(activity);
    DebitDialog.hideNoMobaDialog(activity);
    TransactionLock.unlock();
    Ralnevan.__private.removeStartListener(this);
    callback.onComplete(this);
  }

  private void sendError(Error e) {
    Logger.error("DebitContinueTransactionShard", "sendError called");
    broadcastError(activity, e);
    onShardClosed();
  }

  private void sendCancel() {
    Logger.debug("DebitContinueTransactionShard", "sendCancel called");
    broadcastCancel(activity);
    onShardClosed();
  }

  private void sendSuccess(Transaction transaction) {
    Logger.debug("DebitContinueTransactionShard", "sendSuccess called");
    broadcastSuccess(activity, transaction);
    onShardClosed();
  }

  /**
   * The create shard hands over its activity when it is already finishing: no dialog is shown there.
   */
  private void showProgress() {
    if (!activity.isFinishing()) {
      DebitDialog.showProgress(activity);
    }
  }

  private int totalPrice() {
    return billingItem.getItem().getPrice() * billingItem.getQuantity();
  }

  private void checkBalance() {
    if (balance >= totalPrice()) {
      setState(State.CONFIRM);
      showConfirmDialog();
    } else {
      setState(State.NO_MOBACOIN);
      launchNoMobaCoinFlow();
    }
  }

  /**
   * Shows the dialog allowing the user to either confirm or cancel the charge.
   */
  private void showConfirmDialog() {
    DebitDialog.hideConfirmDialog(activity);
    final String itemId = billingItem.getItem().getId();

    OnClickListener onConfirm = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        analytics.reportMobaIapIntentOk("Ralnevan", itemId, "Mobacoin", totalPrice() + "");
        setState(State.AUTHORIZING);
        DebitDialog.showProgress(activity);
        // A failed authorization has already canceled the transaction when onError arrives.
        continuation.authorizeTransaction(new DebitContinueTransaction.ContinueTransactionCallback() {
          @Override
          public void onSuccess(Transaction transaction) {
            sendSuccess(transaction);
          }

          @Override
          public void onError(Error e) {
            sendError(e);
          }
        });
      }
    };
    OnClickListener onCancel = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        Logger.debug("DebitContinueTransactionShard", "confirmDialog - User selected cancel");
        analytics.reportMobaIapIntentCncl("Ralnevan", itemId, "Mobacoin", totalPrice() + "");
        analytics.reportContinueTransactionCancel(transactionId, itemId);
        sendCancel();
      }
    };

    // State stays CONFIRM, so the next advance() after the user returns shows the dialog again.
    if (activity.isFinishing()) {
      Logger.error("DebitContinueTransactionShard", "Activity is finishing, so don't show the confirm dialog");
    } else {
      DebitDialog.showConfirmDialog(activity, billingItem, billingItem.getItem(), balance, onConfirm, onCancel);
    }
  }

  /**
   * Takes the user to the bank; when it is dismissed the flow restarts with a fresh balance.
   */
  private void launchNoMobaCoinFlow() {
    DebitDialog.hideNoMobaDialog(activity);
    Ralnevan.__private.removeStartListener(this);

    DismissListener spendListener = new DismissListener() {
      @Override
      public void onDismissed() {
        setState(State.START);
        advance();
      }
    };

    if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, spendListener)) {
      Logger.debug("DebitContinueTransactionShard", "continueTransaction - shard finishing");
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    Logger.debug("DebitContinueTransactionShard", "onRalnevanLogin has been called");
    advance();
  }

  @Override
  public void onResume2() {
    super.onResume2();
    if (Ralnevan.__private.isLoggedIn()) {
      advance();
    }
  }

  @Override
  public void onPause2() {
    DebitDialog.hideProgress(activity);
    DebitDialog.hideConfirmDialog(activity);
    DebitDialog.hideNoMobaDialog(activity);
    super.onPause2();
  }
}
