package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The game's web view. The game pages run script and talk to the framework through
 * "sphybrid:" and "d2:" links.
 */
public class WGFWebView extends WebView {

    public WGFWebView(Context context) {
        super(context);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
    }
}
