// Part of the stand-in server (see StandInServer): the platform's session and user calls on https,
// under /1/<appKey>/ (log in, resume, log out, device token, register, name and e-mail checks,
// password reset, user updates, the authorization of a game request token, the current user), and
// the SDK's web pages under /webview/.
//
// Error codes: 109 wrong name or password; 110 name refused (with "suggestions" when taken); 111
// e-mail refused; 112 password refused; 400 bad request; 401 no session or unknown consumer key;
// 404 no such app, account or path.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Platform {

    private final State state;

    Platform(State state) {
        this.state = state;
    }

    void addTo(Router https) {
        https.filter("/1/{app}", this::checkCaller);
        https.add("POST", "/1/{app}/session", this::login);
        https.add("GET", "/1/{app}/session", r -> sessionAnswer(r.session()));
        https.add("PUT", "/1/{app}/session", this::deviceToken);
        https.add("DELETE", "/1/{app}/session", this::logout);
        https.add("POST", "/1/{app}/users", this::register);
        https.add("POST", "/1/{app}/users/validate", this::validate);
        https.add("POST", "/1/{app}/users/reset_password", this::resetPassword);
        https.add("GET", "/1/{app}/user_updates", this::userUpdates);
        https.add("POST", "/1/{app}/oauth/authorize", this::authorize);
        https.add("GET", "/1/{app}/opensocial/people/@me/@self",
            r -> Answer.json(new JSONObject().put("entry", state.userJson(r.user(), true))));
        https.add("GET", "/webview/{page}", r -> Answer.page("webview/" + r.pathParam("page")));
    }

    /**
     * Every platform call names this app and carries its consumer key, or a bank call its bearer token.
     */
    private Answer checkCaller(Request r) {
        if (!state.appKey.equals(r.pathParam("app"))) {
            return Answer.error(404, "No such app.");
        }
        if (r.bearer() == null && !state.consumerKey.equals(r.oauth("oauth_consumer_key"))) {
            return Answer.error(401, "Unknown consumer key.");
        }
        return null;
    }

    private Answer login(Request r) throws JSONException {
        State.User user = state.userByName(r.param("username"));
        if (user == null || !user.password.equals(r.param("password"))) {
            return Answer.error(109, "The name or the password is wrong.");
        }
        return sessionAnswer(state.newSession(user));
    }

    /**
     * The session's tokens, its user and the system messages waiting for the user.
     */
    private Answer sessionAnswer(State.Session session) throws JSONException {
        State.User user = state.users.get(session.userId);
        Answer answer = Answer.json(new JSONObject()).put("oauth_token", session.oauthToken)
            .put("oauth_secret", session.oauthSecret).put("auth_token", session.authToken)
            .put("oauth2_token", session.oauth2Token).put("user", state.userJson(user, true))
            .put("messages", new JSONArray(user.messages));
        user.messages.clear();
        return answer;
    }

    private Answer deviceToken(Request r) {
        State.Session session = r.session();
        if (r.param("device_token") == null) {
            return Answer.error(400, "No device token.");
        }
        session.deviceToken = r.param("device_token");
        return Answer.ok();
    }

    private Answer logout(Request r) {
        state.sessions.remove(r.session().oauthToken);
        return Answer.ok();
    }

    private Answer register(Request r) throws JSONException {
        String name = r.param("gamertag");
        String email = r.param("email");
        String password = r.param("password");
        Answer refusal = nameRefusal(name);
        if (refusal == null) {
            refusal = emailRefusal(state, email);
        }
        if (refusal != null) {
            return refusal;
        }
        if (password == null || password.length() < 6) {
            return Answer.error(112, "The password needs at least 6 characters.");
        }
        if (!"1".equals(r.param("has_tou"))) {
            return Answer.error(400, "Please accept the terms of service.");
        }
        return sessionAnswer(state.newSession(state.addUser(name, password, email)));
    }

    private Answer validate(Request r) {
        Answer refusal;
        if (r.param("gamertag") != null) {
            refusal = nameRefusal(r.param("gamertag"));
        } else if (r.param("email") != null) {
            refusal = emailRefusal(state, r.param("email"));
        } else {
            refusal = Answer.error(400, "No name or e-mail address to check.");
        }
        return refusal != null ? refusal : Answer.ok();
    }

    /**
     * Null when the name is free and well formed; a taken name comes with three free ones.
     */
    private Answer nameRefusal(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{3,20}")) {
            return Answer.error(110, "A name has 3 to 20 letters, digits or underscores.");
        }
        if (state.userByName(name) == null) {
            return null;
        }
        JSONArray suggestions = new JSONArray();
        String stem = name.length() > 16 ? name.substring(0, 16) : name;
        for (int n = 1; suggestions.length() < 3; n++) {
            if (state.userByName(stem + n) == null) {
                suggestions.put(stem + n);
            }
        }
        return Answer.error(110, "The name " + name + " is taken.").put("suggestions", suggestions);
    }

    static Answer emailRefusal(State state, String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Answer.error(111, "That is not an e-mail address.");
        }
        if (state.userByEmail(email) != null) {
            return Answer.error(111, "An account already has this e-mail address.");
        }
        return null;
    }

    private Answer resetPassword(Request r) {
        State.User user = state.userByEmail(r.param("email"));
        if (user == null) {
            return Answer.error(404, "No account has this e-mail address.");
        }
        return Answer.ok();
    }

    private Answer userUpdates(Request r) {
        State.User user = r.user();
        JSONArray updates = new JSONArray(user.updates);
        user.updates.clear();
        return Answer.json(updates);
    }

    /**
     * The user authorizes a request token of the game server; the verifier goes back to the game
     * server with the token.
     */
    private Answer authorize(Request r) throws JSONException {
        State.User user = r.user();
        State.RequestToken token = state.requestTokens.get(r.param("oauth_token"));
        if (token == null || token.userId != null) {
            return Answer.error(400, "Unknown or used request token.");
        }
        token.userId = user.id;
        token.verifier = State.newToken();
        return Answer.json(new JSONObject().put("oauth_verifier", token.verifier));
    }
}
