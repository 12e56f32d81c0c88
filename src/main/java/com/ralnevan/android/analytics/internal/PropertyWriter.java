package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/**
 * Writes (or checks) properties of an event's JSON object before it is sent.
 */
public interface PropertyWriter {

    /**
     * @throws Exception when the event cannot be written, e.g. it breaks a limit
     */
    public void write(JSONObject object) throws Exception;
}
