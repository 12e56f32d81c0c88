package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

/**
 * Runs on every dismissal of the bank dialog. It announces DISMISS and releases what onCreate
 * started, then tells the client.
 */
final class DismissListener implements DialogInterface.OnDismissListener {

        final BankActivityShard shard;

        DismissListener(BankActivityShard shard) {
            this.shard = shard;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // stop the analytics manager
            shard.analytics.stop();

            BankActivityShard.broadcastResult(USFriendPickerActivity.ResultType.DISMISS);

            // shutdown the purchase coordinator
            shard.purchaseCoordinator.unbindFromBillingService();

            // hide progress dialog, just in case
            shard.hideProgress();

            // report the finished state to the client
            if (shard.callback != null) {
                shard.callback.onFinished();
            }
        }
    }
