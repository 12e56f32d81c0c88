/*
 * Builds the SDK's dialogs, all non-cancelable and sharing one listener that swallows the search
 * key. Confirm and purchase dialogs come back unshown, the wait dialog is shown before it is
 * returned, and showConfirmDialog builds and shows a platform AlertDialog at once.
 * createPurchaseDialog fills localized templates and hands them to whichever factory
 * DialogProviderHolder returns.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.dialog.RalnevanAlertDialog;
import com.ralnevan.global.android.dialog.RalnevanWaitDialog;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/*
 * Default DialogFactory implementation.
 */
public final class DefaultDialogFactory implements DialogFactory {
    
    // Consumes the search key so it cannot interfere with the dialogs.
    private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
        // Returning true marks the event as handled, so only the search key is consumed and every
        // other key keeps its default handling. The listener is stateless, so one static instance
        // serves all dialogs.
        @Override
        public final boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    @Override
    public final RalnevanAlertDialog createConfirmDialog(
            Activity activity, String title, String message,
            String proceed, String cancel,
            DialogInterface.OnClickListener proceedClickListener,
            DialogInterface.OnClickListener cancelClickListener) {
        RalnevanAlertDialog dialog = new RalnevanAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(proceed, proceedClickListener);
        dialog.setButton2(cancel, cancelClickListener);
        // Non-cancelable, so the back key and outside touches do not close it. It is returned
        // unshown for the caller to display.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(searchKeyBlocker);
        return dialog;
    }

    @Override
    public final void showConfirmDialog(Context context, String title, String message, String proceed, String cancel,
                                        DialogInterface.OnClickListener proceedClickListener,
                                        DialogInterface.OnClickListener cancelClickListener) {
        // No reference is returned, so the caller cannot dismiss this dialog itself; it closes
        // through its buttons.
        new AlertDialog.Builder(context)
          .setTitle(title)
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(proceed, proceedClickListener)
          .setNegativeButton(cancel, cancelClickListener)
          .setOnKeyListener(searchKeyBlocker)
          .show();
    }

    @Override
    public final void openBankDialog(Activity activity,
            IRalnevanHttpResponseHandler.OnDialogResponseHandler dialogResponseHandler) {
        // Passes both arguments straight to Service.
        Service.openBankDialog(activity, dialogResponseHandler);
    }

    @Override
    public final RalnevanAlertDialog createPurchaseDialog(Activity activity,
                BillingItem billingItem, ItemData item, int balance,
                DialogInterface.OnClickListener proceedClickListener,
                DialogInterface.OnClickListener cancelClickListener) {
        // Quantity times unit price, so 3 items at 50 give 150 for __price__.
        int totalPrice = billingItem.getQuantity() * item.getPrice();
        String title = Ralnevan.__private.getString(Ralnevan.__private.getStringId("purchase_item_title")).replace("__item__", item.getName());
        // The quantity appears only when it is above 1, with a trailing space: 3 inserts "3 " and
        // 1 inserts nothing. Each replace swaps every occurrence of its placeholder.
        String message = Ralnevan.__private.getString(Ralnevan.__private.getStringId("purchase_item_message"))
                .replace("__quantity__", billingItem.getQuantity() > 1 ? billingItem.getQuantity() + " " : "")
                .replace("__item__", item.getName())
                .replace("__price__", String.valueOf(totalPrice))
                .replace("__balance__", String.valueOf(balance));

        // Uses DialogProviderHolder rather than this object's own createConfirmDialog, so another
        // registered factory may build the final dialog.
        return DialogProviderHolder.getProvider().createConfirmDialog(activity,
                title, message,
                Ralnevan.__private.getString(Ralnevan.__private.getStringId("purchase")), Ralnevan.__private.getString(Ralnevan.__private.getStringId("cancel")),
                proceedClickListener, cancelClickListener);
    }
    @Override
    public final RalnevanWaitDialog createWaitDialog(Activity activity) {
      RalnevanWaitDialog dialog = new RalnevanWaitDialog(activity);
      // The title takes the resource id directly, while the message resolves the same id through
      // the activity, so both show the please-wait text.
      dialog.setTitle(Ralnevan.__private.getStringId("please_wait"));
      dialog.setMessage(activity.getString(Ralnevan.__private.getStringId("please_wait")));
      dialog.setCancelable(false);
      dialog.setOnKeyListener(searchKeyBlocker);
      // Shown here, so the caller only has to dismiss it.
      dialog.show();
      return dialog;
    }
}
