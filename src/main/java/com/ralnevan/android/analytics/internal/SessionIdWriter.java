package com.ralnevan.android.analytics.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session id writer. Generates a session ID that is used among all the events
 * in the system and write it in the events with the sid key.
 *
 */
final public class SessionIdWriter implements PropertyWriter {
    
    private static SecureRandom random = new SecureRandom();

    private String sessionId;

    public SessionIdWriter(String sessionName) {
        String safeName = sessionName == null ? "" : sessionName;
        safeName = StringNormalizer.normalize(safeName);
        // A null name becomes empty; at most the first 8 normalized characters prefix a 512-bit
        // random number in base 32, so an empty name yields only the random part.
        String prefix = safeName.length() > 8 ? safeName.substring(0, 8) : safeName;
        sessionId = prefix + new BigInteger(512, random).toString(32);
    }

    public final String getSessionId() {
        return sessionId;
    }

    @Override
    public final void write(JSONObject object) throws JSONException {
        object.put("sid", sessionId);
    }

}
