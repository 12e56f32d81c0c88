// Part of the stand-in server (see StandInServer): the game server on http. Its API gives a request
// token, makes a game session from the token once the user has authorized it on the platform, and
// tells the current agreement; its pages (files under pages/game/) need a live game session, from
// the session_id parameter (which also sets the session cookie) or the cookie. A page without one
// answers the session error page, whose link logs in again. The pages of movies and music carry the
// d2:/// flags in their links and titles.
package standin.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Game {

    static final String SESSION_ID = "session_id";
    static final String TOP = "_gcard_my_room";

    private final State state;

    Game(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("GET", "/_api/_request_token", r -> {
            State.RequestToken token = new State.RequestToken();
            state.requestTokens.put(token.token, token);
            return Answer.json(new JSONObject().put("oauth_token", token.token));
        });
        http.add("POST", "/_api/_session", this::session);
        http.add("GET", "/_api/_get_agreement", r -> Answer.json(
            state.agreement == null ? new JSONObject() : new JSONObject().put("agreement", state.agreement)));
        http.add("GET", "/" + TOP, page("my_room", (r, s, u) -> new String[] { "minApk", String.valueOf(state.minApkVersion) }));
        http.add("GET", "/_gcard_media", page("media", (r, s, u) -> new String[] { "minApk", String.valueOf(state.minApkVersion) }));
        http.add("GET", "/_gcard_inline_mov", page("inline_mov", (r, s, u) -> new String[0]));
        http.add("GET", "/_gcard_agreement", page("agreement", (r, s, u) -> new String[] { "version", encode(r.param("agreementVersion")) }));
        http.add("GET", "/_gcard_itemshops", page("itemshops", (r, s, u) -> new String[] { "items", itemLinks(s, false) }));
        http.add("GET", "/_gcard_gachas", page("gachas", (r, s, u) -> new String[] { "gachas", itemLinks(s, true) }));
        http.add("GET", "/_gcard_itemshop_result", page("itemshop_result", (r, s, u) -> new String[] { "owned", owned(u) }));
        http.add("GET", "/_gcard_friend", page("friend", (r, s, u) -> new String[] { "friends", friends(u) }));
        http.add("GET", "/_gcard_show_force_update", r -> Answer.page("game/force_update.html"));
        String[][] sections = { { "_gcard_my_mission", "Missions" }, { "_gcard_cards", "Cards" },
            { "_gcard_info_list", "News" }, { "_gcard_help", "Help" }, { "_gcard_fight", "Battle" },
            { "_gcard_units", "Units" }, { "_gcard_collection_top", "Collection" }, { "_gcard_bbs_list", "Forums" } };
        for (final String[] section : sections) {
            http.add("GET", "/" + section[0], page("section", (r, s, u) -> new String[] { "title", section[1] }));
        }
    }

    /**
     * Makes the game session of an authorized request token: its verifier must match.
     */
    private Answer session(Request r) throws JSONException {
        State.RequestToken token = state.requestTokens.get(r.param("oauth_token"));
        if (token == null || token.verifier == null || !token.verifier.equals(r.param("verifier"))) {
            return Answer.gameError(22001, "The token is not authorized.").status(401);
        }
        state.requestTokens.remove(token.token);
        State.GameSession session = state.newGameSession(token.userId);
        return Answer.json(new JSONObject().put("success", true).put(SESSION_ID, session.id)).cookie(SESSION_ID, session.id);
    }

    /**
     * The values of a page's marks, for the user of the game session.
     */
    private interface Values {
        String[] of(Request request, State.GameSession session, State.User user) throws Exception;
    }

    /**
     * The page file pages/game/<name>.html for the user of the request's game session, with the
     * values plus "name" (the user's name) and "coins" (the balance).
     */
    private Router.Handler page(final String name, final Values values) {
        return r -> {
            State.GameSession session = r.gameSession();
            if (session == null) {
                return Answer.page("game/session_error.html", "top", encode(TOP)).status(401);
            }
            State.User user = state.users.get(session.userId);
            List<String> marks = new ArrayList<String>(Arrays.asList(values.of(r, session, user)));
            marks.addAll(Arrays.asList("name", Answer.escape(user.name), "coins", String.valueOf(user.balance)));
            Answer answer = Answer.page("game/" + name + ".html", marks.toArray(new String[marks.size()]));
            return r.param(SESSION_ID) != null ? answer.cookie(SESSION_ID, session.id) : answer;
        };
    }

    /**
     * Purchase links for the items (or the gacha draws) of the catalogue. Gacha links carry a new
     * token that the session keeps for the purchase.
     */
    private String itemLinks(State.GameSession session, boolean gacha) throws JSONException {
        if (gacha) {
            session.gachaToken = State.newToken();
        }
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < state.items.length(); i++) {
            JSONObject item = state.items.getJSONObject(i);
            if (item.optBoolean("gacha") == gacha) {
                String command = "purchase_" + (gacha ? "gacha" : "item") + "?item_id=" + encode(item.getString("sku"))
                    + "&qty=1" + (gacha ? "&token=" + session.gachaToken : "&mekuru=0&mission_id=0&lucky_id=0");
                links.append("<li><a href=\"sphybrid:///").append(Answer.escape(command)).append("\">")
                    .append(Answer.escape(item.getString("display_name"))).append("</a> ")
                    .append(item.getInt("value")).append(" coins</li>\n");
            }
        }
        return links.toString();
    }

    private String owned(State.User user) {
        StringBuilder owned = new StringBuilder();
        for (Map.Entry<String, Integer> item : user.items.entrySet()) {
            owned.append("<li>").append(Answer.escape(item.getKey())).append(" x").append(item.getValue()).append("</li>\n");
        }
        return owned.toString();
    }

    private String friends(State.User user) {
        StringBuilder friends = new StringBuilder();
        for (String id : user.friends) {
            friends.append("<li>").append(Answer.escape(state.users.get(id).name)).append("</li>\n");
        }
        return friends.toString();
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
