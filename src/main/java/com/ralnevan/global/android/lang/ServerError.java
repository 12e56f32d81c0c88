package com.ralnevan.global.android.lang;

/**
 * An error reported by the server (or the login page): the server's numeric code and message. The
 * localized text comes from the string resource "error_<code>" when the app has one.
 */
public class ServerError extends Error
{
  private static final long serialVersionUID = 1L;

  public ServerError(int code, String message)
  {
    super(code, message, ErrorMap.localizedText(code), null);
  }
}
