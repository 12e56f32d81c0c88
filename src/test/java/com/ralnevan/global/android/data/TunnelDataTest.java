package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelDataTest
{
  @Test
  public void notificationPayloadGoesToThePageAndBackWithItsExtras() throws Exception
  {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    payload.setMessage("hi there");
    payload.putExtra("badge", "3");
    JSONObject sent = new JSONObject(payload.toJsonStringForTunnel());
    assertEquals("RemoteNotificationPayload", sent.getString("__type"));
    assertEquals("badge", sent.getJSONArray("extraKeys").getString(0));
    assertTrue(sent.isNull("sound"));

    RemoteNotificationPayload back = new RemoteNotificationPayload();
    back.updateWithJsonObjectFromTunnel(sent);
    assertEquals(payload.getMessage(), back.getMessage());
    assertEquals("3", back.getExtras().get("badge"));
  }
}
