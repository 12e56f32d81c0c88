/*
 * Shows the user's coin balance as a coin icon and bold text on a translucent horizontal strip,
 * and opens the bank dialog when tapped. One shared balanceCallback receives both the fetches made
 * by update() and the balance updates Balance sends while the view is attached. Each result is
 * posted to the UI thread before the label changes. The label shows "-" until the first success
 * and after any error. Nothing is fetched at construction, so callers call update() for a first
 * value.
 */
package com.ralnevan.global.android.bank.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.global.android.DialogProviderHolder;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * A small button showing the user's coin balance next to a coin. A tap opens the bank; the
 * balance is fetched again when the bank closes, and follows every balance refresh while the
 * button is attached to a window.
 */
public class BalanceButton extends LinearLayout {
    private static final String TAG = "BalanceButton";

    private final Activity activity;

    private final TextView balanceLabel;

    private final IBankAnalyticsManager analytics = BankAnalytics.getInstance().create(false, false);

    /**
     * A single instance is kept so that removeListener at detach gets the same object addListener
     * registered at attach; a fresh callback each time would leave the old one registered.
     */
    private final Balance.BalanceCallback balanceCallback = new Balance.BalanceCallback() {
        @Override
        public void onSuccess(final int balance, String currencyName, String currencyCode) {
            // Android views may only be changed on the UI thread; runOnUiThread runs the change at
            // once when already on it, otherwise queues it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    balanceLabel.setText(String.valueOf(balance));
                }
            });
        }

        @Override
        public void onError(Error error) {
            Logger.info(TAG, "balance error", error);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replacing the text drops any previously shown number, so a failed fetch does
                    // not leave a stale balance on screen.
                    balanceLabel.setText("-");
                }
            });
        }
    };

    /**
     * @param width the button's width in pixels; the coin and the text are sized from the height
     * @param height the button's height in pixels
     */
    public BalanceButton(final Activity activity, int width, int height) {
        super(activity);
        this.activity = activity;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        setBackgroundColor(Color.argb(0xA0, 0, 0, 0));
        setClickable(true);

        // Every size comes from the height: for example, height 80 gives a 60-pixel coin, 40-pixel
        // text and a 13-pixel gap (80 / 6 in integer division).
        final int coinSize = height * 3 / 4;
        final ImageView coin = new ImageView(activity);
        coin.setImageResource(Ralnevan.__private.getDrawableId("ralnevan_coin_white"));
        coin.setLayoutParams(new LinearLayout.LayoutParams(coinSize, coinSize));
        addView(coin);

        balanceLabel = new TextView(activity);
        balanceLabel.setTextColor(Color.WHITE);
        balanceLabel.setTypeface(Typeface.DEFAULT_BOLD);
        balanceLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, height / 2f);
        balanceLabel.setPadding(height / 6, 0, 0, 0);
        balanceLabel.setText("-");
        addView(balanceLabel);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.reportBankBalanceButtonClick();
                DialogProviderHolder.getProvider().openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                    @Override
                    public void onError(Error error) {
                        Logger.info(TAG, "openBankDialog error", error);
                    }

                    @Override
                    public void onDismiss() {
                        // Fetching again when the dialog closes lets the label show any balance
                        // change made while the bank was open.
                        update();
                    }
                });
            }
        });
    }

    /**
     * Fetches the balance and shows it.
     */
    public void update() {
        Balance.getBalance(analytics, balanceCallback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Balance.addListener(balanceCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, Balance would keep holding the callback, and through it this view and its
        // activity, after the view leaves the window.
        Balance.removeListener(balanceCallback);
        super.onDetachedFromWindow();
    }
}
