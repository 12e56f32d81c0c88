package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook friend of the user: the Facebook id and name. Strings start empty rather than null.
 */
public class FacebookUser extends TunnelModel
{
  private static final String ID = "id";
  private static final String NAME = "name";

  private String id = "";
  private String name = "";

  public FacebookUser()
  {
    super("FacebookUser");
  }

  public static FacebookUser fromJson(JSONObject json)
  {
    FacebookUser user = new FacebookUser();
    user.setFromJson(json);
    return user;
  }

  @Override
  public void setFromJson(JSONObject json)
  {
    this.id = json.optString(ID);
    this.name = json.optString(NAME);
  }

  @Override
  protected void putFields(JSONObject json) throws JSONException
  {
    json.put(ID, this.id);
    json.put(NAME, this.name);
  }
}
