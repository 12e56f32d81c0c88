/*
 * Runs one debit purchase as a state machine: advance acts on the current State, and callbacks
 * from TransactionCreator and the dialogs move the state on. From START it shows the spinner and
 * creates the transaction. With the price data and balance back, it checks the balance and either
 * asks the user to confirm or offers the out-of-coins flow; a confirm authorizes the charge. Every
 * outcome passes through sendSuccess, sendCancel or sendError, which broadcast the result and then
 * run onShardClosed. onResume2 and onBackPressed call advance again, so whatever the current state
 * needs is shown again after the activity returns.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;

/**
 * Handles creation of a transaction
 */
public final class DebitCreateTransactionShard extends DebitTransactionShard {
  /**
   * The states that the create transaction shard can get into
   */
  enum State { START, CREATING, CONFIRM, AUTHORIZING, NO_MOBACOIN }

  /**
   * Starts at START and changes only through setState, which logs each move; the usual path is
   * START, CREATING, CONFIRM, AUTHORIZING. NO_MOBACOIN branches off at the balance check and
   * returns to START when the bank dialog closes.
   */
  private State state = State.START;
  private TransactionCreator creator;
  private Activity activity;
  private TransactionCallback callback;
  private BillingItem billingItem;
  protected IBankAnalyticsManager analytics;

  /**
   * Set by the create callback; showConfirmDialog multiplies the item price by the billing
   * quantity, and balance is passed on to the dialogs.
   */
  ItemData itemData;
  int balance;

  /**
   * Registers the shard as a start listener with Ralnevan.__private; onShardClosed, the cancel
   * button and the out-of-coins flow each remove that registration.
   */
  public DebitCreateTransactionShard(Activity activity, BillingItem item, String comment, IBankAnalyticsManager analytics, TransactionCallback callback) {
    this.creator = new TransactionCreator(activity, item, comment, analytics);
    this.activity = activity;
    this.callback = callback;
    this.billingItem = item;
    this.analytics = analytics;
    Ralnevan.__private.addStartListener(this);
  }

