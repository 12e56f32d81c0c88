package com.ralnevan.start;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's web view engine, as far as the start needs one: Robolectric's web view, which
 * records each page it is asked to show so that {@link Device} loads it, and keeps the history of
 * the pages shown.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    /** Each navigation asked for since the device last looked: the web view and its URL. */
    static final List<Object[]> navigations = new ArrayList<Object[]>();

    @RealObject private WebView view;

    /** Within goBackOrForward, whose single steps show nothing. */
    private boolean moving;

    /** The title of the page shown, as the device read it. */
    String title;

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (url != null && !url.startsWith("javascript:")) {
            // A page shown is a step of the history, as back and forward move in it.
            pushEntryToHistory(url);
        }
        record(url);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        record(getUrl());
    }

    @Implementation
    @Override
    protected void goBack() {
        String before = getUrl();
        super.goBack();
        recordMove(before);
    }

    /** Only the page reached shows. */
    @Implementation
    @Override
    protected void goBackOrForward(int steps) {
        String before = getUrl();
        moving = true;
        super.goBackOrForward(steps);
        moving = false;
        recordMove(before);
    }

    @Implementation
    @Override
    protected void goForward() {
        String before = getUrl();
        super.goForward();
        recordMove(before);
    }

    /** A move in the history shows the page it reaches, if any. */
    private void recordMove(String before) {
        if (!moving && getUrl() != null && !getUrl().equals(before)) {
            record(getUrl());
        }
    }

    private void record(String url) {
        synchronized (navigations) {
            navigations.add(new Object[] {view, url});
        }
    }
}
