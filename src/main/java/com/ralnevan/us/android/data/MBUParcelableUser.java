package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MBUUser that travels whole through a Parcel (User's own parcel drops the MBUUser fields).
 * The parcel carries the user's JSON (toJson) and the terms flag, and is read back into an
 * MBUParcelableUser.
 */
public class MBUParcelableUser extends MBUUser
{
  public MBUParcelableUser() {}

  public static MBUParcelableUser fromJson(JSONObject json)
  {
    MBUParcelableUser user = new MBUParcelableUser();
    user.setFromJson(json);
    user.setJsonObject(json);
    return user;
  }

  /**
   * The first avatar to show when the user has no thumbnail: the uploaded photo. Never null.
   */
  public String getFallbackThumbnailUrl()
  {
    return (getPhotoUrl() != null) ? getPhotoUrl() : "";
  }

  /**
   * The second avatar to show: the icon of the user's badge. Never null.
   */
  public String getSecondFallbackThumbnailUrl()
  {
    return (getBadgeId() != null) ? getBadgeId() : "";
  }

  // For Parcelable interface

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(toJson().toString());
    dest.writeInt(isTermsAccepted() ? 1 : 0);
  }

  public static final Parcelable.Creator<MBUParcelableUser> CREATOR =
      new Parcelable.Creator<MBUParcelableUser>()
  {
    public MBUParcelableUser createFromParcel(Parcel in)
    {
      MBUParcelableUser user;
      try
      {
        user = fromJson(new JSONObject(in.readString()));
      }
      catch (JSONException e)
      {
        throw new RuntimeException(e);
      }
      user.setTermsAccepted(in.readInt() != 0);
      return user;
    }

    public MBUParcelableUser[] newArray(int size)
    {
      return new MBUParcelableUser[size];
    }
  };
  // End Parcelable interface
}
