package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * One leaderboard entry: the leaderboard id, the user, the score value and the user's rank. The
 * user is null when the entry carries none.
 */
public class Score implements TunnelTransmittable
{
  private static final String LEADERBOARD_ID = "leaderboardId";
  private static final String USER = "user";
  private static final String VALUE = "value";
  private static final String RANK = "rank";

  private String leaderboardId = "";
  private User user;
  private double value;
  private int rank;

  public Score() {}

  public static Score fromJson(JSONObject json)
  {
    Score score = new Score();
    score.setFromJson(json);
    return score;
  }

  public String getLeaderboardId() { return this.leaderboardId; }

  public User getUser() { return this.user; }

  public double getValue() { return this.value; }

  public int getRank() { return this.rank; }

  public void setFromJson(JSONObject json)
  {
    this.leaderboardId = json.optString(LEADERBOARD_ID);
    JSONObject userJson = json.optJSONObject(USER);
    this.user = (userJson != null) ? User.createFromJson(userJson) : null;
    this.value = json.optDouble(VALUE, 0);
    this.rank = json.optInt(RANK);
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(LEADERBOARD_ID, this.leaderboardId);
      // A null user leaves the key out.
      json.put(USER, (this.user != null) ? this.user.toJson() : null);
      json.put(VALUE, this.value);
      json.put(RANK, this.rank);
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
    return TunnelWrapper.wrapJson("Score", toJson());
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
