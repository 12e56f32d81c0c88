package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to sending a remote notification: the id it gave the notification, the
 * recipient and the delivery status. Strings start empty rather than null.
 */
public class RemoteNotificationResponse extends TunnelModel
{
  private static final String ID = "id";
  private static final String RECIPIENT_ID = "recipient_id";
  private static final String STATUS = "status";

  private String id = "";
  private String recipientId = "";
  private String status = "";

  public RemoteNotificationResponse()
  {
    super("RemoteNotificationResponse");
  }

  public static RemoteNotificationResponse fromJson(JSONObject json)
  {
    RemoteNotificationResponse response = new RemoteNotificationResponse();
    response.setFromJson(json);
    return response;
  }

  @Override
  public void setFromJson(JSONObject json)
  {
    this.id = json.optString(ID);
    this.recipientId = json.optString(RECIPIENT_ID);
    this.status = json.optString(STATUS);
  }

  @Override
  protected void putFields(JSONObject json) throws JSONException
  {
    json.put(ID, this.id);
    json.put(RECIPIENT_ID, this.recipientId);
    json.put(STATUS, this.status);
  }
}
