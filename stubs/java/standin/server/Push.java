// Part of the stand-in server (see StandInServer): push notifications. The game server (http)
// keeps the C2DM registration id of the game session's user (/_api/_c2dm_register?id=...). The
// platform's remote notifications are Social's.
package standin.server;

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
        return Answer.json(new JSONObject().put("success", true));
    }
}
