/*
 * Checks how data objects cross to the page and back. A RemoteNotificationPayload makes two round
 * trips, through the tunnel JSON and through toJsonObject and fromJSON. A User is filled from page
 * JSON and must print its nickname. A featured Game without its image must throw and report no
 * featured image.
 */
package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
    // The tunnel form names the class in __type, lists extra keys in extraKeys, and writes the
    // unset sound as JSON null.
    JSONObject sent = new JSONObject(payload.toJsonStringForTunnel());
    assertEquals("RemoteNotificationPayload", sent.getString("__type"));
    assertEquals("badge", sent.getJSONArray("extraKeys").getString(0));
    assertTrue(sent.isNull("sound"));

    RemoteNotificationPayload back = new RemoteNotificationPayload();
    // A fresh payload filled only from the sent JSON must regain the message and the badge extra.
    back.updateWithJsonObjectFromTunnel(sent);
    assertEquals(payload.getMessage(), back.getMessage());
    assertEquals("3", back.getExtras().get("badge"));
  }

  @Test
  public void notificationPayloadComesBackFromItsJson() throws Exception
  {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    payload.setMessage("Your turn & mine!");
    // The "&" in the message must come back unchanged from the plain JSON form.
    assertEquals("Your turn & mine!", RemoteNotificationPayload.fromJSON(payload.toJsonObject()).getMessage());
  }

  @Test
  public void aUserFromThePagePrints() throws Exception
  {
    User user = new User();
    user.updateWithJsonObjectFromTunnel(new JSONObject("{\"uid\":\"1002\",\"nickname\":\"bob\"}"));
    // Concatenating with "" calls toString, which must include the nickname read from the page.
    assertTrue(("" + user).contains("bob"));
  }

  @Test
  public void aFeaturedGameWithoutItsImageIsRefusedAndHasNone() throws Exception
  {
    Game game = new Game();
    try {
      // featured is true but no featured image is given, so the update must throw a
      // RuntimeException.
      game.updateWithJsonObjectFromTunnel(new JSONObject("{\"id\":\"3\",\"publisher\":\"p\",\"description\":\"d\","
          + "\"name\":\"n\",\"package_name\":\"x.y\",\"icon_url\":\"/i.png\",\"featured\":true}"));
      fail();
    } catch (RuntimeException e) {
      // Even after the failed update, the game reports no featured image.
      assertFalse(game.isFeaturedWithImage());
    }
  }
}
