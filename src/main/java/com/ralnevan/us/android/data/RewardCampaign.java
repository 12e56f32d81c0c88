/*
 * Turns a reward campaign to and from JSON for TunnelModel: setFromJson reads id, name and
 * description from the keys ID, NAME and DESCRIPTION, fromJson wraps that in a new instance, and
 * putFields writes the same three keys back.
 */
package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.TunnelModel;

/**
 * An active reward campaign of the game: its id, name and description. Strings start empty rather
 * than null.
 */
public class RewardCampaign extends TunnelModel
{
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String DESCRIPTION = "description";

  private String id = "";
  private String name = "";
  private String description = "";

  public RewardCampaign()
  {
    super("RewardCampaign");
  }

  public static RewardCampaign fromJson(JSONObject json)
  {
    RewardCampaign campaign = new RewardCampaign();
    campaign.setFromJson(json);
    return campaign;
  }

  @Override
  public void setFromJson(JSONObject json)
  {
    // optString turns a missing key into an empty string, so the fields keep their empty defaults
    // instead of becoming null.
    this.id = json.optString(ID);
    this.name = json.optString(NAME);
    this.description = json.optString(DESCRIPTION);
  }

  @Override
  protected void putFields(JSONObject json) throws JSONException
  {
    json.put(ID, this.id);
    json.put(NAME, this.name);
    json.put(DESCRIPTION, this.description);
  }
}
