package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaderboard of the game: its id (used in the leaderboard URLs) and name. Strings start empty
 * rather than null.
 */
public class GameLeaderboard extends TunnelModel
{
  private static final String ID = "id";
  private static final String NAME = "name";

  private String id = "";
  private String name = "";

  public GameLeaderboard()
  {
    super("GameLeaderboard");
  }

  public static GameLeaderboard fromJson(JSONObject json)
  {
    GameLeaderboard leaderboard = new GameLeaderboard();
    leaderboard.setFromJson(json);
    return leaderboard;
  }

  public String getId() { return this.id; }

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
