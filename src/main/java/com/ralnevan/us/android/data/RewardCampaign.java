package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * An active reward campaign of the game: its id, name and description. Strings start empty rather
 * than null.
 */
public class RewardCampaign implements TunnelTransmittable
{
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String DESCRIPTION = "description";

  private String id = "";
  private String name = "";
  private String description = "";

  public RewardCampaign() {}

  public static RewardCampaign fromJson(JSONObject json)
  {
    RewardCampaign campaign = new RewardCampaign();
    campaign.setFromJson(json);
    return campaign;
  }

  public String getId() { return this.id; }

  public String getName() { return this.name; }

  public String getDescription() { return this.description; }

  public void setFromJson(JSONObject json)
  {
    this.id = json.optString(ID);
    this.name = json.optString(NAME);
    this.description = json.optString(DESCRIPTION);
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(ID, this.id);
      json.put(NAME, this.name);
      json.put(DESCRIPTION, this.description);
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
    return TunnelWrapper.wrapJson("RewardCampaign", toJson());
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