  private synchronized void  setState(State state) {
    Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + state);
    this.state = state;
  }

  /**
   * CREATING and AUTHORIZING only show the spinner again because a creator call is already
   * pending. CONFIRM shows the confirm dialog again and NO_MOBACOIN reopens the out-of-coins flow,
   * so only START sends a create request.
   */
  public synchronized void advance() {

    switch (this.state) {
      case START:
        // Request a transaction. Pass a price callback to handle output

        setState(State.CREATING);
        hideProgress();

        // Set up the creator to pass back to this class
        creator.createTransaction(new TransactionCreator.PriceCallback() {

          // The state becomes CONFIRM before the price data and balance are stored, and the
          // balance check then picks the confirm dialog or the out-of-coins flow.
          @Override
          public void onSuccess(ItemData ida, int bal) {

            setState(State.CONFIRM);
            itemData = ida;
            balance = bal;
            checkBalance();
          }

          @Override
          public void onError(Error e) {
            sendError(e);
          }
        });

        break;
      case CREATING:
        hideProgress();
        break;
      case CONFIRM:
        showConfirmDialog();
        break;
      case NO_MOBACOIN:
        launchNoMobaCoinFlow();
        break;

      case AUTHORIZING:
        hideProgress();
        break;

    }
  }

  /**
   * Dismisses all three dialogs, unlocks TransactionLock, removes the start-listener registration
   * and calls the completion callback last; DebitTransactionActivity's callback finishes the
   * activity at that point.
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

  /**
   * Broadcasts an error, then cleans up create transaction
   */
  protected void sendError(Error e) {

    Logger.error("DebitCreateTransactionShard", "sendErroToGame called");
    // The broadcast goes out before onShardClosed, so receivers get the result before the
    // completion callback runs.
    broadcastError(activity, e);
    this.onShardClosed();
  }

  /**
   * Calls back to indicate that a cancel was called.
   */
  protected void sendCancel() {
    Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");
    broadcastCancel(activity);
    this.onShardClosed();
  }

  /**
   * Calls back to indicate a successful payment. Broadcasts the transaction back to the client
   */
  protected void sendSuccess(Transaction transaction) {
    Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");
    broadcastSuccess(activity, transaction);
    this.onShardClosed();
  }

  /**
   * Displays the progress spinner
   */
  private boolean hideProgress() {
    DebitDialog.showProgress(activity);
    return true;
  }

  /**
   * Shows the dialog allowing the user to either confirm or cancel the charge.
   */
  protected void showConfirmDialog() {

    Logger.error("DebitCreateTransactionShard", "showConfirmDialog called");
    // Dismisses any confirm dialog already up, because advance in CONFIRM calls this again after a
    // resume or a back press.
    DebitDialog.hideConfirmDialog(activity);

    // Total charged, used only in the analytics reports: a unit price of 50 and a quantity of 3
    // give 150, which is reported as "150".
    final int price = this.itemData.getPrice() * billingItem.getQuantity();

    OnClickListener onConfirm = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        analytics.reportMobaIapIntentOk("Ralnevan",billingItem.getItem().getId(), "Mobacoin", price +"");
        Logger.debug("DebitCreateTransactionShard", "respondOk - auth");
        // Go to authorizing state
        setState(State.AUTHORIZING);

        hideProgress();

        // Authorize purchase
        creator.authorizeTransaction(new TransactionCreator.AuthCallback() {
          @Override
          public void onSuccess(final Transaction transaction) {

            // If the activity is finishing when authorization succeeds, a
            // DebitContinueTransactionShard for the returned id is registered as a start listener,
            // and success is sent only when that shard completes. Otherwise success is sent at
            // once.
            if (activity.isFinishing()) {
              DebitContinueTransactionShard continueTransaction = new DebitContinueTransactionShard(activity, transaction.getId(), analytics, new TransactionCallback() {
                @Override
                public void onComplete(DebitTransactionShard shard) {

                  Logger.debug("DebitCreateTransactionShard", "ContinueTransaction finishing - sending success to client");
                  // send success to the client
                  sendSuccess(transaction);
                }
              });

              Ralnevan.__private.addStartListener(continueTransaction);
            } else {
              Logger.debug("DebitCreateTransactionShard", "transactionSucces - sending success to the client");
              // send success to the client
              sendSuccess(transaction);
            }

          }

          @Override
          public void onCancel() {
            Logger.debug("DebitCreateTransactionShard", "Cancel left mobacoin");
            sendCancel();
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
        Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");
        analytics.reportMobaIapIntentCncl("Ralnevan", billingItem.getItem().getId(), "Mobacoin", price + "");
        // The start-listener registration is removed before the cancel request, and the creator's
        // answer then ends the shard as cancelled or failed.
        Ralnevan.__private.removeStartListener(DebitCreateTransactionShard.this);
        // Close the transaction
        creator.cancelTransaction(new TransactionCreator.CancelOrErrorCallback() {

          @Override
          public void onCancelled() {
            sendCancel();
          }

          @Override
          public void onError(Error e) {
            sendError(e);
          }
        });
      }
    };
    Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");

    // Nothing is shown while the activity is finishing; the state stays CONFIRM, so the next
    // advance from onResume2 calls this method again.
    if (activity.isFinishing()) {
      Logger.error("DebitCreateTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
    } else {
      DebitDialog.showConfirmDialog(activity, billingItem, itemData, balance, onConfirm, onCancel);
    }
  }

  /**
   * Checks the user's balance and either shows the confirm dialog or the no-mobacoin flow
   */
  protected void checkBalance() {

    // Sufficient balance shows the confirm dialog and leaves the state at CONFIRM; insufficient
    // balance switches to NO_MOBACOIN first, and an error ends the shard.
    creator.checkBalance(new TransactionCreator.BalanceCallback() {

      @Override
      public void onSufficientBalance() {
        showConfirmDialog();
      }

      @Override
      public void onInsufficientBalance() {
        DebitCreateTransactionShard.this.setState(State.NO_MOBACOIN);
        launchNoMobaCoinFlow();
      }

      @Override
      public void onError(Error e) {
        sendError(e);
      }
    });
  }

  /**
   * Takes the user to the Bank to buy more Mobacoins
   */
  protected void launchNoMobaCoinFlow() {
    DebitDialog.hideNoMobaDialog(activity);

    Ralnevan.__private.removeStartListener(this);

    // When the bank dialog closes, the state returns to START and advance creates a new
    // transaction, so price and balance are fetched again after the user may have bought coins.
    DismissListener spendListener = new DismissListener() {
      @Override
      public void onDismissed() {
        setState(State.START);
        advance();
      }
    };

    // showNoMobaCoinDialog returns false only when the activity is finishing, and in that case it
    // has already closed the shard, so this branch only logs.
    if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, spendListener)) {
      Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
    }
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");
    advance();
  }

  @Override
  public void onResume2() {
    super.onResume2();

    // Advances only once logged in; DebitTransactionActivity applies the same check before the
    // first advance.
    if(Ralnevan.__private.isLoggedIn()) {
      advance();
    }
  }

  @Override
  public void onPause2() {
    // Dismisses the dialogs but keeps the state, so the next resume shows the right one again
    // through advance.
    DebitDialog.hideProgress(activity);
    DebitDialog.hideConfirmDialog(activity);
    DebitDialog.hideNoMobaDialog(activity);
    super.onPause2();
  }
}
