/*
 * Handles a tap on one bank item button by reporting interest to the shard's analytics and then
 * asking the shard's purchase coordinator to buy that item. Each of the three outcomes answers the
 * user. Error and cancel show an alert with an OK button. Success reports to analytics, posts a
 * status-bar notification that opens USBankActivity, shows an alert whose positive button also
 * closes the bank dialog, and refreshes the balance. The shard's analytics, purchaseCoordinator
 * and dialog fields are set in its onCreate, and the grid buttons exist only after that, so every
 * click sees them filled.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;

/**
 * One instance is made for each filled grid cell in the shard's layoutItems, and each instance
 * keeps the item shown in that cell.
 */
final class PurchaseClickListener implements View.OnClickListener {

        /**
         * Gives access to the shard's shared analytics, purchase coordinator, bank dialog, string
         * lookup and balance refresh.
         */
        final BankActivityShard shard;
        final BankCreditItem item;
        /**
         * Alerts are built on this activity, while the finishing checks read shard.activity;
         * layoutItems passes the shard's own activity, so both are the same object there.
         */
        final Activity activity;

        PurchaseClickListener(BankActivityShard shard, BankCreditItem item, Activity activity) {
            this.shard = shard;
            this.item = item;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Interest is recorded before the purchase starts, so a tap counts even when the
            // purchase later fails or is cancelled.
            shard.analytics.reportIapInterest(item);
            shard.purchaseCoordinator.purchaseItem(activity, item,
                    new ICreditPurchaseCoordinator.PurchaseCallback() {
                        @Override
                        public void onError(com.ralnevan.global.android.lang.Error error) {
                            // don't show errors if we are about to finish
                            if (shard.activity.isFinishing()) {
                                // Returns before building the alert, because a dialog cannot be
                                // shown on a finishing activity; the error is then dropped with no
                                // report to the user or to analytics.
                                return;
                            }

                            // The message uses the error's localized description, and the single
                            // button is labelled with the "ok" string resource.
                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(activity)
                                            .setMessage(error.getLocalizedDescription())
                                            .setPositiveButton(
                                                    shard.getString(Ralnevan.__private
                                                            .getStringId("ok")),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(final DialogInterface dialog,
                                                                int which) {
                                                            // runOnUiThread runs the dismiss at once when
                                                            // already on the UI thread and queues it otherwise.
                                                            shard.activity
                                                                    .runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            dialog.dismiss();
                                                                        }

                                                                    });
                                                        }
                                                    }).create();
                            alertDialog.show();
                        }

                        @Override
                        public void onSuccess() {
                            // Success is recorded before any UI work, so it is counted even when
                            // the activity is finishing.
                            shard.analytics.reportIapSuccess(item);
                            NotificationManager nm =
                                    (NotificationManager) shard.activity
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                            // Set up the notification that will alert the user
                            Notification notification =
                                    new Notification(Ralnevan.__private.getDrawableId("bank_coin"), // Icon
                                            shard.getString(Ralnevan.__private
                                                    .getStringId("bank_notif_ticker")),
                                            System.currentTimeMillis());

                            // Tapping the notification opens USBankActivity from the shard's
                            // activity.
                            Intent notificationIntent =
                                    new Intent(shard.activity,
                                            com.ralnevan.ww.android.bank.ui.USBankActivity.class);
                            // Request code 0 and flags 0 mean a matching PendingIntent that
                            // already exists is reused as it is.
                            PendingIntent contentIntent =
                                    PendingIntent.getActivity(shard.activity, 0,
                                            notificationIntent, 0);

                            // Remove the notification once it is clicked
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            // The item value is appended straight after the message resource with
                            // no separator, so any spacing must come from the resource text.
                            notification
                                    .setLatestEventInfo(
                                            shard.activity,
                                            shard.getString(Ralnevan.__private
                                                    .getStringId("bank_notif_title")),
                                            shard.getString(Ralnevan.__private
                                                    .getStringId("bank_notif_message"))
                                                    + item.getValue(), contentIntent);

                            // The id is parsed from a string resource, and a non-numeric value
                            // would throw NumberFormatException here. Reusing the same id replaces
                            // an earlier purchase notification instead of adding a second one.
                            nm.notify(Integer.parseInt(shard.getString(Ralnevan.__private
                                    .getStringId("notification_id_purchase_complete"))),
                                    notification);

                            // Tell the user about the immediate success
                            if (shard.activity.isFinishing()) {
                                // The notification stays posted even when finishing; only the
                                // alert and the balance refresh below are skipped.
                                return;
                            }

                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(activity)
                                            .setMessage(
                                                    activity.getString(Ralnevan.__private
                                                            .getStringId("bank_purchase_success")))
                                            .setPositiveButton(
                                                    shard.getString(Ralnevan.__private
                                                            .getStringId("back_to_game")),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(final DialogInterface dialog,
                                                                int which) {
                                                            shard.activity
                                                                    .runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dialog.dismiss();
                                                                            // Dismissing the bank dialog fires its
                                                                            // DismissListener, which stops analytics, broadcasts
                                                                            // DISMISS, unbinds billing, hides any progress
                                                                            // dialog and calls the shard's callback. The
                                                                            // negative "dismiss" button has a null listener and
                                                                            // closes only this alert.
                                                                            shard.dialog.dismiss();
                                                                        }

                                                                    });

                                                        }
                                                    })
                                            .setNegativeButton(
                                                    shard.getString(Ralnevan.__private
                                                            .getStringId("dismiss")), null)
                                            .create();
                            // The user picks either the positive button to leave the bank or the
                            // negative one to keep buying.
                            alertDialog.show();

                            // The balance label updates later, when Balance.getBalance calls back.
                            // It shows the new count on success or "-" on error.
                            shard.refreshBalance();
                        }

                        @Override
                        public void onCancel() {
                            // Cancellation gets the same finishing guard as the error path but
                            // sends no analytics report.
                            if (shard.activity.isFinishing()) {
                                return;
                            }

                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(activity)
                                            .setMessage(
                                                    activity.getString(Ralnevan.__private
                                                            .getStringId("bank_purchase_cancelled")))
                                            .setPositiveButton(
                                                    shard.getString(Ralnevan.__private
                                                            .getStringId("ok")),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(final DialogInterface dialog,
                                                                int which) {
                                                            shard.activity
                                                                    .runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            dialog.dismiss();
                                                                        }

                                                                    });

                                                        }
                                                    }).create();
                            // The alert only informs; its OK button closes this alert and leaves
                            // the bank dialog open for another purchase.
                            alertDialog.show();
                        }
                    });
        }
    }
