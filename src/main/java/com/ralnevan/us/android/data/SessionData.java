package com.ralnevan.us.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnevan.global.android.data.User;

/**
 * The result of a login, registration or session resume: the logged-in user and the system
 * messages that came with it. systemMessages is never null.
 */
public class SessionData
{
  private static final String USER = "user";

  public MBUUser user;
  public List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();

  public SessionData(MBUUser user, List<SystemMessage> systemMessages)
  {
    this.user = user;
    if (systemMessages != null)
    {
      this.systemMessages = systemMessages;
    }
  }

  /**
   * Builds the session data from a session or users answer: the user object under "user" and the
   * system messages (each a SystemMessage data object) under "messages". The user is null when
   * the answer has no user object.
   */
  public static SessionData fromJson(JSONObject json)
  {
    JSONObject userJson = json.optJSONObject(USER);
    MBUUser user = (userJson != null) ? MBUUser.createFromJson(userJson) : null;
    List<SystemMessage> messages = new ArrayList<SystemMessage>();
    JSONArray messagesJson = json.optJSONArray(User.Field.MESSAGES.getKey());
    if (messagesJson != null)
    {
      for (int i = 0; i < messagesJson.length(); i++)
      {
        JSONObject messageJson = messagesJson.optJSONObject(i);
        if (messageJson != null)
        {
          messages.add(SystemMessage.fromJSON(messageJson));
        }
      }
    }
    return new SessionData(user, messages);
  }
}
