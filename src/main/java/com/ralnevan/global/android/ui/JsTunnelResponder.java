package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The WebViewClient of RalnevanWebView and both ends of the JS tunnel.
 * <p>
 * Page to native: the page navigates to {@value #TUNNEL_SCHEME} followed by the URL-encoded JSON
 * array of its messages (each {"interface", "method", "parameterValues", "functions"}), e.g.
 * <code>location.href = "jstunnel:" + encodeURIComponent(JSON.stringify(messages))</code>. The
 * navigation is cancelled and the messages go to JsTunnel.dispatchMessages.
 * <p>
 * Native to page: an answer {"parameterValues": [...], "callback": "id"} is passed to the page's
 * JS function {@value #RESPONSE_FUNCTION}, on the UI thread.
 */
public class JsTunnelResponder extends WebViewClient
{
    private static final String TAG = "JsTunnelResponder";

    private static final String TUNNEL_SCHEME = "jstunnel:";
    private static final String RESPONSE_FUNCTION = "JsTunnel.onResponse";

    private final RalnevanWebView webView;

    public JsTunnelResponder(RalnevanWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url != null && url.startsWith(TUNNEL_SCHEME))
        {
            String payload;
            try
            {
                payload = URLDecoder.decode(url.substring(TUNNEL_SCHEME.length()), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.error(TAG, "Cannot decode tunnel message", e);
                return true;
            }
            catch (IllegalArgumentException e)
            {
                Logger.error(TAG, "Malformed tunnel message: " + url, e);
                return true;
            }
            JsTunnel.dispatchMessages(webView, webView.getActivity(), payload);
            return true;
        }
        // Other pages load in this web view.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Logger.error(TAG, "Error " + errorCode + " loading " + failingUrl + ": " + description);
        webView.notifyError(errorCode, description);
    }

    /**
     * Hands an answer to the page. Callbacks arrive on any thread, so the script is loaded on the
     * UI thread of the web view's activity. A javascript: URL is percent-decoded before it runs, so
     * each % of the answer is sent as %25.
     */
    public static void respond(final RalnevanWebView webView, final String json)
    {
        Logger.verbose(TAG, "Tunnel response: " + json);
        final String script = "javascript:" + RESPONSE_FUNCTION + "(" + json.replace("%", "%25") + ")";
        webView.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(script);
            }
        });
    }

    /**
     * Opens the URL outside the web view, in whichever app handles it (the browser for web pages).
     */
    public static void openExternalUrl(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.error(TAG, "No activity to open " + url, e);
        }
    }
}
