package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * A leaderboard of the game: its id (used in the leaderboard URLs) and name. Strings start empty
 * rather than null.
 */
public class GameLeaderboard implements TunnelTransmittable
{
  private static final String ID = "id";
  private static final String NAME = "name";

  private String id = "";
  private String name = "";

  public GameLeaderboard() {}

  public static GameLeaderboard fromJson(JSONObject json)
  {
    GameLeaderboard leaderboard = new GameLeaderboard();
    leaderboard.setFromJson(json);
    return leaderboard;
  }

  public String getId() { return this.id; }

  public void setId(String id) { this.id = id; }

  public String getName() { return this.name; }

  public void setName(String name) { this.name = name; }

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
    return TunnelWrapper.wrapJson("GameLeaderboard", toJson());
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
