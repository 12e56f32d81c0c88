package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * A Facebook friend of the user: the Facebook id and name. Strings start empty rather than null.
 */
public class FacebookUser implements TunnelTransmittable
{
  private static final String ID = "id";
  private static final String NAME = "name";

  private String id = "";
  private String name = "";

  public FacebookUser() {}

  public FacebookUser(String id, String name)
  {
    this.id = (id != null) ? id : "";
    this.name = (name != null) ? name : "";
  }

  public static FacebookUser fromJson(JSONObject json)
  {
    FacebookUser user = new FacebookUser();
    user.setFromJson(json);
    return user;
  }

  public String getId() { return this.id; }

  public String getName() { return this.name; }

  public void setFromJson(JSONObject json)
  {
    this.id = json.optString(ID);
    this.name = json.optString(NAME);
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(ID, this.id);
      json.put(NAME, this.name);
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
    return TunnelWrapper.wrapJson("FacebookUser", toJson());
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
