package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.dialog.RalnevanAlertDialog;
import com.ralnevan.global.android.dialog.RalnevanWaitDialog;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * 
 * Factory for the dialogs used by the SDK. It creates the confirm, purchase and wait dialogs and opens the bank
 * dialog, so that different implementations can be plugged in.
 * 
 */
public interface DialogFactory {
    /*
     * Creates the purchase confirmation dialog for the given item, quantity and balance.
     * 
     */
    public RalnevanAlertDialog createPurchaseDialog(Activity activity,
      BillingItem billingItem, ItemData item, int balance,
      DialogInterface.OnClickListener proceedClickListener,
      DialogInterface.OnClickListener cancelClickListener);

    /*
     * Creates a generic Confirm Dialog with "proceed" or "cancel" button.
     * 
     * Attribute proceed: The text for the "proceed" button
     * Attribute cancel: The text for the "cancel" button
     * Attribute proceedClickListener: The listener to be used when the "proceed" button is pressed
     * Attribute cancelClickListener: The listener to be used when the "cancel" button is pressed
     */
    public RalnevanAlertDialog createConfirmDialog(Activity activity,
      String title, String message,
      String proceed, String cancel,
      DialogInterface.OnClickListener proceedClickListener,
      DialogInterface.OnClickListener cancelClickListener);

    /*
     * Creates and shows a non-cancelable Wait Dialog.
     * 
     * Attribute activity: The Activity that hosts the dialog
     */
    public RalnevanWaitDialog createWaitDialog(Activity activity);
    
    /*
     * Shows a non-cancelable Confirm Dialog.
     * 
     * Attribute context: The Context that hosts the dialog
     * Attribute title: Title of the dialog
     * Attribute message: Message of the dialog
     * Attribute proceed: The text for the "proceed" button
     * Attribute cancel: The text for the "cancel" button
     * Attribute proceedClickListener: The listener to be used when the "proceed" button is pressed
     * Attribute cancelClickListener: The listener to be used when the "cancel" button is pressed
     */
    public void showConfirmDialog(Context context,
        String title, String message,
        String proceed, String cancel,
        DialogInterface.OnClickListener proceedClickListener,
        DialogInterface.OnClickListener cancelClickListener);
    
    /*
     * Opens the Bank Dialog.
     * 
     * Attribute activity: The Activity that hosts the dialog.
     * Attribute dialogResponseHandler: The dialog response handler. 
     */
    public void openBankDialog(Activity activity,
            IRalnevanHttpResponseHandler.OnDialogResponseHandler dialogResponseHandler);
}
