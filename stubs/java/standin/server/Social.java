// Part of the stand-in server (see StandInServer): the platform's social calls on https, under
// /1/<appKey>/, for a logged-in user: people and friends, invitations, appdata, leaderboards and
// scores, blacklists, the profanity check (ngword), remote notifications, reward codes and reward
// campaigns. A single resource is answered {"entry": {...}}, a list {"entry": [...], "startIndex": n,
// "totalResults": n}; pages are asked for with count and startIndex (from 1). A user id of "@me" is
// the caller.
//
// Error codes: 400 bad request (nothing to store, a repeated reward code, inviting oneself);
// 401 no session; 404 no such user, leaderboard, score or reward code.
package standin.server;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Social {

    private static final String OPENSOCIAL = "/1/{app}/opensocial/";
    private static final String APPDATA = OPENSOCIAL + "appdata/@me/@self/@app";
    private static final String BOARDS = OPENSOCIAL + "leaderboards/@app";
    private static final String NOTIFICATIONS = OPENSOCIAL + "remote_notification";

    private final State state;

    Social(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.add("GET", OPENSOCIAL + "people/{ids}/@self", this::people);
        https.add("GET", OPENSOCIAL + "people/{user}/@friends", this::friends);
        https.add("POST", "/1/{app}/invitations", this::invite);
        https.add("GET", APPDATA, r -> Answer.json(new JSONObject().put("entry", appdata(r.user(), r.param("fields")))));
        https.add("PUT", APPDATA, this::updateAppdata);
        https.add("DELETE", APPDATA, this::deleteAppdata);
        https.add("GET", BOARDS, r -> page(r, state.leaderboards));
        https.add("GET", BOARDS + "/{ids}", this::leaderboards);
        https.add("GET", BOARDS + "/{board}/@me/@all", r -> page(r, scores(leaderboard(r), null)));
        https.add("GET", BOARDS + "/{board}/@me/@friends", r -> page(r, scores(leaderboard(r), r.user().friends)));
        https.add("GET", BOARDS + "/{board}/{user}/@self", r -> score(leaderboard(r), user(r, "user")));
        https.add("PUT", BOARDS + "/{board}/@me/@self", this::updateScore);
        https.add("DELETE", BOARDS + "/{board}/@me/@self", this::deleteScore);
        https.add("GET", OPENSOCIAL + "blacklist/{user}/@all", r -> page(r, users(user(r, "user").blocked, r.user())));
        https.add("GET", OPENSOCIAL + "blacklist/{user}/@all/{target}", this::blocked);
        https.add("POST", OPENSOCIAL + "ngword", this::ngword);
        https.add("GET", NOTIFICATIONS, r -> Answer.json(new JSONObject().put("enabled", r.user().notificationsEnabled)));
        https.add("PUT", NOTIFICATIONS, this::enableNotifications);
        https.add("POST", NOTIFICATIONS, this::sendNotification);
        https.add("POST", "/1/{app}/rewards/redeem", this::redeem);
        https.add("GET", "/1/{app}/rewards/campaigns", this::campaigns);
    }

    /**
     * The user of the path parameter (an id or "@me").
     *
     * @throws Refused 404 for an unknown id
     */
    private State.User user(Request r, String param) {
        String id = r.pathParam(param);
        State.User user = "@me".equals(id) ? r.user() : state.users.get(id);
        if (user == null) {
            throw new Refused(Answer.error(404, "No such user: " + id));
        }
        return user;
    }

    private JSONArray users(Iterable<String> ids, State.User caller) throws JSONException {
        JSONArray users = new JSONArray();
        for (String id : ids) {
            users.put(state.userJson(state.users.get(id), id.equals(caller.id)));
        }
        return users;
    }

    /**
     * The page of the list that count and startIndex ask for (all of it without them).
     */
    static Answer page(Request r, JSONArray all) throws JSONException {
        int start = r.param("startIndex") == null ? 1 : Math.max(1, Integer.parseInt(r.param("startIndex")));
        int count = r.param("count") == null ? all.length() : Integer.parseInt(r.param("count"));
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < all.length() && page.length() < count; i++) {
            page.put(all.get(i));
        }
        return Answer.json(new JSONObject().put("entry", page).put("startIndex", start).put("totalResults", all.length()));
    }

    /**
     * One user for one id, a list for several ids (comma-separated).
     */
    private Answer people(Request r) throws JSONException {
        State.User caller = r.user();
        String[] ids = r.pathParam("ids").split(",");
        for (String id : ids) {
            if (!state.users.containsKey(id)) {
                return Answer.error(404, "No such user: " + id);
            }
        }
        JSONArray users = new JSONArray();
        for (String id : ids) {
            users.put(state.userJson(state.users.get(id), id.equals(caller.id)));
        }
        return ids.length == 1 ? Answer.json(new JSONObject().put("entry", users.get(0))) : page(r, users);
    }

    /**
     * The user's friends; with filterBy=hasApp (filterOp equals) only those whose having the app
     * is filterValue.
     */
    private Answer friends(Request r) throws JSONException {
        State.User caller = r.user();
        State.User user = user(r, "user");
        List<String> ids = new ArrayList<String>();
        for (String id : user.friends) {
            if (!"hasApp".equals(r.param("filterBy"))
                || String.valueOf(state.users.get(id).hasApp).equals(r.param("filterValue"))) {
                ids.add(id);
            }
        }
        return page(r, users(ids, caller));
    }

    private Answer invite(Request r) {
        State.User caller = r.user();
        State.User invitee = state.users.get(r.param("user_id"));
        if (invitee == null) {
            return Answer.error(404, "No such user: " + r.param("user_id"));
        }
        if (invitee == caller) {
            return Answer.error(400, "You cannot invite yourself.");
        }
        caller.invited.add(invitee.id);
        return Answer.ok();
    }

    /**
     * The user's entries of the comma-separated keys (all without keys); keys without a value are
     * left out.
     */
    private static JSONObject appdata(State.User user, String fields) throws JSONException {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, String> entry : user.appdata.entrySet()) {
            if (fields == null || keys(fields).contains(entry.getKey())) {
                entries.put(entry.getKey(), entry.getValue());
            }
        }
        return entries;
    }

    private static List<String> keys(String fields) {
        List<String> keys = new ArrayList<String>();
        Collections.addAll(keys, fields.split(","));
        return keys;
    }

    /**
     * Stores each form field as an entry, and answers the entries written.
     */
    private Answer updateAppdata(Request r) throws Exception {
        State.User user = r.user();
        String form = new String(r.body(), "UTF-8");
        List<String> written = new ArrayList<String>();
        for (String pair : form.split("&")) {
            String key = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
            if (key.length() > 0) {
                user.appdata.put(key, r.param(key));
                written.add(key);
            }
        }
        if (written.isEmpty()) {
            return Answer.error(400, "Nothing to store.");
        }
        StringBuilder fields = new StringBuilder();
        for (String key : written) {
            fields.append(fields.length() > 0 ? "," : "").append(key);
        }
        return Answer.json(new JSONObject().put("entry", appdata(user, fields.toString())));
    }

    private Answer deleteAppdata(Request r) {
        State.User user = r.user();
        if (r.param("fields") == null) {
            return Answer.error(400, "No keys to delete.");
        }
        user.appdata.keySet().removeAll(keys(r.param("fields")));
        return Answer.ok();
    }

    /**
     * The leaderboard of the path parameter "board".
     *
     * @throws Refused 404 for an unknown one
     */
    private JSONObject leaderboard(Request r) throws JSONException {
        JSONObject board = leaderboard(r.pathParam("board"));
        if (board == null) {
            throw new Refused(Answer.error(404, "No such leaderboard: " + r.pathParam("board")));
        }
        return board;
    }

    private JSONObject leaderboard(String id) throws JSONException {
        for (int i = 0; i < state.leaderboards.length(); i++) {
            if (state.leaderboards.getJSONObject(i).getString("id").equals(id)) {
                return state.leaderboards.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * One leaderboard for one id, a list for several ids (comma-separated).
     */
    private Answer leaderboards(Request r) throws JSONException {
        String[] ids = r.pathParam("ids").split(",");
        JSONArray boards = new JSONArray();
        for (String id : ids) {
            if (leaderboard(id) == null) {
                return Answer.error(404, "No such leaderboard: " + id);
            }
            boards.put(leaderboard(id));
        }
        return ids.length == 1 ? Answer.json(new JSONObject().put("entry", boards.get(0))) : page(r, boards);
    }

    /**
     * The scores of the leaderboard, the highest first, of all users or of those given; each with
     * its rank among all users (equal values share a rank).
     */
    private JSONArray scores(JSONObject board, Collection<String> only) throws JSONException {
        final Map<String, Double> values = state.scoresOf(board.getString("id"));
        List<String> ids = new ArrayList<String>(values.keySet());
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return values.get(b).compareTo(values.get(a));
            }
        });
        JSONArray scores = new JSONArray();
        for (String id : ids) {
            if (only == null || only.contains(id)) {
                scores.put(scoreJson(board, id));
            }
        }
        return scores;
    }

    private JSONObject scoreJson(JSONObject board, String userId) throws JSONException {
        Map<String, Double> values = state.scoresOf(board.getString("id"));
        int rank = 1;
        for (double other : values.values()) {
            if (other > values.get(userId)) {
                rank++;
            }
        }
        return new JSONObject().put("leaderboardId", board.getString("id"))
            .put("user", state.userJson(state.users.get(userId), false)).put("value", values.get(userId)).put("rank", rank);
    }

    private Answer score(JSONObject board, State.User user) throws JSONException {
        if (!state.scoresOf(board.getString("id")).containsKey(user.id)) {
            return Answer.error(404, user.name + " has no score on " + board.getString("name") + ".");
        }
        return Answer.json(new JSONObject().put("entry", scoreJson(board, user.id)));
    }

    private Answer updateScore(Request r) throws JSONException {
        JSONObject board = leaderboard(r);
        State.User user = r.user();
        double value;
        try {
            value = Double.parseDouble(String.valueOf(r.param("value")));
        } catch (NumberFormatException e) {
            return Answer.error(400, "A score is a number.");
        }
        state.scoresOf(board.getString("id")).put(user.id, value);
        return score(board, user);
    }

    private Answer deleteScore(Request r) throws JSONException {
        JSONObject board = leaderboard(r);
        State.User user = r.user();
        if (state.scoresOf(board.getString("id")).remove(user.id) == null) {
            return Answer.error(404, user.name + " has no score on " + board.getString("name") + ".");
        }
        return Answer.ok();
    }

    /**
     * {"entry": {target}} when the user has blocked the target, {} when not.
     */
    private Answer blocked(Request r) throws JSONException {
        State.User caller = r.user();
        State.User user = user(r, "user");
        State.User target = user(r, "target");
        JSONObject answer = new JSONObject();
        if (user.blocked.contains(target.id)) {
            answer.put("entry", state.userJson(target, target == caller));
        }
        return Answer.json(answer);
    }

    /**
     * {"valid": false} when the text holds a word of the list, in any letter case.
     */
    private Answer ngword(Request r) throws JSONException {
        r.user();
        String text = r.param("text");
        if (text == null) {
            return Answer.error(400, "No text to check.");
        }
        boolean valid = true;
        for (int i = 0; i < state.ngwords.length(); i++) {
            Pattern word = Pattern.compile("\\b" + Pattern.quote(state.ngwords.getString(i)) + "\\b", Pattern.CASE_INSENSITIVE);
            valid &= !word.matcher(text).find();
        }
        return Answer.json(new JSONObject().put("valid", valid));
    }

    private Answer enableNotifications(Request r) {
        State.User user = r.user();
        String enabled = r.param("enabled");
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            return Answer.error(400, "enabled is true or false.");
        }
        user.notificationsEnabled = Boolean.parseBoolean(enabled);
        return Answer.ok();
    }

    /**
     * Keeps the notification for the recipient as the push it becomes (Push.push), unless the
     * recipient has turned them off; the answer's status tells which.
     */
    private Answer sendNotification(Request r) throws JSONException {
        State.User sender = r.user();
        State.User recipient = state.users.get(r.param("recipient_id"));
        if (recipient == null) {
            return Answer.error(404, "No such user: " + r.param("recipient_id"));
        }
        JSONObject payload;
        try {
            payload = new JSONObject(String.valueOf(r.param("payload")));
        } catch (JSONException e) {
            return Answer.error(400, "The payload is not JSON.");
        }
        String id = State.newToken();
        if (recipient.notificationsEnabled) {
            recipient.notifications.add(new JSONObject().put("id", id).put("sender_id", sender.id).put("push", Push.push(id, payload)));
        }
        return Answer.json(new JSONObject().put("entry", new JSONObject().put("id", id).put("recipient_id", recipient.id)
            .put("status", recipient.notificationsEnabled ? "queued" : "disabled")));
    }

    /**
     * Gives the user the code's coins, once per user; the answer names who handed the code out,
     * how often it has been redeemed and what it gave.
     */
    private Answer redeem(Request r) throws JSONException {
        State.User user = r.user();
        JSONObject code = null;
        for (int i = 0; i < state.rewardCodes.length(); i++) {
            if (state.rewardCodes.getJSONObject(i).getString("code").equalsIgnoreCase(String.valueOf(r.param("code")))) {
                code = state.rewardCodes.getJSONObject(i);
            }
        }
        if (code == null) {
            return Answer.error(404, "No such reward code.");
        }
        if (!state.redemptions.containsKey(code.getString("code"))) {
            state.redemptions.put(code.getString("code"), new ArrayList<String>());
        }
        List<String> redeemedBy = state.redemptions.get(code.getString("code"));
        if (redeemedBy.contains(user.id)) {
            return Answer.error(400, "You have already redeemed this code.");
        }
        redeemedBy.add(user.id);
        user.balance += code.getInt("coins");
        JSONObject answer = new JSONObject().put("redemption_count", redeemedBy.size())
            .put("rewards", code.getInt("coins") + " coins");
        if (code.has("inviter")) {
            answer.put("inviter", state.userJson(state.users.get(code.getString("inviter")), false));
        }
        return Answer.json(answer);
    }

    /**
     * The campaigns running today.
     */
    private Answer campaigns(Request r) throws JSONException {
        r.user();
        String today = LocalDate.now().toString();
        JSONArray active = new JSONArray();
        for (int i = 0; i < state.campaigns.length(); i++) {
            JSONObject campaign = state.campaigns.getJSONObject(i);
            if (campaign.getString("starts").compareTo(today) <= 0 && campaign.getString("ends").compareTo(today) >= 0) {
                active.put(campaign);
            }
        }
        return page(r, active);
    }
}
