package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * An object that crosses the JS tunnel: it is sent to the page as JSON object text and can be
 * filled from the JSON object the page sends back.
 */
public interface TunnelTransmittable
{
  /**
   * @return JSON object text, tagged with the object's type (see TunnelWrapper)
   */
  public String toJsonStringForTunnel();

  /**
   * Sets this object's fields from a JSON object received from the page.
   */
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject);
}
