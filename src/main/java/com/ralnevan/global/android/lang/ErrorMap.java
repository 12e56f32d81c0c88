package com.ralnevan.global.android.lang;

import android.content.Context;
import android.content.res.Resources;

import com.ralnevan.global.android.logging.Logger;

/**
 * The SDK's own error codes. Each constant carries a five-digit code, grouped by area in steps of
 * 10000, and an English description. Init loads the localized texts from the "error_<code>"
 * string resources; a constant without such a string keeps its English description.
 */
public enum ErrorMap
{
  // 1xxxx: general
  UNKNOWN_ERROR(10001, "An unknown error occurred."),
  INVALID_DATA(10002, "The data is invalid."),
  MISSING_DATA(10003, "Required data is missing."),
  BAD_REQUEST(10004, "The request is not valid."),
  RALNEVAN_NOT_INITIALIZED(10005, "The SDK has not been initialized."),
  NO_CONSUMER_KEY(10006, "No consumer key has been set."),

  // 2xxxx: network and server
  NETWORK_UNAVAILABLE(20001, "The network is unavailable."),
  SERVER_ERROR(20002, "The server returned an error."),
  SERVER_UNEXPECTED_RESPONSE(20003, "The server returned an unexpected response."),

  // 3xxxx: login and registration
  LOGINREG_LOGIN_CANCELLED(30001, "Login was cancelled."),
  LOGINREG_REGISTRATION_CANCELLED(30002, "Registration was cancelled."),
  LOGINREG_NAME_TAKEN(30003, "That name is already taken."),
  LOGINREG_ALREADY_IN_FLIGHT(30004, "A login is already in progress."),
  LOGGED_IN_WITH_A_DIFFERENT_USER(30005, "You are logged in as a different user."),

  // 4xxxx: user interface
  UI_ACTIVITY_ALREADY_SHOWING(40001, "This screen is already showing."),

  // 5xxxx: bank
  BANK_ERROR_PURCHASE_FAIL(50001, "The purchase failed."),
  BANK_ERROR_CREDIT_FAIL(50002, "The purchased coins could not be credited.");

  private static final String TAG = "ErrorMap";

  /** The context Init was given, kept for ServerError's lookups of "error_<code>". */
  private static Context appContext;

  private final int code;
  private final String description;
  private String localizedDescription;

  ErrorMap(int code, String description)
  {
    this.code = code;
    this.description = description;
    this.localizedDescription = description;
  }

  /**
   * Reads the localized text of each constant from the string resource "error_<code>" of the
   * context's package. A null context, or a constant without such a string (id 0), keeps the
   * English description.
   */
  public static void Init(Context context)
  {
    if (context == null)
    {
      Logger.warn(TAG, "No context: error descriptions stay in English.");
      return;
    }
    appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
    for (ErrorMap error : values())
    {
      String text = localizedText(error.code);
      if (text != null)
      {
        error.localizedDescription = text;
      }
    }
  }

  /**
   * The text of the string resource "error_<code>", or null when Init has had no context or the
   * app has no such string.
   */
  static String localizedText(int code)
  {
    Context context = appContext;
    if (context == null)
    {
      return null;
    }
    Resources resources = context.getResources();
    int id = resources.getIdentifier("error_" + code, "string", context.getPackageName());
    if (id == 0)
    {
      return null;
    }
    try
    {
      return resources.getString(id);
    }
    catch (Resources.NotFoundException e)
    {
      Logger.warn(TAG, "No text for error_" + code, e);
      return null;
    }
  }

  public int getCode()
  {
    return code;
  }

  public String getDescription()
  {
    return description;
  }

  public String getLocalizedDescription()
  {
    return localizedDescription;
  }
}
