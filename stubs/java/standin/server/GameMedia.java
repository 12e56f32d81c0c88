// Part of the stand-in server (see StandInServer): the game server's pages of movies and music on
// http, for a live game session. Their links and titles carry the d2:/// flags: a movie (mov), music
// (bgm, loop), the page after a movie (next_url), no footer, clearing the cache, and the lowest app
// version that the game accepts (apk).
package standin.server;

final class GameMedia {

    private final State state;

    GameMedia(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("GET", "/_gcard_media", r -> page(r, "media"));
        http.add("GET", "/_gcard_inline_mov", r -> page(r, "inline_mov"));
    }

    private Answer page(Request r, String name) throws Exception {
        State.GameSession session = r.gameSession();
        if (session == null) {
            return Answer.page("game/session_error.html", "top", Game.encode(Game.TOP)).status(401);
        }
        return Answer.page("game/" + name + ".html", "name", Answer.escape(state.users.get(session.userId).name),
            "minApk", String.valueOf(state.minApkVersion));
    }
}
