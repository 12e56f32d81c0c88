package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User ID writer. Used for appending/updating on an event the user ID.
 * 
 */
public final class UserIdWriter implements PropertyWriter {
    
    private long userId;
    
    private String plusData;
    
    public UserIdWriter(long userId, String plusData) {
        this.userId = userId;
        this.plusData = plusData;
    }

    @Override
    public final void write(JSONObject object) throws JSONException {
        object.put("uid", this.userId);
        // Both values are fixed at construction, so every event written gets the same uid and
        // plus.
        object.put("plus", this.plusData);
    }

}
