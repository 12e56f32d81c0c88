/*
 * Stamps each event with the current wall-clock time and the milliseconds elapsed since this
 * writer was created.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Property writer that writes timing information.
 * 
 */
final public class TimingWriter implements PropertyWriter {

    private long startTime = System.currentTimeMillis();

    @Override
    public final void write(JSONObject object) throws JSONException {
        long eventTime = System.currentTimeMillis();
        object.put("evts", eventTime);
        // E.g. created at 1000 and writing at 1750 gives seqdt 750; a clock set backwards can make
        // it negative.
        object.put("seqdt", eventTime - this.startTime);
    }
    
}
