/*
 * Copies each top-level key of a JSON object into a mutable map and also keeps the JSON object it
 * came from.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class PageOptionsEntry
{
    private HashMap<String, Object> values = new HashMap<String, Object>();
    
    private JSONObject             value  = null;
    
    public PageOptionsEntry() {
        
    }
    
    public PageOptionsEntry(JSONObject value) throws JSONException
    {
        this.value = value;
        
        if (value != null)
        {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = value.keys();
            
            while (keys.hasNext())
            {
                String key = keys.next();
                
                // Values are stored exactly as JSONObject.get returns them, so nested objects stay
                // JSONObject or JSONArray and JSON nulls stay JSONObject.NULL; a null argument
                // leaves the map empty.
                getValues().put(key, value.get(key));
            }
        }
    }

    public HashMap<String, Object> getValues()
    {
        return values;
    }

    /**
     * Replaces only the map; the stored JSON object is not touched, so the two can drift apart.
     */
    public void setValues(HashMap<String, Object> values)
    {
        this.values = values;
    }
    
    public JSONObject getValue() {
        return value;
    }
}
