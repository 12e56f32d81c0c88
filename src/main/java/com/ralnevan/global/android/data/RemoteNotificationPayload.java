/*
 * Holds a push notification's message, collapse key, style, icon URL and a string map of extras,
 * and converts it to and from plain JSON and the tunnel format. The message is kept URL-encoded
 * inside the object: setMessage encodes it, getMessage decodes it, toJsonObject writes the encoded
 * form, and fromJSON stores it unchanged, so a JSON round trip never encodes twice. Sound and
 * badge have no fields of their own; they live in extras under the keys "sound" and "badge". The
 * tunnel methods pass extras to TunnelWrapper as parallel key and value arrays.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for the RemoteNotification payload.
 *
 */
@PublicAPI
public class RemoteNotificationPayload implements TunnelTransmittable {
    private String message;
    /**
     * Sound and badge are stored here as well, so getExtrasKeys, toJsonObject and the tunnel
     * arrays include them with the other extras.
     */
    private Map<String, String> extras = new HashMap<String, String>();
    private String collapseKey;
    private String style;
    private String iconUrl;

    public String getMessage() {
        // Undoes the encoding from setMessage, e.g. "Hi there" is stored as "Hi+there" and read
        // back as "Hi there".
        return message != null ? URLDecoder.decode(message) : null;
    }

    public void setMessage(final String message) {
        this.message = URLEncoder.encode(message);
    }

    public String getSound() {
        return extras.get("sound");
    }

    public void setSound(final String sound) {
        extras.put("sound", sound);
    }

    public int getBadge() {
        // Integer.parseInt throws NumberFormatException if no badge was ever set, because the map
        // returns null.
        return Integer.parseInt(extras.get("badge"));
    }

    public void setBadge(final int badge) {
        // Stored as decimal text, e.g. 3 becomes "3".
        extras.put("badge", "" + badge);
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public void setCollapseKey(final String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(final String style) {
        this.style = style;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public List<String> getExtrasKeys() {
        // Collections.list builds a new ArrayList, so changing the returned list leaves extras
        // untouched. Order follows HashMap iteration, which is unspecified, but the key and value
        // lists of an unchanged map line up.
        return Collections.list(Collections.enumeration(this.extras
                .keySet()));
    }

    public List<String> getExtrasValues() {
        return Collections.list(Collections.enumeration(this.extras
                .values()));
    }

    public void putExtra(final String key, final String value) {
        this.extras.put(key, value);
    }

    public void removeExtra(final String key) {
        this.extras.remove(key);
    }

    public Map<String, String> getExtras() {
        // Returns the live map, so changes made through it alter this payload.
        return this.extras;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject result = new JSONObject();

        // An empty extras map writes no "extras" key, and fromJSON then leaves extras empty.
        if (extras != null && extras.size() > 0) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<String, String> e : extras.entrySet()) {
                jo.put(e.getKey(), e.getValue());
            }
            result.put("extras", jo);
        }
        if (message != null) {
            result.put("message", message);
        }
        if (collapseKey != null) {
            result.put("collapseKey", collapseKey);
        }
        if (style != null) {
            result.put("style", style);
        }
        if (iconUrl != null) {
            result.put("iconUrl", iconUrl);
        }
        return result;
    }

    public static RemoteNotificationPayload fromJSON(final JSONObject json) {
        if (json == null) {
            return null;
        }
        final RemoteNotificationPayload result = new RemoteNotificationPayload();
        // Taken as already encoded, as toJsonObject writes it; an empty string when the key is
        // missing.
        result.message = json.optString("message", "");

        // optString with no fallback gives "" for a missing key, so these fields become empty
        // strings rather than null, and toJsonObject then writes them out.
        result.setCollapseKey(json.optString("collapseKey"));
        result.setStyle(json.optString("style"));
        result.setIconUrl(json.optString("iconUrl"));

        JSONObject jo = json.optJSONObject("extras");
        if (jo != null) {
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String key = it.next();
                // optString turns non-string values into text, e.g. the number 5 becomes "5".
                result.putExtra(key, jo.optString(key));
            }
        }
        return result;
    }

    @Override
    public String toJsonStringForTunnel() {
        final HashMap<String, Object> tunnelData = new HashMap<String, Object>();
        tunnelData.put("message", message);
        tunnelData.put("collapseKey", collapseKey);
        tunnelData.put("style", style);
        tunnelData.put("iconUrl", iconUrl);
        // Badge and sound are fixed at -1 and null here; the values set through setBadge and
        // setSound are held in extras, which are added on the next line.
        tunnelData.put("badge", -1);
        tunnelData.put("sound", null);
        TunnelWrapper.putEntriesAsArrays(extras, tunnelData, "extraKeys", "extraValues");

        return TunnelWrapper.wrapMap("RemoteNotificationPayload", tunnelData);
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Replaces every field and the whole extras map; a missing key leaves an empty string.
        this.message = jsonObject.optString("message");
        this.collapseKey = jsonObject.optString("collapseKey");
        this.style = jsonObject.optString("style");
        this.iconUrl = jsonObject.optString("iconUrl");
        this.extras = TunnelWrapper.readEntriesFromArrays(jsonObject, "extraKeys", "extraValues");
    }
}
