/*
 * Holds one RalnevanWebView in a static field and forwards page, dismissal, array-result and
 * document-loaded calls to it. The field starts null, and until setWebView supplies a view each
 * call does nothing.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static holder for the RalnevanWebView. Every call is ignored while no
 * web view is set.
 */
public final class RalnevanWebViewRegistry {

    private static RalnevanWebView webView = null;

    public static void setWebView(RalnevanWebView inWebView) {
        webView = inWebView;
    }

    /**
     * @see RalnevanWebView#presentPage(Activity, String)
     */
    public static void presentPage(Activity activity, String key) {
        if (webView != null) {
            webView.presentPage(activity, key);
        }
    }
    
    /**
     * @see RalnevanWebView#notifyDismissed(Activity)
     */
    public static void dismissWindow() {
        if (webView != null) {
            // This method has no activity parameter, so the activity comes from
            // RalnevanWebViewActivityShard.
            webView.notifyDismissed(RalnevanWebViewActivityShard.getCurrentActivity());
        }
    }
    
    /**
     * @see RalnevanWebView#notifyArrayReturned
     */
    public static void dismissAndReturnArray(List<String> array) {
        if (webView != null) {
            // The list is copied before it is handed over, so later changes to the caller's list
            // do not reach the view. A null list throws here.
            webView.notifyArrayReturned(new ArrayList<String>(array));
        }
    }

    /**
     * @see RalnevanWebView#onDocumentLoaded()
     */
    public static void documentLoaded() {
        if (webView != null) {
            webView.onDocumentLoaded();
        }
    }

    /**
     * @see RalnevanWebView#notifyDismissed(Activity)
     */
    public static void quitApplication(Activity activity) {
        if (webView != null) {
            webView.notifyDismissed(activity);
        }
    }
}
