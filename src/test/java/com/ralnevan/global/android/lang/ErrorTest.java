/*
 * Checks how Error gets its texts and how it is carried. After ErrorMap.Init with a context, the
 * localized description comes from the app's string resources. Otherwise it stays the English
 * ErrorMap description. An Error must keep its code, texts and cause through a Parcel, and it goes
 * to the page as JSON with __type "Error". ServerError uses the server's own message when no
 * resource matches its code.
 */
package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Parcel;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest
{
  @Test
  public void errorMapCodeBecomesTheAppsTextAndSurvivesAParcel() throws Exception
  {
    // Init with the application lets codes be looked up in its string resources, such as
    // error_20001 below.
    ErrorMap.Init(RuntimeEnvironment.getApplication());
    String text = RuntimeEnvironment.getApplication().getString(
        com.ralnevan.ww.a819.d2_android.R.string.error_20001);
    // getMessage gives the English ErrorMap description, while getLocalizedDescription gives the
    // resource text for 20001.
    Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, new java.io.IOException("down"));
    assertEquals(20001, error.getCode());
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getDescription(), error.getMessage());
    assertEquals(text, error.getLocalizedDescription());

    // The Parcel must be rewound to position 0 after writing, or reading would start at its end.
    Parcel parcel = Parcel.obtain();
    error.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Error back = Error.CREATOR.createFromParcel(parcel);
    assertEquals(20001, back.getCode());
    assertEquals(error.getDescription(), back.getDescription());
    assertEquals(text, back.getLocalizedDescription());
    // The cause comes back from the Parcel with its message, "down".
    assertEquals("down", back.getCause().getMessage());

    // The same error as the page receives it: its code plus the type name in __type.
    JSONObject tunnel = new JSONObject(error.toJsonStringForTunnel());
    assertEquals(20001, tunnel.getInt("code"));
    assertEquals("Error", tunnel.getString("__type"));
  }

  @Test
  public void serverErrorShowsTheServersMessageWhenTheAppHasNoTextForItsCode()
  {
    ErrorMap.Init(RuntimeEnvironment.getApplication());
    // Code 10001 has its own resource text, which wins over the server's message.
    ServerError known = new ServerError(10001, "server said so");
    assertEquals(RuntimeEnvironment.getApplication().getString(
        com.ralnevan.ww.a819.d2_android.R.string.error_10001), known.getLocalizedDescription());
    // Code 117 has no resource, so the server's "name taken" is both the message and the localized
    // text.
    ServerError unknown = new ServerError(117, "name taken");
    assertEquals("name taken", unknown.getMessage());
    assertEquals("name taken", unknown.getLocalizedDescription());
  }

  @Test
  public void initWithoutAContextKeepsTheEnglishText()
  {
    // With a null context, the message is the very same String object as the ErrorMap description,
    // as assertSame checks.
    ErrorMap.Init(null);
    assertSame(ErrorMap.BAD_REQUEST.getDescription(), new Error(ErrorMap.BAD_REQUEST).getMessage());
  }
}
