package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO type for users
 *
 */
@PublicAPI
public class User  implements Parcelable, TunnelTransmittable
{
  /**
   * Strings start empty rather than null. mutualFriends and pendingFriendRequests are the
   * exception and start null.
   */
  private String id = "";
  /**
   * Kept only in memory. It is not part of toJson, toJsonForUnity or the parcel.
   */
  private String password = "";
  private String displayName = "";
  private String nickname = "";
  private String thumbnailUrl = "";
  private String aboutMe = "";
  private boolean hasApp = false;
  private String mutualFriends;
  private String pendingFriendRequests;
  private boolean ageRestricted = false;
  private int age = 0;
  private String birthday = "";

  /**
   * Raw JSON stored by createFromJson or setJsonObject. It is the caller's own object, not a copy,
   * and it is what toString prints.
   */
  private JSONObject jsonObject;

  public static enum Field
  {
    ID("id"),
    USER_ID("user_id"),
    DISPLAY_NAME("displayName"),
    NICKNAME("nickname"),
    THUMBNAIL_URL("thumbnailUrl"),
    ABOUT_ME("aboutMe"),
    HAS_APP("hasApp"),
    AGE_RESTRICTED("ageRestricted"),
    AGE("age"),
    MUTUAL_FRIENDS("mutualFriends"),
    PENDING_FRIEND_REQUESTS("pendingFriendRequests"),
    ADDRESSES("addresses"),
    BIRTHDAY("birthday"),
    GAMERTAG("gamertag"),
    BADGE_ID("badge_id"),
    OAUTH2_TOKEN("oauth2_token"), 
    OAUTH_TOKEN("oauth_token"),
    AUTH_TOKEN("auth_token"), 
    OAUTH_SECRET("oauth_secret"),
    RECORDID("recordId"), 
    FIRST_NAME("first_name"),
    LAST_NAME("last_name"), 
    DESCRIPTION("description"), 
    MESSAGES("messages"), 
    VALIDATED("validated"), 
    UUID("uuid"),
    OPTIN("optin"), 
    PHOTO_URL("photo_url"), 
    EMAIL("email"), 
    GENDER("gender"), 
    JOB_TYPE("jobType"),
    BLOOD_TYPE("bloodType"),
    IS_VERIFIED("isVerified");

    private String mKey;
    Field(String key)
    {
      mKey = key;
    }

    public final String getKey()
    {
      return mKey;
    }
  }

  public static JSONArray fieldsToJsonArray(Field[] fields)
  {
    JSONArray json = new JSONArray();
    // Null selects the default fields: id, displayName, hasApp and thumbnailUrl. An empty array
    // produces an empty JSONArray.
    if (fields == null)
    {
      fields = new Field[]{Field.ID, Field.DISPLAY_NAME, Field.HAS_APP, Field.THUMBNAIL_URL};
    }
    for (Field f : fields)
    {
      json.put(f.getKey());
    }
    return json;
  }

  public User() {};

  // For Parcelable interface

  private User(Parcel in) {
    // Read order must match writeToParcel exactly: five strings, a two-element boolean array, age,
    // then the two friend strings. Password, birthday and the raw JSON are not restored.
    setId(in.readString());
    setDisplayName(in.readString());
    setNickname(in.readString());
    setThumbnailUrl(in.readString());
    setAboutMe(in.readString());
    // The length must equal the length written, which is 2, because readBooleanArray rejects a
    // mismatch.
    boolean[] boolArray = new boolean[2];
    in.readBooleanArray(boolArray);
    setHasApp(boolArray[0]);
    setAgeRestricted(boolArray[1]);
    setAge(in.readInt());
    setMutualFriends(in.readString());
    setPendingFriendRequests(in.readString());
  };

  /**
   * Get the id.
   *
   * @return the users's user id
   */
  public String getId() {
    return this.id;
  };
  /**
   * Set the id.
   *
   * @param id the User id to set on the User object
   */
  public void setId(String id) {
    this.id = id;
  };
  /**
   * Get the uid.
   * Note: this is a different term for "id".
   * They both essentially have the same functionality. 
   * getUid() will call the same attribute that is called when getId() is called.
   *
   * @return the users's user id
   */
  public String getUid() {
    return this.id;
  };
  /**
   * Set the uid.
   * Note: this is a different term for "id".
   * They both essentially have the same functionality. 
   * setUid() will set the same attribute that is set when setId() is called.
   *
   * @param id the User id to set on the User object
   */
  public void setUid(String id) {
    this.id = id;
  };

