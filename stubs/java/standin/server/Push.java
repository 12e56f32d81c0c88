// Part of the stand-in server (see StandInServer): push notifications. The game server (http)
// keeps the C2DM registration id of the game session's user (/_api/_c2dm_register?id=...). The
// platform (https) takes a remote notification for a user (opensocial/remote_notification: form
// recipient_id and payload, the SDK's {message, extras, style, iconUrl, collapseKey}) and keeps it
// in the shape a push carries to the SDK: the extras "id", "message" (URL-encoded), "style",
// "iconUrl", "collapseKey" and the payload's extras (e.g. sound, badge, openurl).
package standin.server;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class Push {

    private final State state;

    Push(State state) {
        this.state = state;
    }

    void addTo(Router http, Router https) {
        http.add("GET", "/_api/_c2dm_register", this::register);
        https.add("POST", "/1/{app}/opensocial/remote_notification", this::send);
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

    /**
     * Keeps the push for the recipient's device (the device token of its latest session that has
     * one); the status says whether it has a device to go to.
     */
    private Answer send(Request r) throws JSONException {
        State.User sender = r.user();
        State.User recipient = state.users.get(r.param("recipient_id"));
        if (recipient == null) {
            return Answer.error(404, "No such user.");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(String.valueOf(r.param("payload")));
            payload.getString("message");
        } catch (JSONException e) {
            return Answer.error(400, "No message.");
        }
        JSONObject push = new JSONObject();
        JSONObject extras = payload.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            push.put(key, extras.getString(key));
        }
        for (String key : new String[] { "message", "style", "iconUrl", "collapseKey" }) {
            push.put(key, payload.optString(key, null));
        }
        String id = State.newToken();
        push.put("id", id);
        String deviceToken = null;
        for (State.Session session : state.sessions.values()) {
            if (session.userId.equals(recipient.id) && session.deviceToken != null) {
                deviceToken = session.deviceToken;
            }
        }
        state.remoteNotifications.add(new JSONObject().put("recipient_id", recipient.id).put("sender_id", sender.id)
            .put("device_token", deviceToken).put("push", push));
        return Answer.json(new JSONObject().put("entry", new JSONObject().put("id", id)
            .put("recipient_id", recipient.id).put("status", deviceToken != null ? "sent" : "no_device")));
    }
}
