package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * The server's reply to sending a remote notification: the id it gave the notification, the
 * recipient and the delivery status. Strings start empty rather than null.
 */
public class RemoteNotificationResponse implements TunnelTransmittable
{
  private static final String ID = "id";
  private static final String RECIPIENT_ID = "recipient_id";
  private static final String STATUS = "status";

  private String id = "";
  private String recipientId = "";
  private String status = "";

  public RemoteNotificationResponse() {}

  public static RemoteNotificationResponse fromJson(JSONObject json)
  {
    RemoteNotificationResponse response = new RemoteNotificationResponse();
    response.setFromJson(json);
    return response;
  }

  public String getId() { return this.id; }

  public String getRecipientId() { return this.recipientId; }

  public String getStatus() { return this.status; }

  public void setFromJson(JSONObject json)
  {
    this.id = json.optString(ID);
    this.recipientId = json.optString(RECIPIENT_ID);
    this.status = json.optString(STATUS);
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(ID, this.id);
      json.put(RECIPIENT_ID, this.recipientId);
      json.put(STATUS, this.status);
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return json;
  }

  @Override
  public String toJsonStringForTunnel()
  {
    return TunnelWrapper.wrapJson("RemoteNotificationResponse", toJson());
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject)
  {
    setFromJson(jsonObject);
  }

  @Override
  public String toString()
  {
    return toJson().toString();
  }
}
