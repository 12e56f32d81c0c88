package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One leaderboard entry: the leaderboard id, the user, the score value and the user's rank. The
 * user is null when the entry carries none.
 */
public class Score extends TunnelModel
{
  private static final String LEADERBOARD_ID = "leaderboardId";
  private static final String USER = "user";
  private static final String VALUE = "value";
  private static final String RANK = "rank";

  private String leaderboardId = "";
  private User user;
  private double value;
  private int rank;

  public Score()
  {
    super("Score");
  }

  public static Score fromJson(JSONObject json)
  {
    Score score = new Score();
    score.setFromJson(json);
    return score;
  }

  @Override
  public void setFromJson(JSONObject json)
  {
    this.leaderboardId = json.optString(LEADERBOARD_ID);
    JSONObject userJson = json.optJSONObject(USER);
    this.user = (userJson != null) ? User.createFromJson(userJson) : null;
    this.value = json.optDouble(VALUE, 0);
    this.rank = json.optInt(RANK);
  }

  @Override
  protected void putFields(JSONObject json) throws JSONException
  {
    json.put(LEADERBOARD_ID, this.leaderboardId);
    // A null user leaves the key out.
    json.put(USER, (this.user != null) ? this.user.toJson() : null);
    json.put(VALUE, this.value);
    json.put(RANK, this.rank);
  }
}
