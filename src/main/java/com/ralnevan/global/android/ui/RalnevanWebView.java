/*
 * Shows a table of keyed pages in a WebView, checking each page's URL over HTTP on a worker thread
 * before loading it and showing a progress dialog fragment while it loads. Pages that issue a
 * pingback stay not ready until onDocumentLoaded is called or a 60-second timer reports a timeout;
 * other pages are marked ready as soon as the load starts. Outcomes reach the owner through
 * WebViewCallback: errors, timeout, readiness, returned string arrays and dismissal. Back presses
 * walk the WebView history and, at its start, ask the page's JavaScript to handle exit.
 * pauseProgress and resumeProgress hide the dialog and later restore it at the saved percentage.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.Toaster;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class RalnevanWebView extends WebView
{
    private Activity activity;
    
    /**
     * Key of the page presented from the constructor; when null, a warning is logged and no page
     * is loaded initially.
     */
    private String                       defaultPageKey        = null;
    /**
     * Page last presented, or the one matched after going back; it is null when back navigation
     * lands on a URL not in the table, which turns off the JavaScript exit path in
     * handleExitRequest.
     */
    private Page                        currentPage           = null;
    private boolean                     transparentBackground = false;
    /**
     * Filled by registerPages; every URL in it already has the cache-busting value applied.
     */
    private HashMap<String, Page> pageTable             = null;
    /**
     * Pending timeout for a pingback page; replaced on each successful presentPage and cleared by
     * cancelWaitTimer.
     */
    private Timer                       waitTimer             = null;
    /**
     * False from the presentation of a pingback page until markDocumentReady runs; it gates
     * handleExitRequest and makes console errors during loading fatal.
     */
    private boolean                     documentReady         = false;
    /**
     * Used without null checks in every notify path, so the callback passed to the constructor
     * must be non-null.
     */
    WebViewCallback                     callback              = null;
    private String                      progressDialogTag     =
                                                                  "ralnevan_webview_progress_dialog";
    /**
     * Created lazily by showProgress and reused for all later loads.
     */
    private ProgressDialogFragment      progressDialog        = null;
    /**
     * Set by pauseProgress and read by resumeProgress; markDocumentReady clears it so a finished
     * load is not shown again.
     */
    private boolean                     progressWasShowing    = false;
    private int                         savedProgress         = 0;
    
    /**
     * onTimeout is called on the wait timer's own background thread, not on the UI thread.
     */
    public interface WebViewCallback {
        void onError(int errorCode, String description);
        void onTimeout();
        void onDocumentReady();
        void onArrayReturned(List<String> array);
        void onDismissed(Activity activity);
    }
    
    public RalnevanWebView(final Activity activity, String defaultPageKey, HashMap<String, com.ralnevan.global.android.ui.RalnevanWebView.Page> pages, WebViewCallback webViewCallback)
    {
        super(activity);
        this.activity = activity;
        callback = webViewCallback;
        this.defaultPageKey = defaultPageKey;
        
        if (this.defaultPageKey == null)
        {
            Logger.warn("RalnevanWebView", "Default page key passed to constructor is null!");
        }

        // Pages must be registered before presentPage runs, because it looks the key up in
        // pageTable.
        registerPages(pages);
        
        if (this.defaultPageKey != null) {
            Logger.verbose("RalnevanWebView", "Default page key: " + this.defaultPageKey);
            // Starts the first load; the URL check completes asynchronously on a worker thread.
            presentPage(activity, this.defaultPageKey);
        }
        
        setWebViewClient(new JsTunnelResponder(this));
        
        // Progress ticks also act as a late check: a finishing activity closes the dialog, and a
        // lost network closes it and reports NETWORK_UNAVAILABLE again on every tick while the
        // network stays down.
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (activity.isFinishing()) 
                {
                    dismissProgress();
                }
                else if (!Ralnevan.__private.hasNetwork()) 
                {
                    dismissProgress();
                    callback.onError(ErrorMap.NETWORK_UNAVAILABLE
                        .getCode(), ErrorMap.NETWORK_UNAVAILABLE
                        .getLocalizedDescription());
                } 
                else 
                {
                    setDialogProgress(newProgress);
                }
            }
        });
        
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
        
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // Passing true clears the disk cache files too, which works together with the
        // cache-busting URLs to force fresh loads.
        clearCache(true);
        
        if (transparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.BLACK);
        }
        
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        
        // disable the hardware acceleration for API Level >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType is looked up by reflection; any failure in the lookup or the call is
            // caught and only logged, leaving the default layer type in place.
            try {
                Method method = this.getClass().getMethod("setLayerType",
                        new Class[] {int.class, Paint.class});
                Logger.verbose("RalnevanWebView", "Disabling hardware acceleration for WebView.");
                // A null Paint is passed because the software layer needs no paint settings.
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e) {
                Logger.info("RalnevanWebView", "Couldn't disable hardware acceleration", e);
            }
        } else {
            Logger.info("RalnevanWebView", "API level too low to disable hardware acceleration; omitting.");
        }
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_AUTO);
    }
    
    /**
     * These relay methods let code that holds only this view reach the owner's callback.
     */
    public void notifyArrayReturned (List<String> array) {
        callback.onArrayReturned(array);
    }
    
    public void notifyDismissed (Activity activity) {
        callback.onDismissed(activity);
    }
    
    public boolean isDocumentReady() {
        return documentReady;
    }
    
    public Activity getActivity() {
        return activity;
    }
    
    public void notifyError(int errorCode, String description) {
        callback.onError(errorCode, description);
    }
    
    /**
     * A URL plus an internal flag. Internal pages issue a pingback and get JS exit handling;
     * external pages are opened outside this WebView. The parcel order (string, then int) must
     * match between writeToParcel and the Parcel constructor. It is Serializable too, because
     * RalnevanWebViewActivity passes the page table as a Serializable extra.
     */
    public static class Page implements Parcelable, java.io.Serializable {
        private String url = "";
        private boolean internal = true;
        
        /**
         * Reads the fields in the same order writeToParcel writes them; any nonzero int reads back
         * as internal.
         */
        private Page (final Parcel in) {
            url = in.readString();
            internal = (in.readInt() != 0);
        }
        
        /**
         * Android uses CREATOR to rebuild a Page from a Parcel; because of the raw Creator type,
         * newArray is declared as returning Object[].
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<Page> CREATOR = new Creator() {
            
            @Override
            public Object[] newArray(int size) {
                return new Page[size];
            }
            
            @Override
            public Page createFromParcel(Parcel source) {
                return new Page(source);
            }
        };
        
        public Page (final String url, boolean internal) {
            this.url = url;
            this.internal = internal;
        }

        public Page (final String url) {
            this(url, true);
        }
        
        public String getUrl() {
            return url;
        }
        
        /**
         * Uses the same flag as isInternal: presentPage waits for a pingback only from internal
         * pages.
         */
        public boolean issuesPingback() {
            return internal;
        }
        
        public boolean isInternal() {
            return internal;
        }
        
        public boolean isExternal() {
            return !isInternal();
        }
        
        /**
         * Treats the URL as a format string with the cache-busting text as its single argument.
         * For example, a URL ending in "?%s" with "cacheBuster=4217" becomes one ending in
         * "?cacheBuster=4217" and returns true; a URL with no format specifier is left unchanged
         * and returns false.
         */
        public boolean formatUrl(String cacheBuster) {
            boolean formatted = false;
            if (url != null && cacheBuster != null) {
                String newUrl = String.format(url, cacheBuster);
                formatted = !newUrl.equals(url);
                url = newUrl;
            }
            return formatted;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(internal ? 1 : 0);
        }            
    }
    
    private void registerPages (HashMap<String, Page> pages)
    {
        // Produces one random value from 0 to 99999 for this whole call, so every page registered
        // together gets the same cache buster.
        String cacheBuster = String.format("cacheBuster=%1$d", new Random().nextInt(100000));
        pageTable = new HashMap<String, Page>();
        for (Iterator<String> it = pages.keySet().iterator(); it.hasNext();)
        {
            String key = it.next();
            Object page = pages.get(key);
            Page p = null;
            
            // Generic types are not checked at run time, so the map may still hold Strings. The
            // exact class is compared, which means a Page subclass falls into the drop branch.
            Class<? extends Object> pageClass = page.getClass();
            if (pageClass == Page.class) {
                p = (Page) page;
            } else if (pageClass == String.class){
                Logger.warn("RalnevanWebView", "Page with key '"+ key +"' is a string. Creating Page object for it.");
                String url = (String) page;
                p = new Page(url);
            } else {
                Logger.error("RalnevanWebView", "Page with key '"+ key +"' is not a Page or String object. Dropping it.");
            }
            
            if (p != null) {
                Logger.verbose("RalnevanWebView", "Page with key '"+ key +"' added. (Issues pingback: "+ p.issuesPingback() +")");
                // Formatting happens once here, so getUrl and the back-navigation matching both
                // see the already formatted URL.
                p.formatUrl(cacheBuster);
                pageTable.put(key, p);
            }
        }
    }
    
    /**
     * Returns true when the press was handled, either by going back in history or by the
     * JavaScript exit path; false tells the caller to run its default back handling.
     */
    public boolean handleBackPressed()
    {
        boolean consumed = false;
        if (canGoBack())
        {
            WebBackForwardList history = copyBackForwardList();
            // The target is the entry just before the current one; for example, current index 3
            // gives target 2, whose URL is read before goBack changes the list.
            int targetIdx = history.getCurrentIndex() - 1;
            String targetUrl = "?";
            if (targetIdx >= 0) {
                targetUrl = history.getItemAtIndex(targetIdx).getUrl();
            }
            Logger.info("RalnevanWebView", "WebView go back to " + targetUrl);
            goBack();
            
            // currentPage is matched by exact string comparison against registered URLs; if there
            // is no match it stays null, so a later exit request at the start of history is not
            // consumed.
            Iterator<Map.Entry<String, Page>> it = pageTable.entrySet().iterator();
            currentPage = null;
            while (it.hasNext()) {
                Map.Entry<String, Page> entry = it.next();
                if (entry.getValue().getUrl().equals(targetUrl)) {
                    currentPage = entry.getValue();
                    break;
                }
            }
            
            consumed = true;
        }
        else
        {
            // At the start of history, exit is handled only for a ready internal page.
            consumed = handleExitRequest();
        }
        return consumed;
    }

    final boolean handleExitRequest()
    {
        boolean consumed = false;
        // External pages and pages still waiting for their pingback return false here and leave
        // the back press to the caller.
        if (documentReady && (null != currentPage) && currentPage.isInternal())
        {
            // Invoke the js function 'handleExit' if it exists, if not dismiss
            // the window.
            Logger.info("RalnevanWebView", "Have to exit app, handle exit");
            // Calls the page's handleExit when one is defined; otherwise it falls back to
            // JSUIWindow.dismissWindow from the page.
            String js = "javascript:(function() { " +
            		"if (typeof handleExit == 'function') {" +
            		"handleExit();" +
            		"} else { " +
            		"JSUIWindow.dismissWindow(); " +
            		"}})()";
            loadUrl(js);
            consumed = true;
        }
        return consumed;
    }
    
    /**
     * A missing table or unknown key is only logged: no dialog is shown and no callback fires.
     */
    public void presentPage (final Activity activity, String key)
    {
        if (pageTable != null) 
        {
            final Page page = pageTable.get(key);
            final String url = (page == null) ? null : page.getUrl();
            
            if (url != null)
            {
                // The dialog appears at 0 before the check, so every branch below ends by
                // dismissing it, marking the page ready, or leaving it for the pingback or the
                // timeout.
                showProgress(0);
                final String urlKey = key;
                
                // The HTTP check runs off the UI thread because Android forbids network calls on
                // the main thread; the outcome is handled back on the UI thread through
                // runOnUiThread.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        final RalnevanWebViewActivityShard.PingUrlResult result = checkUrlResponse(url);
                        activity.runOnUiThread(new Runnable() 
                        {
                            public void run()
                            {
                                if (result.isSuccess()) 
                                {
                                    // Cancels any timer left from an earlier page so its timeout
                                    // cannot fire against this one.
                                    cancelWaitTimer();
                                    if (page.issuesPingback()) 
                                    {
                                        documentReady = false;
                                        waitTimer = new Timer("waitForDocumentReady");
                                        // 60000 ms is 60 seconds; if onDocumentLoaded has not
                                        // cancelled the timer by then, onTimeout fires and the
                                        // dialog is dismissed from the timer thread.
                                        waitTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() 
                                            {
                                                callback.onTimeout();
                                                dismissProgress();
                                            }
                                        }, 60000L);
                                    } 
                                    else 
                                    {
                                        // Pages without a pingback count as ready right away,
                                        // before their content has finished loading.
                                        markDocumentReady();
                                    }
                                    if (page.isExternal())
                                    {
                                    	JsTunnelResponder.openExternalUrl(getContext(), url);
                                    }
                                    else
                                    {
                                    	loadUrl(url);
                                    }
                                    
                                    Logger.verbose("RalnevanWebView", "Load page with key '" + urlKey
                                                    + "'. URL: " + url);
                                    // Set only on success, so a failed check keeps the previous
                                    // page as current.
                                    currentPage = page;
                                } 
                                else if (result.isNetworkFailure()) 
                                {
                                    // A network failure only shows a toast and does not call the
                                    // callback, unlike the invalid-response branch.
                                    dismissProgress();
                                    Toaster.makeFromResId(
                                        activity,
                                        Ralnevan.__private
                                            .getStringId("no_network_message"))
                                        .show();
                                }
                                else 
                                {
                                    dismissProgress();
                                    Logger.error("RalnevanWebView", "Page with key '"
                                                    + urlKey
                                                    + "' gave invalid response. URL: "
                                                    + url);
                                    // -1 marks an invalid URL response; onConsoleMessage uses -3
                                    // for console errors during loading.
                                    callback.onError(-1,
                                        "Invalid URL response.");
                                }
                            }
                        });
                    }
                }).start();
            }
            else
            {
                Logger.error("RalnevanWebView", "Cannot present page. No page with key '" +
                        key + "' found.");
            }
        }
        else
        {
            Logger.error("RalnevanWebView", "Cannot present page. Page table is null.");
        }
    }
    
    /**
     * Returns a result for every path instead of throwing: a missing context, connectivity manager
     * or active network each gets its own value, and exceptions are mapped to ConnectToUrlFailed
     * or GeneralException.
     */
    private RalnevanWebViewActivityShard.PingUrlResult checkUrlResponse(String url)
    {
        Logger.info("RalnevanWebView", "Checking HTTP response of GET " + url.toString());
        RalnevanWebViewActivityShard.PingUrlResult result;
    
        // bypass check for file:/// URLs
        if (url.startsWith("file:///")) {
            result = RalnevanWebViewActivityShard.PingUrlResult.Success;
            return result;
        }
        try
        {
            Context context = getContext();
            if (null != context)
            {
                ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
    
                if (cm != null)
                {
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (netInfo != null ) {
                        if (netInfo.isConnectedOrConnecting())
                        {
                            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                                .openConnection();
                            // setFollowRedirects is static and applies to every HttpURLConnection
                            // in the process, not just this one.
                            HttpURLConnection.setFollowRedirects(true);
                            // The 30-second limit covers only establishing the connection.
                            connection.setConnectTimeout(30000);
                            connection.connect();
                            int code = connection.getResponseCode();
                            connection.disconnect();
    
                            // Only the final status after redirects counts: 204 gives Success,
                            // while 404 or 500 gives InvalidResponseCodeReturned.
                            result = (code >= 200 && code < 300) ? RalnevanWebViewActivityShard.PingUrlResult.Success
                                : RalnevanWebViewActivityShard.PingUrlResult.InvalidResponseCodeReturned;
                                
                            Logger.info("RalnevanWebView",
                                    "Response Code for " + code + " -> "
                                        + ((result == RalnevanWebViewActivityShard.PingUrlResult.Success) ? "ok"
                                            : "not ok"));
                        }
                        else
                        {
                            Logger.info("RalnevanWebView", "Network not connected.");
                            result = RalnevanWebViewActivityShard.PingUrlResult.NetworkNotConnected;
                        }
                    }
                    else
                    {
                        Logger.info("RalnevanWebView", "No network");
                        result = RalnevanWebViewActivityShard.PingUrlResult.NetworkUnavailable;
                    }
                }
                else
                {
                    Logger.info("RalnevanWebView", "No ConnectivityManager");
                    result = RalnevanWebViewActivityShard.PingUrlResult.NoConnectivityManager;
                }
            }
            else
            {
                Logger.info("RalnevanWebView", "No Context");
                result = RalnevanWebViewActivityShard.PingUrlResult.NoContext;
            }
        }
        catch (IOException e)
        {
            Logger.info("RalnevanWebView",
                "Error checking HTTP response for " + url.toString(), e);
            result = RalnevanWebViewActivityShard.PingUrlResult.ConnectToUrlFailed;
        }
        catch (Exception e)
        {
            Logger.info("RalnevanWebView", "Exception when validating url " + url
                + "\n", e);
            result = RalnevanWebViewActivityShard.PingUrlResult.GeneralException;
        }
        return result;
    }
    
    /**
     * Clears progressWasShowing before dismissing so that a later resumeProgress does not bring
     * the finished dialog back.
     */
    private void markDocumentReady()
    {
        documentReady = true;
        progressWasShowing = false;
        dismissProgress();
        callback.onDocumentReady();
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Does nothing when no timer is pending; purge drops the cancelled task from the timer's
     * queue.
     */
    final void cancelWaitTimer()
    {
        if (waitTimer != null)
        {
            waitTimer.cancel();
            waitTimer.purge();
            waitTimer = null;
        }
    }
    
    /**
     * Entry point for the page's loaded pingback; cancelling the timer first stops onTimeout from
     * also firing.
     */
    public void onDocumentLoaded()
    {
        Logger.verbose("RalnevanWebView", "Document loaded pingback received.");
        cancelWaitTimer();
        markDocumentReady();
    }
    
    /**
     * A console error before the document is ready is reported as error -3; after that point,
     * errors are only logged.
     */
    public void onConsoleMessage(String message, boolean isError) 
    {
        if (isError && !documentReady) 
        {
            Logger.error("RalnevanWebView", "console.error() on document load. Tearing down WebView");
            callback.onError(-3, message);
        }
        if (isError) 
        {
            Logger.error("RalnevanWebView", message);
        } 
        else 
        {
            Logger.verbose("RalnevanWebView", message);
        }
    }

    /**
     * Reuses the existing fragment; reset clears any paused or pending-dismiss state left from the
     * previous load.
     */
    private void showProgress(int initialPercentage)
    {
        if (progressDialog == null) 
        {
            progressDialog = new ProgressDialogFragment(this.activity);
        }
        progressDialog.reset();
        
        progressDialog.setCancelable(false);
        
        // Skips show when the fragment is already attached, so repeated presentations reuse the
        // visible dialog.
        if (progressDialog != null && !progressDialog.isAdded()) 
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment show");
            progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), progressDialogTag);
        }
        // Values outside 0 to 100 leave the progress at the 0 that reset set; for example, -1
        // skips the update.
        if (initialPercentage >= 0 && initialPercentage <= 100) 
        {
            setDialogProgress(initialPercentage);
        }
    }
    
    public void dismissProgress()
    {
        // Only an attached fragment is dismissed; otherwise this does nothing.
        if (progressDialog != null && progressDialog.isAdded()) 
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment dismiss");
            progressDialog.dismissWhenPossible();
        }
    }
    
    private void setDialogProgress(int progress)
    {
        if (progressDialog != null) 
        {
            Logger.verbose("RalnevanWebView", "ProgressDialogFragment set progress to " + progress);
            progressDialog.updateProgress(progress);
        }
    }
    
    /**
     * Records the percentage only if the dialog was attached, then always requests dismissal,
     * which is deferred if the fragment is already paused.
     */
    public void pauseProgress()
    {
        progressWasShowing = (progressDialog != null && progressDialog.isAdded());
        if (progressWasShowing) 
        {
            savedProgress = progressDialog.getProgress();
        }
        if (progressDialog != null)
        {
            progressDialog.dismissWhenPossible();
        }
    }

    /**
     * Shows the dialog again only if pauseProgress found it showing and it is not attached now. It
     * uses the higher of the saved and current progress; for example, saved 40 and current 55
     * reopen at 55, and a value of 100 leaves it closed.
     */
    public void resumeProgress()
    {
        if (progressWasShowing) 
        {
            progressWasShowing = false;
            if (progressDialog == null || !progressDialog.isAdded()) 
            {
                int lastProgress = Math.max(savedProgress, progressDialog.getProgress());
                if (lastProgress < 100) 
                {
                    showProgress(lastProgress);
                }
            }
        }
    }
    
    /**
     * Wraps a ProgressDialog that cannot be cancelled, and defers dismissal while paused so it is
     * not dismissed after the host stops.
     */
    final class ProgressDialogFragment extends DialogFragment
    {
        private Context context = null;
        private boolean started = false;
        /**
         * Holds the last requested percentage, even before the dialog exists, so onStart can apply
         * it.
         */
        private int progress = 0;
        private boolean paused = false;
        /**
         * Set when dismissal was requested while paused; onResume acts on it.
         */
        private boolean dismissPending = false;
        
        public ProgressDialogFragment(Context context) {
            this.context = context;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment onCreateDialog");
            // The search key is swallowed both here and in the key listener below, so it can
            // neither close nor act on the dialog.
            ProgressDialog dialog = new ProgressDialog(this.context)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    {
                        Logger.info("RalnevanWebView",
                            "WebView - progressDialog onKeyDown - Search - Swallow");
                        return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }
            };
            
            dialog.setTitle(Ralnevan.__private.getStringId("please_wait"));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
                {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    {
                        Logger.info("RalnevanWebView",
                            "ProgressDialogFragment onKeyDown - Search - Swallow");
                        return true;
                    }
                    return false;
                }
            });
            
            // Together with setCanceledOnTouchOutside(false), this leaves no user gesture that
            // closes the dialog.
            dialog.setCancelable(false);
            
            return dialog;
        }
        
        @Override
        public void onStart()
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment onStart");
            super.onStart();
            this.started = true;
            // Applies any progress that was stored before the dialog existed.
            updateProgress(progress);
        }

        @Override
        public void onResume()
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment onResume");
            super.onResume();
            paused = false;
            // Completes a dismissal that was requested while the fragment was paused.
            if (dismissPending) 
            {
                dismissWhenPossible();
            }
        }
        
        @Override
        public void onPause()
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment onPause");
            paused = true;
            super.onPause();
        }

        // Defers the dismissal until the fragment is resumed again.
        public void dismissWhenPossible()
        {
            // While paused, dismissal is only recorded; otherwise it goes to onDismiss with a null
            // dialog, but only after onStart has run and a dialog exists.
            Logger.info("RalnevanWebView", "ProgressDialogFragment dismissAllowingStateLoss");
            if (paused)
            {
                dismissPending = true;
            }
            else 
            {
                if (started && getDialog() != null)
                {
                    onDismiss(null);
                }
            }
        }

        @Override
        public void dismiss()
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment dismiss");
            // Uses the same paused and started guards as dismissWhenPossible, but calls the
            // framework dismiss.
            if (paused) 
            {
                dismissPending = true;
            }
            else 
            {
                if (started && getDialog() != null)
                {
                    super.dismiss();
                }
            }
        }
        
        /**
         * started is kept, because it reflects the fragment's own lifecycle rather than one load.
         */
        public void reset() {
            Logger.info("RalnevanWebView", "ProgressDialogFragment reset");
            paused = false;
            dismissPending = false;
            progress = 0;
        }
        
        public void updateProgress(int progress)
        {
            Logger.info("RalnevanWebView", "ProgressDialogFragment setProgress("
                + progress + ")");
            
            // The value is stored even when it cannot be shown, for onStart to apply later.
            this.progress = progress;
            ProgressDialog dialog = (ProgressDialog) getDialog();
            if (started && dialog != null)
            {
                dialog.setProgress(progress);
            }
            else
            {
                Logger.error("RalnevanWebView", "ProgressDialogFragment dialog not created yet, can't set progress!");
                // A dialog that exists before onStart and is told 100 is dismissed instead of
                // being updated.
                if (dialog != null && progress == 100) {
                    dismissWhenPossible();
                }
            }
        }
        
        public int getProgress() 
        {
            return progress;
        }
    }
    
    /**
     * Builds a three-element list of the error status ordinal, the code and the description; for
     * example, code -1 with "Invalid URL response." gives the ordinal text, "-1" and that message.
     */
    public static ArrayList<String> createErrorResult(int code, String description) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(DismissableAPIStatus.error.ordinal()));
        args.add(String.valueOf(code));
        args.add(description);
        return args;
    }

    /**
     * Takes the code and the localized description from the ErrorMap entry.
     */
    public static ArrayList<String> errorResultFor (ErrorMap errorMap) {
        return createErrorResult(errorMap.getCode(), errorMap.getLocalizedDescription());
    }
}
