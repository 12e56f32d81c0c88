package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

/**
 * Base of the server models that are only read from JSON and sent to the page: the tunnel form is
 * the model's JSON tagged with its type name, and the page's JSON is read like the server's.
 */
public abstract class TunnelModel implements TunnelTransmittable
{
  private final String typeName;

  protected TunnelModel(String typeName)
  {
    this.typeName = typeName;
  }

  public abstract void setFromJson(JSONObject json);

  /**
   * Writes the model's fields into json, under the keys setFromJson reads.
   */
  protected abstract void putFields(JSONObject json) throws JSONException;

  @Override
  public String toJsonStringForTunnel()
  {
    JSONObject json = new JSONObject();
    try
    {
      putFields(json);
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e);
    }
    return TunnelWrapper.wrapJson(typeName, json);
  }

  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject)
  {
    setFromJson(jsonObject);
  }
}
