/*
 * Sends page messages to the SDK the way a page does, by navigating to a jstunnel: URL that
 * JsTunnelResponder intercepts. Answers come back as a javascript: URL that calls
 * JsTunnel.onResponse, read from the web view's last loaded URL. A dismissAndReturnArrayToNative
 * message goes instead to the web view held by RalnevanWebViewRegistry and reaches
 * onArrayReturned. tearDown clears that registry so no test sees another's web view.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsTunnelTest
{
  /**
   * Built afresh before each test with no pages; only onArrayReturned records anything.
   */
  private RalnevanWebView webView;
  /**
   * Each array the page returns through dismissAndReturnArrayToNative, in arrival order.
   */
  private final List<List<String>> returned = new ArrayList<List<String>>();

  @Before
  public void setUp()
  {
    // Answers carry ErrorMap codes, so the map must be set up first.
    ErrorMap.Init(RuntimeEnvironment.getApplication());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    webView = new RalnevanWebView(activity, null, new HashMap<String, RalnevanWebView.Page>(),
        new RalnevanWebView.WebViewCallback() {
          public void onError(int errorCode, String description) {}
          public void onTimeout() {}
          public void onDocumentReady() {}
          public void onArrayReturned(List<String> array) { returned.add(array); }
          public void onDismissed(Activity activity) {}
        });
  }

  @After
  public void tearDown()
  {
    // The registry would otherwise keep this test's web view for the next test.
    RalnevanWebViewRegistry.setWebView(null);
  }

  /** Navigates as the page does: "jstunnel:" + encodeURIComponent(JSON.stringify(messages)). */
  private boolean send(String messages) throws Exception
  {
    // URLEncoder writes a space as "+", so it is replaced by %20, as encodeURIComponent does. A
    // real "+" is already %2B, so "cb 7+ü" arrives intact.
    String encoded = URLEncoder.encode(messages, "UTF-8").replace("+", "%20");
    // true means the URL was taken over rather than loaded.
    return new JsTunnelResponder(webView).shouldOverrideUrlLoading(webView, "jstunnel:" + encoded);
  }

  @Test
  public void pageMessageIsDispatchedAndAnsweredWithStatusErrorAndValuesToItsCallback() throws Exception
  {
    // The first message names no method and is skipped; the second still runs.
    assertTrue(send("[{\"interface\":\"Profanity\"},"
        + "{\"interface\":\"Profanity\",\"method\":\"checkProfanity\","
        + "\"parameterValues\":[\"\",\"cb 7+\u00fc\"],\"functions\":[1]}]"));

    // The answer is loaded into the web view as a javascript: URL.
    String url = shadowOf(webView).getLastLoadedUrl();
    String prefix = "javascript:JsTunnel.onResponse(";
    assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
    // The JSON argument between "JsTunnel.onResponse(" and the final ")".
    JSONObject answer = new JSONObject(url.substring(prefix.length(), url.length() - 1));
    // functions [1] marks the second parameter as the callback, so its text comes back unchanged.
    assertEquals("cb 7+\u00fc", answer.getString("callback"));
    JSONArray values = answer.getJSONArray("parameterValues");
    // Status, error and the check result. Checking the empty text "" fails with MISSING_DATA and
    // false.
    assertEquals(3, values.length());
    // The status travels as its ordinal.
    assertEquals(SimpleAPIStatus.error.ordinal(), values.getInt(0));
    assertEquals(ErrorMap.MISSING_DATA.getCode(), values.getJSONObject(1).getInt("code"));
    assertFalse(values.getBoolean(2));
  }

  @Test
  public void pageReturnsItsArrayToTheRegisteredWebViewWithoutAnAnswer() throws Exception
  {
    // dismissAndReturnArrayToNative finds its web view through the registry.
    RalnevanWebViewRegistry.setWebView(webView);
    assertTrue(send("[{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\","
        + "\"parameterValues\":[[\"2\",\"117\",\"name taken\"]],\"functions\":[]}]"));

    // The inner array is the one parameter, delivered once.
    assertEquals(1, returned.size());
    assertEquals(Arrays.asList("2", "117", "name taken"), returned.get(0));
    // Returning an array loads no answer URL.
    assertNull(shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void onlyTunnelUrlsAreTakenOverAndBrokenMessagesAreDropped() throws Exception
  {
    RalnevanWebViewRegistry.setWebView(webView);
    JsTunnelResponder responder = new JsTunnelResponder(webView);
    // Other URLs return false, so the web view loads them itself.
    assertFalse(responder.shouldOverrideUrlLoading(webView, "https://127.0.0.1/webview/registration.html"));
    // A bad percent-escape is still taken over, but nothing runs.
    assertTrue(responder.shouldOverrideUrlLoading(webView, "jstunnel:%zz"));
    // Not an array of messages.
    assertTrue(send("{\"interface\":\"JSUIWindow\",\"method\":\"dismissAndReturnArrayToNative\","
        + "\"parameterValues\":[[\"0\"]]}"));

    // Neither the bad escape nor the non-array message reached the web view.
    assertTrue(returned.isEmpty());
    assertNull(shadowOf(webView).getLastLoadedUrl());
  }
}
