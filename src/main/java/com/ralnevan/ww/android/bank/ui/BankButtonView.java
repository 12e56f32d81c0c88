package com.ralnevan.ww.android.bank.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;

/**
 * One cell of the bank's item grid, inflated from the layout "ralnevan_bank_button": the price
 * and the coin value of a coin pack over the button image (the RelativeLayout "bankButton").
 */
final class BankButtonView extends LinearLayout {

    final TextView priceLabel;

    final TextView valueLabel;

    BankButtonView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(Ralnevan.__private.getLayoutId("ralnevan_bank_button"), this, true);
        priceLabel = (TextView) findViewById(Ralnevan.__private.getViewId("priceText"));
        valueLabel = (TextView) findViewById(Ralnevan.__private.getViewId("valueText"));
    }
}
