package com.ralnevan.global.android.data.tunnel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON object text that carries an object to the page through the JS tunnel: a copy of
 * the object's fields plus the key "__type" holding its type name, e.g.
 * {"__type":"User","user_id":"12",...}. The text is pasted unquoted into the tunnel's
 * parameterValues array.
 */
public final class TunnelWrapper
{
  public static final String TYPE_KEY = "__type";

  private TunnelWrapper()
  {
  }

  public static String wrap(String typeName, JSONObject data)
  {
    return wrapJson(typeName, data);
  }

  public static String wrapJson(String typeName, JSONObject data)
  {
    JSONObject wrapped = new JSONObject();
    try
    {
      if (data != null)
      {
        Iterator<?> keys = data.keys();
        while (keys.hasNext())
        {
          String key = (String) keys.next();
          wrapped.put(key, data.get(key));
        }
      }
      wrapped.put(TYPE_KEY, typeName);
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return wrapped.toString();
  }

  /**
   * Like wrapJson, for data held in a map. A null value is written as JSON null.
   */
  public static String wrapMap(String typeName, HashMap<String, Object> data)
  {
    JSONObject json = new JSONObject();
    try
    {
      for (Map.Entry<String, Object> entry : data.entrySet())
      {
        json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return wrapJson(typeName, json);
  }

  /**
   * Writes the entries of src into dst as two parallel arrays: the keys under keysName and the
   * values under valuesName. A null src gives two empty arrays.
   */
  public static void putEntriesAsArrays(Map<String, String> src, HashMap<String, Object> dst,
      String keysName, String valuesName)
  {
    JSONArray keys = new JSONArray();
    JSONArray values = new JSONArray();
    if (src != null)
    {
      for (Map.Entry<String, String> entry : src.entrySet())
      {
        keys.put(entry.getKey());
        values.put(entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
    }
    dst.put(keysName, keys);
    dst.put(valuesName, values);
  }

  /**
   * The reverse of putEntriesAsArrays: pairs the keys array with the values array. Missing arrays
   * give an empty map; the result is always a new, mutable map.
   */
  public static Map<String, String> readEntriesFromArrays(JSONObject src, String keysName,
      String valuesName)
  {
    Map<String, String> result = new HashMap<String, String>();
    JSONArray keys = (src != null) ? src.optJSONArray(keysName) : null;
    JSONArray values = (src != null) ? src.optJSONArray(valuesName) : null;
    if (keys == null || values == null)
    {
      return result;
    }
    int count = Math.min(keys.length(), values.length());
    for (int i = 0; i < count; i++)
    {
      String key = keys.optString(i, null);
      if (key != null)
      {
        result.put(key, values.isNull(i) ? null : values.optString(i));
      }
    }
    return result;
  }
}
