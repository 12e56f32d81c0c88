package com.ralnevan.global.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extra data that comes with a login or registration error, e.g. the list of email addresses that
 * goes with server codes 106 and 117. The list is never null.
 */
public class UserData
{
  private static final String DATA = "data";

  private final List<String> dataStringArray;

  public UserData(List<String> dataStringArray)
  {
    this.dataStringArray = (dataStringArray != null) ? dataStringArray : new ArrayList<String>();
  }

  /**
   * Reads the strings of the "data" array of an error answer; no such array gives an empty list.
   */
  public static UserData fromJson(JSONObject responseData)
  {
    List<String> strings = new ArrayList<String>();
    JSONArray array = (responseData != null) ? responseData.optJSONArray(DATA) : null;
    if (array != null)
    {
      for (int i = 0; i < array.length(); i++)
      {
        if (!array.isNull(i))
        {
          strings.add(array.optString(i));
        }
      }
    }
    return new UserData(strings);
  }

  public List<String> getDataStringArray()
  {
    return dataStringArray;
  }
}
