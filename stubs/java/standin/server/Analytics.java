// Part of the stand-in server (see StandInServer): the analytics host and the LifeStreet tracking
// URL, on http. The analytics host takes the SDK's messages of events (a JSON object {app, appver,
// sdkver, region, events}, header X-Ngpipes-Api: 1.0) and keeps them; while it is down
// (State.analyticsUp false) it answers 503. The tracking URL keeps each install conversion (the
// package and the install referrer).
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

final class Analytics {

    private final State state;

    Analytics(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("POST", "/pipes/r.2/bulk_record_stats", this::record);
        http.add("GET", "/lifestreet/conversion", this::conversion);
    }

    private Answer record(Request r) throws Exception {
        String body = new String(r.body(), "UTF-8");
        if (!state.analyticsUp) {
            return Answer.error(503, "The analytics host is down.").status(503);
        }
        if (!"1.0".equals(r.header("X-Ngpipes-Api"))) {
            return Answer.error(400, "Unknown pipes API version.").status(400);
        }
        JSONObject message;
        try {
            message = new JSONObject(body);
            message.getJSONArray("events");
        } catch (JSONException e) {
            return Answer.error(400, "Not a message of events.").status(400);
        }
        if (!state.appKey.equals(message.optString("app"))) {
            return Answer.error(404, "No such app.").status(404);
        }
        state.analyticsMessages.add(message);
        return Answer.ok();
    }

    private Answer conversion(Request r) throws JSONException {
        if (r.param("package") == null) {
            return Answer.error(400, "No package.").status(400);
        }
        state.conversions.add(new JSONObject().put("package", r.param("package")).put("referrer", r.param("referrer")));
        return Answer.ok();
    }
}
