package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.RalnevanWebView.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a RalnevanWebView in a dialog over an activity: either the app's own activity (host mode,
 * started by show()) or a RalnevanWebViewActivity (own activity, started by onCreate). The page
 * closes it through the JS tunnel, and the outcome is broadcast once on getResultAction() with
 * "responseId" and "array" ([DismissableAPIStatus ordinal, code, description]; null means
 * dismiss).
 */
public class RalnevanWebViewActivityShard extends ActivityLifeCycleListener
{
    private static final String TAG = "RalnevanWebViewActivityShard";

    /**
     * Told when the UI has been built and when the shard wants to close; the host decides how to
     * tear down.
     */
    public interface IRalnevanWebViewShardCallback
    {
        void onCreate();

        void onFinish();
    }

    /**
     * How the web view is laid out; each style names its layout, which holds a ViewGroup with id
     * "contentWebView" for the web view.
     */
    public enum PresentationStyle
    {
        FullScreen("ralnevan_webview_fullscreen");

        private final String layoutName;

        PresentationStyle(String layoutName)
        {
            this.layoutName = layoutName;
        }

        public String getLayoutName()
        {
            return layoutName;
        }
    }

    /**
     * Outcome of RalnevanWebView's check of a page URL before it is loaded.
     */
    public enum PingUrlResult
    {
        Success,
        InvalidResponseCodeReturned,
        NetworkNotConnected,
        NetworkUnavailable,
        NoConnectivityManager,
        NoContext,
        ConnectToUrlFailed,
        GeneralException;

        public boolean isSuccess()
        {
            return this == Success;
        }

        public boolean isNetworkFailure()
        {
            return this == NetworkNotConnected || this == NetworkUnavailable;
        }
    }

    /** The activity of the shard that is showing, for RalnevanWebViewRegistry.dismissWindow. */
    private static Activity currentActivity = null;

    /** The shards that are showing, the newest last; the newest owns the registry. */
    private static final List<RalnevanWebViewActivityShard> showing = new ArrayList<RalnevanWebViewActivityShard>();

    private Activity activity;
    private final String defaultPageKey;
    private final HashMap<String, Page> pages;
    private final PresentationStyle presentationStyleLandscape;
    private final PresentationStyle presentationStylePortrait;
    private final boolean transparentBackground;
    private final String responseId;
    private final boolean canceledOnTouchOutside;
    private final IRalnevanWebViewShardCallback callback;

    private RalnevanWebView webView = null;
    private Dialog dialog = null;
    private PresentationStyle currentStyle = null;
    private boolean resultSent = false;

    public RalnevanWebViewActivityShard(Activity activity, String defaultPageKey, HashMap<String, Page> pages,
            PresentationStyle presentationStyleLandscape, PresentationStyle presentationStylePortrait,
            boolean transparentBackground, String responseId, boolean canceledOnTouchOutside,
            IRalnevanWebViewShardCallback callback)
    {
        this.activity = activity;
        this.defaultPageKey = defaultPageKey;
        this.pages = pages;
        this.presentationStyleLandscape = presentationStyleLandscape;
        this.presentationStylePortrait = presentationStylePortrait;
        this.transparentBackground = transparentBackground;
        this.responseId = responseId;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        this.callback = callback;
    }

    public static String getResultAction()
    {
        return RalnevanWebViewActivityShard.class.getName() + ".Result";
    }

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Host mode: the host activity is already running, so the callback builds the UI at once
     * through onCreate().
     */
    public void show()
    {
        callback.onCreate();
    }

