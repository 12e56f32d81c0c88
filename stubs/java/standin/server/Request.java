// Part of the stand-in server (see StandInServer): one request, with its parameters (query and
// url-encoded form), path parameters, cookies, and who sent it: the platform session of its OAuth
// token (or of its OAuth2 bearer token) and the game session of its session_id (parameter or
// cookie).
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {

    private final HttpExchange exchange;
    private final State state;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private byte[] body;
    Map<String, String> pathParams = new HashMap<String, String>();

    Request(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        parse(exchange.getRequestURI().getRawQuery(), "&", params);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(), "UTF-8"), "&", params);
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /**
     * A parameter of the query or of the url-encoded form; null when absent.
     */
    public String param(String name) {
        return params.get(name);
    }

    /**
     * The segment that the route's "{name}" matched.
     */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String cookie(String name) {
        Map<String, String> cookies = new HashMap<String, String>();
        String header = header("Cookie");
        if (header != null) {
            parse(header, ";", cookies);
        }
        return cookies.get(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    /**
     * A field of the "Authorization: OAuth k="v", ..." header, e.g. "oauth_consumer_key"; null
     * when absent.
     */
    public String oauth(String name) {
        String header = header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        parse(header.substring("OAuth ".length()).replace("\"", ""), ",", fields);
        return fields.get(name);
    }

    /**
     * The token of an "Authorization: Bearer <token>" header (the bank's v2 calls); null when absent.
     */
    public String bearer() {
        String header = header("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
    }

    /**
     * The platform session of the call's OAuth token or bearer token.
     *
     * @throws Refused error 401 when the call carries no token of a live session
     */
    public State.Session session() {
        String bearer = bearer();
        State.Session session = bearer != null ? state.sessionByOAuth2Token(bearer) : state.sessions.get(oauth("oauth_token"));
        if (session == null) {
            throw new Refused(Answer.error(401, "Your session has ended. Please log in again."));
        }
        return session;
    }

    /**
     * The user of the platform call.
     *
     * @throws Refused error 401 when the call carries no token of a live session
     */
    public State.User user() {
        return state.users.get(session().userId);
    }

    /**
     * The game session named by the session_id parameter, else by the session_id cookie; null when
     * there is none or it has expired.
     */
    public State.GameSession gameSession() {
        String id = param(Game.SESSION_ID);
        return state.liveGameSession(id != null ? id : cookie(Game.SESSION_ID));
    }

    private static void parse(String text, String separator, Map<String, String> into) {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (name.length() > 0) {
                into.put(decode(name), decode(eq < 0 ? "" : pair.substring(eq + 1).trim()));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