  /**
   * Get the display name.
   *
   * @return the users's displayName
   */
  public String getDisplayName() {
    return this.displayName;
  };
  /**
   * Set the display name.
   *
   * @param displayName the User displayName to set on the User object
   */
  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  };

  /**
   * Get the nickname.
   *
   * @return the users's nickname
   */
  public String getNickname() {
    return this.nickname;
  };
  /**
   * Set the nickname.
   *
   * @param nickname the User nickname to set on the User object
   */
  public void setNickname(String nickname) {
    this.nickname = nickname;
  };

  /**
   * Get the aboutMe.
   *
   * @return the users's aboutMe
   */
  public String getAboutMe() {
    return this.aboutMe;
  };
  /**
   * Set the about me.
   *
   * @param aboutMe the User aboutMe to set on the User object
   */
  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  };

  /**
   * Get the age.
   *
   * @return the users's age
   */
  public int getAge() {
    return this.age;
  };
  /**
   * Set the age.
   *
   * @param age the User age to set on the User object
   */
  public void setAge(int age) {
    this.age = age;
  };

  /**
   * Get whether or not the user has the game installed and associated with
   * the account.
   *
   * @return true/false
   */
  public boolean	isHasApp() {
    return this.hasApp;
  };

  /**
   * Get whether or not the user has the game installed and associated with
   * the account.
   *
   * @return true/false
   */
  public boolean	getHasApp() {
    return this.hasApp;
  };

  /**
   * Set whether or not the user has the game installed and associated with
   * the account.
   *
   * @param hasApp the hasApp to set on the User object
   */
  public void	setHasApp(boolean hasApp) {
    this.hasApp = hasApp;
  };

  /**
   * Get the URL of the user's thumbnail image.
   *
   * @return the users's thumbnail URL
   */
  public String	getThumbnailUrl() {
    return this.thumbnailUrl;
  };
  /**
   * Set the URL of the user's thumbnail image.
   *
   * @param thumbnailUrl the User thumbnailUrl to set on the User object
   */
  public void	setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  };

  /**
   * Get whether or not the user has age restrictions.
   *
   * @return true/false
   */
  public boolean	isAgeRestricted() {
    return this.ageRestricted;
  };

  /**
   * Set whether or not the user has age restrictions.
   *
   * @param ageRestricted the ageRestricted to set on the User object
   */
  public void	setAgeRestricted(boolean ageRestricted) {
    this.ageRestricted = ageRestricted;
  };

  /**
   * factory method for creating User object from JSON object.
   * also saves given JSON object in private data for later retrieval.
   *
   * @param json A JSONObject from which to create User object.
   * @return User The created User object
   */
  public static User createFromJson(JSONObject json){
    User	user;

    user = new User();
    // Fields are parsed first, and then the same JSON object is kept for toString.
    user.setFromJson(json);
    user.setJsonObject(json);

    return user;
  }
  /**
   * Get a string listing all of the mutual friends of this user.
   *
   * @return A string listing all of the mutual friends.
   */
  public String getMutualFriends() {
    return mutualFriends;
  };
  /**
   * Set the a string listing all of the mutual friends of this user.
   *
   * @param mutualFriends the mutual friends to set on the User object
   */
  public void setMutualFriends(String mutualFriends) {
    this.mutualFriends = mutualFriends;
  };

  /**
   * Get a string listing the pending friend requests of this user.
   *
   * @return A string listing the pending friend requests.
   */
  public String getPendingFriendRequests() {
    return pendingFriendRequests;
  };

  /**
   * Set the a string listing the pending friend requests of this user.
   *
   * @param pendingFriendRequests the pending friend request to set on the User object
   */
  public void setPendingFriendRequests(String pendingFriendRequests){
    this.pendingFriendRequests = pendingFriendRequests;
  }

  /**
   * Get the birthday of this user.
   *
   * @return the  birthday
   */
  public String	getBirthday() {
    return birthday;
  };

  /**
   * Set the birthday of this user.
   *
   * @param birthday birthday of the user to set on the User object
   */
  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  /**
   * setFromJson sets various fields in User object using keys from supplied JSON object
   *
   * @param json A JSON representation of the user.
   */
  public void setFromJson(JSONObject json)
  {
    // user_id takes priority over id. optString returns an empty string for a missing key, so the
    // length check is what triggers the fallback.
    this.setId(json.optString(Field.USER_ID.getKey()));
    if ((this.getId() == null) || (this.getId().length() == 0))
    {
      this.setId(json.optString(Field.ID.getKey()));
    }
    this.setDisplayName(json.optString(Field.DISPLAY_NAME.getKey()));
    this.setNickname(json.optString(Field.NICKNAME.getKey()));
    this.setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
    // A missing boolean becomes false and a missing age becomes 0. aboutMe and birthday are not
    // read here and keep their current values.
    this.setHasApp(json.optBoolean(Field.HAS_APP.getKey()));
    this.setAgeRestricted(json.optBoolean(Field.AGE_RESTRICTED.getKey()));
    this.setAge(json.optInt(Field.AGE.getKey()));
    this.setMutualFriends(json.optString(Field.MUTUAL_FRIENDS.getKey()));
    this.setPendingFriendRequests(json.optString(Field.PENDING_FRIEND_REQUESTS.getKey()));
  }

  /**
   * Constructs and returns JSONObject representation of this instance
   *
   * @return JSONObject The user JSONObject representation
   */
  public JSONObject toJson()
  {

    JSONObject resJson = new JSONObject();
    try
    {
      // Written under user_id, while toJsonForUnity uses id. setFromJson accepts either key.
      resJson.put(Field.USER_ID.getKey(), this.getId());

      resJson.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
      resJson.put(User.Field.NICKNAME.getKey(), this.getNickname());
      resJson.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
      resJson.put(User.Field.HAS_APP.getKey(), this.isHasApp());
      resJson.put(User.Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
      resJson.put(User.Field.AGE.getKey(), this.getAge());
      // Because a null value makes put drop the key, these two keys are absent until they are set.
      // After setFromJson they hold at least an empty string.
      resJson.put(Field.MUTUAL_FRIENDS.getKey(), this.getMutualFriends());
      resJson.put(Field.PENDING_FRIEND_REQUESTS.getKey(), this.getPendingFriendRequests());
    } 
    catch (JSONException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return resJson;
  }

  /**
   * Constructs and returns JSONObject representation of this instance for Unity
 * @return JSONObject The user JSONObject representation
 */
public JSONObject toJsonForUnity()
  {

    JSONObject resJson = new JSONObject();
    try
    {
      resJson.put(User.Field.ID.getKey(), this.getId());
      resJson.put(User.Field.DISPLAY_NAME.getKey(), this.getDisplayName());
      resJson.put(User.Field.NICKNAME.getKey(), this.getNickname());
      resJson.put(User.Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
      // Only the Unity form includes aboutMe, and setFromJson does not read it back.
      resJson.put(User.Field.ABOUT_ME.getKey(), this.getAboutMe());
      resJson.put(User.Field.HAS_APP.getKey(), this.isHasApp());
      resJson.put(User.Field.AGE_RESTRICTED.getKey(), this.isAgeRestricted());
      resJson.put(User.Field.AGE.getKey(), this.getAge());
      resJson.put(Field.MUTUAL_FRIENDS.getKey(), this.getMutualFriends());
      resJson.put(Field.PENDING_FRIEND_REQUESTS.getKey(), this.getPendingFriendRequests());
    } 
    catch (JSONException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return resJson;
  }
  /**
   * Gets stored password of for the user
   *
   * @return String The stored password of the user
   */
  public String getPassword() {
    return this.password;
  };


  /**
   * Sets password for the user
   *
   * @param pass the password to set
   */
  public void setPassword(String pass) {
    this.password = pass;
  };


  @Override
  public String toString()
  {
    // Prints the raw JSON set through createFromJson or setJsonObject as given, not changes made
    // later through the setters; without it, the user's own JSON.
    return jsonObject != null ? jsonObject.toString() : toJson().toString();
  }

  /**
   * Set the jsonObject.
   *
   * @param json A JSON object that the user object is to contain.
   */
  public void setJsonObject(JSONObject json) {
    this.jsonObject = json;
  };


  // For Parcelable interface

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.getId());
    dest.writeString(this.getDisplayName());
    dest.writeString(this.getNickname());
    dest.writeString(this.getThumbnailUrl());
    dest.writeString(this.getAboutMe());
    // Both flags go into one array in this order: hasApp, then ageRestricted. The constructor
    // reads them by the same positions.
    dest.writeBooleanArray(new boolean[] {isHasApp(), isAgeRestricted()});
    dest.writeInt(this.getAge());
    dest.writeString(this.getMutualFriends());
    dest.writeString(this.getPendingFriendRequests());
  };

  public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator() {
    public User createFromParcel(Parcel in) {
      return new User(in);
    }

    public User[] newArray(int size) {
      return new User[size];
    }
  };
  // End Parcelable interface

  @Override
  public String toJsonStringForTunnel()
  {
    return TunnelWrapper.wrapJson("User", toJson());
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject)
  {
    // put with a String value can only fail on a null key, and the key here is a constant.
    try
    {
      // Copies uid into id so setFromJson can fall back to it when user_id is empty. This changes
      // the caller's object and overwrites any existing id, using an empty string if uid is
      // absent.
      jsonObject.put(User.Field.ID.getKey(), jsonObject.optString("uid"));
    }
    catch (JSONException e)
    {

    }
    this.setFromJson(jsonObject);
  }

}
