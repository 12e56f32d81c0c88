// Part of the stand-in server (see StandInServer): the calls of the SDK's native screens on https,
// under /1/<appKey>/: the games list and one game, the avatar badges, the save of a user's profile
// and settings, the user's photo, and the message queue's answers to an offer (cpi).
//
// Error codes: 111 e-mail refused; 112 password refused; 400 bad request (unknown badge, no photo,
// passwords that differ, unknown offer or answer); 403 another user's profile; 404 no such game.
package standin.server;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Community {

    private final State state;

    Community(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.add("GET", "/1/{app}/games", this::games);
        https.add("GET", "/1/{app}/games/{game}", this::game);
        https.add("GET", "/1/{app}/badges", this::badges);
        https.add("PUT", "/1/{app}/users/{user}", this::saveUser);
        https.add("DELETE", "/1/{app}/users/{user}/photo", r -> {
            State.User user = self(r);
            user.photoUrl = "";
            user.photo = null;
            return Answer.ok();
        });
        https.add("POST", "/1/{app}/users/{user}/photo", this::uploadPhoto);
        https.add("POST", "/1/{app}/cpi", this::cpi);
    }

    private Answer games(Request r) throws JSONException {
        JSONArray all = new JSONArray();
        for (int i = 0; i < state.games.length(); i++) {
            all.put(gameJson(state.games.getJSONObject(i)));
        }
        return Social.page(r, all);
    }

    private Answer game(Request r) throws JSONException {
        for (int i = 0; i < state.games.length(); i++) {
            if (state.games.getJSONObject(i).getString("id").equals(r.pathParam("game"))) {
                return Answer.json(new JSONObject().put("entry", gameJson(state.games.getJSONObject(i))));
            }
        }
        return Answer.error(404, "No such game.");
    }

    /**
     * The game with its images on the assets host.
     */
    private JSONObject gameJson(JSONObject game) throws JSONException {
        return new JSONObject(game.toString()).put("icon_url", state.assetsHost + game.getString("icon_url"))
            .put("promotion_image_url", state.assetsHost + game.getString("promotion_image_url"));
    }

    private Answer badges(Request r) throws JSONException {
        JSONArray badges = new JSONArray();
        for (int i = 0; i < state.badges.length(); i++) {
            JSONObject badge = state.badges.getJSONObject(i);
            badges.put(new JSONObject().put("id", badge.getString("id"))
                .put("icon_url", state.assetsHost + badge.getString("icon_url")));
        }
        return Answer.json(new JSONObject().put("list", new JSONArray().put(new JSONObject().put("badges", badges))));
    }

    /**
     * The user of the path, who must be the caller.
     */
    private State.User self(Request r) {
        State.User user = r.user();
        if (!user.id.equals(r.pathParam("user"))) {
            throw new Refused(Answer.error(403, "You can change only your own profile."));
        }
        return user;
    }

    /**
     * The profile (first_name, last_name, aboutMe, badge_id: the icon URL of a badge or the user's
     * own photo) and the settings (email, opt_in, password with password_confirmation); each field
     * given is checked first, then all are saved.
     */
    private Answer saveUser(Request r) throws JSONException {
        State.User user = self(r);
        String icon = r.param("badge_id");
        String badge = null;
        if (icon != null && !icon.equals(user.photoUrl)) {
            for (int i = 0; i < state.badges.length() && badge == null; i++) {
                if ((state.assetsHost + state.badges.getJSONObject(i).getString("icon_url")).equals(icon)) {
                    badge = state.badges.getJSONObject(i).getString("icon_url");
                }
            }
            if (badge == null) {
                return Answer.error(400, "No such badge: " + icon);
            }
        }
        String email = r.param("email");
        Answer refusal = email == null || email.equalsIgnoreCase(user.email) ? null : Platform.emailRefusal(state, email);
        if (refusal != null) {
            return refusal;
        }
        String password = r.param("password");
        if (password != null && password.length() < 6) {
            return Answer.error(112, "The password needs at least 6 characters.");
        }
        if (password != null && !password.equals(r.param("password_confirmation"))) {
            return Answer.error(400, "The passwords differ.");
        }
        user.firstName = r.param("first_name") != null ? r.param("first_name") : user.firstName;
        user.lastName = r.param("last_name") != null ? r.param("last_name") : user.lastName;
        user.aboutMe = r.param("aboutMe") != null ? r.param("aboutMe") : user.aboutMe;
        if (badge != null) {
            user.badge = badge;
            user.photoUrl = "";
        }
        user.email = email != null ? email : user.email;
        user.optIn = r.param("opt_in") != null ? Boolean.parseBoolean(r.param("opt_in")) : user.optIn;
        user.password = password != null ? password : user.password;
        return Answer.ok().put("entry", state.userJson(user, true));
    }

    /**
     * A multipart form whose part "photo" is the image; the photo's URL is named after its bytes,
     * and the assets host serves it there (Assets).
     */
    private Answer uploadPhoto(Request r) throws JSONException, IOException {
        State.User user = self(r);
        byte[] photo = part(r, "photo");
        if (photo == null || photo.length == 0) {
            return Answer.error(400, "No photo.");
        }
        user.photoUrl = state.assetsHost + "/photos/" + user.id + "/" + Integer.toHexString(Arrays.hashCode(photo)) + ".png";
        user.photo = photo;
        return Answer.ok().put("photo_url", user.photoUrl);
    }

    private static byte[] part(Request r, String name) throws IOException {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        String body = new String(r.body(), "ISO-8859-1");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = part.substring(head + 4);
                return content.substring(0, Math.max(0, content.length() - 2)).getBytes("ISO-8859-1");
            }
        }
        return null;
    }

    /**
     * An answer to an offer that the user was sent (display, click or dismiss), kept in the order
     * it came.
     */
    private Answer cpi(Request r) throws JSONException {
        State.User user = r.user();
        String action = r.param("action");
        if (!Arrays.asList("display", "click", "dismiss").contains(action)) {
            return Answer.error(400, "Unknown answer: " + action);
        }
        if (!user.id.equals(r.param("user_id")) || !state.offers.containsKey(r.param("cpi_id"))) {
            return Answer.error(400, "No such offer for this user.");
        }
        state.cpiAnswers.add(new JSONObject().put("user", user.id).put("cpi_id", r.param("cpi_id"))
            .put("action", action).put("source", r.param("source")));
        return Answer.ok();
    }
}
