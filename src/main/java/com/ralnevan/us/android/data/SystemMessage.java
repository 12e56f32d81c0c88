package com.ralnevan.us.android.data;

import org.json.JSONObject;

/**
 * A system message from the platform: title, text and an optional link the user can open. The
 * link is never null; without one it is empty.
 */
public class SystemMessage extends Message
{
  private static final String LINK_URL = "link_url";

  private final String linkUrl;

  public SystemMessage(String title, String text, String linkUrl)
  {
    super(title, text);
    this.linkUrl = (linkUrl != null) ? linkUrl : "";
  }

  /**
   * @param data the "data" object of a "com.plusplus.system_message" update
   */
  public static SystemMessage fromJSON(JSONObject data)
  {
    return new SystemMessage(data.optString(TITLE), data.optString(TEXT), data.optString(LINK_URL));
  }

  public String getLinkUrl()
  {
    return linkUrl;
  }

  @Override
  public String toString()
  {
    return super.toString() + "[linkUrl=" + linkUrl + "]";
  }
}
