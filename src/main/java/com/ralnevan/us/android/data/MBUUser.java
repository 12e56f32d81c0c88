package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.User;

/**
 * The platform's own user: on top of User it carries the username (gamertag), email, game-news
 * opt-in, first and last name, badge (its icon URL), photo URL and, for registration only, whether
 * the terms were accepted. Strings start empty rather than null.
 */
public class MBUUser extends User
{
  private String username = "";
  private String email = "";
  private boolean optedIn = false;
  /**
   * Kept only in memory, like the password: it is sent at registration and is not part of toJson.
   */
  private boolean termsAccepted = false;
  private String firstName = "";
  private String lastName = "";
  private String badgeId = "";
  private String photoUrl = "";

  public MBUUser() {}

  /**
   * Factory method for creating an MBUUser from the server's user JSON; the JSON object is kept
   * for toString, as in User.createFromJson.
   */
  public static MBUUser createFromJson(JSONObject json)
  {
    MBUUser user = new MBUUser();
    user.setFromJson(json);
    user.setJsonObject(json);
    return user;
  }

  public String getUsername() { return this.username; }

  public void setUsername(String username) { this.username = username; }

  public String getEmail() { return this.email; }

  public void setEmail(String email) { this.email = email; }

  public boolean isOptedIn() { return this.optedIn; }

  public void setOptedIn(boolean optedIn) { this.optedIn = optedIn; }

  public boolean isTermsAccepted() { return this.termsAccepted; }

  public void setTermsAccepted(boolean termsAccepted) { this.termsAccepted = termsAccepted; }

  public String getFirstName() { return this.firstName; }

  public void setFirstName(String firstName) { this.firstName = firstName; }

  public String getLastName() { return this.lastName; }

  public void setLastName(String lastName) { this.lastName = lastName; }

  /**
   * @return the badge the user picked as avatar (its icon URL)
   */
  public String getBadgeId() { return this.badgeId; }

  public void setBadgeId(String badgeId) { this.badgeId = badgeId; }

  /**
   * @return the URL of the photo the user uploaded
   */
  public String getPhotoUrl() { return this.photoUrl; }

  public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }

  /**
   * Sets the User fields, then aboutMe and the MBUUser fields. A missing string becomes empty and
   * a missing opt-in false.
   */
  @Override
  public void setFromJson(JSONObject json)
  {
    super.setFromJson(json);
    this.setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
    this.setUsername(json.optString(Field.GAMERTAG.getKey()));
    this.setEmail(json.optString(Field.EMAIL.getKey()));
    this.setOptedIn(json.optBoolean(Field.OPTIN.getKey()));
    this.setFirstName(json.optString(Field.FIRST_NAME.getKey()));
    this.setLastName(json.optString(Field.LAST_NAME.getKey()));
    this.setBadgeId(json.optString(Field.BADGE_ID.getKey()));
    this.setPhotoUrl(json.optString(Field.PHOTO_URL.getKey()));
  }

  /**
   * The User JSON plus aboutMe and the MBUUser fields, under the same keys setFromJson reads.
   */
  @Override
  public JSONObject toJson()
  {
    JSONObject resJson = super.toJson();
    try
    {
      resJson.put(Field.ABOUT_ME.getKey(), this.getAboutMe());
      resJson.put(Field.GAMERTAG.getKey(), this.getUsername());
      resJson.put(Field.EMAIL.getKey(), this.getEmail());
      resJson.put(Field.OPTIN.getKey(), this.isOptedIn());
      resJson.put(Field.FIRST_NAME.getKey(), this.getFirstName());
      resJson.put(Field.LAST_NAME.getKey(), this.getLastName());
      resJson.put(Field.BADGE_ID.getKey(), this.getBadgeId());
      resJson.put(Field.PHOTO_URL.getKey(), this.getPhotoUrl());
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return resJson;
  }
}
