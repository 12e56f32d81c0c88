package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * The SDK's checked error: a numeric code, a description (which is also the exception message), a
 * localized description to show to users, and an optional cause.
 */
public class Error extends Exception implements Parcelable
{
  private static final long serialVersionUID = 1L;

  private final int code;
  private final String description;
  private final String localizedDescription;

  public Error(ErrorMap map)
  {
    this(map, null);
  }

  public Error(ErrorMap map, Throwable cause)
  {
    this(map.getCode(), map.getDescription(), map.getLocalizedDescription(), cause);
  }

  protected Error(int code, String description, String localizedDescription, Throwable cause)
  {
    super(description, cause);
    this.code = code;
    this.description = description;
    this.localizedDescription = localizedDescription;
  }

  public int getCode()
  {
    return code;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * The text to show to users; falls back to the description when no localized text exists.
   */
  public String getLocalizedDescription()
  {
    return (localizedDescription != null) ? localizedDescription : description;
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " (" + code + "): " + description;
  }

  private JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("code", code);
      json.put("description", description);
      json.put("localizedDescription", getLocalizedDescription());
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return json;
  }

  /**
   * JSON object text for the JS tunnel, holding at least the code and the description.
   */
  public String toJsonStringForTunnel()
  {
    return TunnelWrapper.wrapJson("Error", toJson());
  }

  // For Parcelable interface

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(code);
    dest.writeString(description);
    dest.writeString(localizedDescription);
    dest.writeSerializable(getCause());
  }

  public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>()
  {
    public Error createFromParcel(Parcel in)
    {
      int code = in.readInt();
      String description = in.readString();
      String localizedDescription = in.readString();
      Throwable cause = (Throwable) in.readSerializable();
      return new Error(code, description, localizedDescription, cause);
    }

    public Error[] newArray(int size)
    {
      return new Error[size];
    }
  };
  // End Parcelable interface
}
