package com.ralnevan.ww.android.bank.ui;

import android.os.Bundle;

import com.ralnevan.global.android.ui.ShardHostActivity;

/**
 * Hosts the bank ({@link BankActivityShard}) over a transparent activity, e.g. when the "coins
 * added" notification is tapped. The intent's extras are the bank's optional extras. The activity
 * finishes when the bank is closed.
 */
public class USBankActivity extends ShardHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLifeCycleListener(new BankActivityShard(this, getIntent(), new BankActivityShard.Callback() {
            @Override
            public void onFinished() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }));
        // The listener is set before the host's onCreate hands it this activity.
        super.onCreate(savedInstanceState);
    }
}