    /**
     * Own activity: builds the UI in the hosting RalnevanWebViewActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, Activity hostActivity)
    {
        super.onCreate(savedInstanceState, hostActivity);
        activity = hostActivity;
        onCreate();
        callback.onCreate();
    }

    /**
     * Builds the web view and its dialog and shows them. The web view stays hidden until its
     * document is ready.
     */
    public void onCreate()
    {
        if (webView != null)
        {
            return;
        }
        Logger.debug(TAG, "Creating web view, default page '" + defaultPageKey + "'");
        currentActivity = activity;
        showing.add(this);
        webView = new RalnevanWebView(activity, defaultPageKey, pages, webViewCallback);
        if (transparentBackground)
        {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        webView.setVisibility(View.INVISIBLE);
        RalnevanWebViewRegistry.setWebView(webView);

        dialog = new Dialog(activity, Ralnevan.__private.getStyleId(transparentBackground ? "WebView.Translucent"
            : "WebView.Opaque"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event)
            {
                if (keyCode != KeyEvent.KEYCODE_BACK)
                {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    onBackPressed();
                }
                return true;
            }
        });
        // Only a touch outside cancels; the back key is handled above.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                finishWithResult(null);
            }
        });
        layoutForOrientation(activity.getResources().getConfiguration().orientation);
        dialog.show();
    }

    /**
     * Back goes through the page's history, then its exit handling; with neither the window is
     * dismissed.
     */
    @Override
    public void onBackPressed()
    {
        if (webView != null && !webView.handleBackPressed())
        {
            finishWithResult(null);
        }
    }

    /**
     * Tears the UI down. Called by the host's callback after finishWithResult, and on destroy.
     * Does not call the callback.
     */
    public void onFinish()
    {
        if (webView == null)
        {
            return;
        }
        Logger.debug(TAG, "Closing web view");
        webView.cancelWaitTimer();
        webView.dismissProgress();
        // The shard below this one (if any) gets the registry and the current activity back.
        showing.remove(this);
        RalnevanWebViewActivityShard top = showing.isEmpty() ? null : showing.get(showing.size() - 1);
        RalnevanWebViewRegistry.setWebView(top == null ? null : top.webView);
        currentActivity = top == null ? null : top.activity;
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = null;
        webView = null;
    }

    @Override
    public void onPause()
    {
        if (webView != null)
        {
            webView.pauseProgress();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (webView != null)
        {
            webView.resumeProgress();
        }
    }

    @Override
    public void onDestroy()
    {
        // A screen that goes away without an answer counts as dismissed; one only being recreated
        // shows again.
        if (webView != null && !activity.isChangingConfigurations())
        {
            finishWithResult(null);
        }
        onFinish();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (dialog != null)
        {
            layoutForOrientation(newConfig.orientation);
        }
    }

    /**
     * Puts the layout of the style for this orientation into the dialog, with the web view in its
     * "contentWebView" group, and sizes the window to match it.
     */
    private void layoutForOrientation(int orientation)
    {
        PresentationStyle style = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? presentationStyleLandscape
            : presentationStylePortrait;
        if (style == null)
        {
            style = PresentationStyle.FullScreen;
        }
        if (style == currentStyle)
        {
            return;
        }
        currentStyle = style;

        if (webView.getParent() != null)
        {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        View content = activity.getLayoutInflater().inflate(Ralnevan.__private.getLayoutId(style.getLayoutName()),
            null);
        ViewGroup container = (ViewGroup) content.findViewById(Ralnevan.__private.getViewId("contentWebView"));
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(content);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Broadcasts the result (once) and asks the host to close.
     */
    private void finishWithResult(ArrayList<String> result)
    {
        if (resultSent)
        {
            return;
        }
        sendResult(result);
        callback.onFinish();
    }

    private void sendResult(ArrayList<String> result)
    {
        resultSent = true;
        Intent intent = new Intent(getResultAction());
        intent.putExtra("responseId", responseId);
        intent.putStringArrayListExtra("array", result);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private final RalnevanWebView.WebViewCallback webViewCallback = new RalnevanWebView.WebViewCallback()
    {
        @Override
        public void onError(int errorCode, String description)
        {
            Logger.error(TAG, "Web view error " + errorCode + ": " + description);
            finishWithResult(RalnevanWebView.createErrorResult(errorCode, description));
        }

        @Override
        public void onTimeout()
        {
            // Called on the wait timer's thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.error(TAG, "No pingback from the page in time");
                    finishWithResult(RalnevanWebView.errorResultFor(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }
            });
        }

        @Override
        public void onDocumentReady()
        {
            if (webView != null)
            {
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }
        }

        @Override
        public void onArrayReturned(List<String> array)
        {
            finishWithResult(array == null ? null : new ArrayList<String>(array));
        }

        @Override
        public void onDismissed(Activity activity)
        {
            // The page dismissed the window.
            finishWithResult(null);
        }
    };
}
