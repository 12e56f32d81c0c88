package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Property writer that writes a counter that is shared among all the events in
 * the system.
 * 
 */
final public class SequenceWriter implements PropertyWriter {

    long nextSeq = 1;

    @Override
    public final void write(JSONObject object) throws JSONException {
        // Locking makes the read and increment atomic, so concurrent events never share a seq;
        // numbering starts at 1.
        synchronized(this) {
            long theSeq = nextSeq;
            nextSeq++;
            object.put("seq", theSeq);
        }

    }
    
}
