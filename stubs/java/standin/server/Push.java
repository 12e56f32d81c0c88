// Part of the stand-in server (see StandInServer): push notifications. The game server (http)
// keeps the C2DM registration id of the game session's user (/_api/_c2dm_register?id=...). A remote
// notification that the platform keeps for a user (Social) is kept in the shape a push carries to
// the SDK: the extras "id", "message" (URL-encoded), "style", "iconUrl", "collapseKey" and the
// payload's extras (e.g. sound, badge, openurl).
package standin.server;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class Push {

    private final State state;

    Push(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("GET", "/_api/_c2dm_register", this::register);
    }

    private Answer register(Request r) throws JSONException {
        State.GameSession session = r.gameSession();
        if (session == null) {
            return Answer.gameError(22001, "No game session.").status(401);
        }
        if (r.param("id") == null || r.param("id").length() == 0) {
            return Answer.gameError(400, "No registration id.").status(400);
        }
        state.c2dmIds.put(session.userId, r.param("id"));
        return Answer.ok();
    }

    /**
     * The push's extras for a notification of this id and the SDK's payload {message, extras,
     * style, iconUrl, collapseKey}.
     */
    static JSONObject push(String id, JSONObject payload) throws JSONException {
        JSONObject push = new JSONObject();
        JSONObject extras = payload.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            push.put(key, extras.getString(key));
        }
        for (String key : new String[] { "message", "style", "iconUrl", "collapseKey" }) {
            push.put(key, payload.optString(key, null));
        }
        return push.put("id", id);
    }
}
