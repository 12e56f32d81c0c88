package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;

import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;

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

  @Test
  public void parcelableUserKeepsTheProfileFieldsThroughAParcel() throws Exception
  {
    MBUUser user = new MBUUser();
    user.setFromJson(new JSONObject(
        "{\"user_id\":\"42\",\"nickname\":\"kit\",\"first_name\":\"Kit\",\"email\":\"k@example.com\",\"optin\":true}"));
    MBUParcelableUser parcelable = MBUParcelableUser.fromJson(user.toJson());
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(parcelable, 0);
    parcel.setDataPosition(0);
    MBUUser back = parcel.readParcelable(MBUParcelableUser.class.getClassLoader());
    assertTrue(back instanceof MBUParcelableUser);
    assertEquals("42", back.getId());
    assertEquals("Kit", back.getFirstName());
    assertEquals("k@example.com", back.getEmail());
    assertTrue(back.isOptedIn());
  }
}
