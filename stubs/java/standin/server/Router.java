// Part of the stand-in server (see StandInServer): the routes of one port. A route is a method and
// a path pattern whose "{name}" segments match any one segment; a filter runs before every route
// whose path starts with its pattern, and answers instead of it when it returns an answer. Requests
// are served one at a time, holding the state's lock.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Router implements HttpHandler {

    /**
     * Answers one request; it may throw Refused to answer with the refusal's answer.
     */
    public interface Handler {
        Answer handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = segments(pattern);
            this.handler = handler;
        }
    }

    private final State state;
    private final List<Route> filters = new ArrayList<Route>();
    private final List<Route> routes = new ArrayList<Route>();

    Router(State state) {
        this.state = state;
    }

    /**
     * @param method "GET", "POST", "PUT" or "DELETE"
     * @param pattern e.g. "/1/{app}/opensocial/people/{user}/@self"
     */
    public void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /**
     * @param prefix e.g. "/1/{app}"; the filter returns null to let the route answer
     */
    public void filter(String prefix, Handler filter) {
        filters.add(new Route(null, prefix, filter));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            synchronized (state) {
                answer = dispatch(new Request(exchange, state));
            }
        } catch (Refused refused) {
            answer = refused.answer;
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.error(500, String.valueOf(e)).status(500);
        }
        answer.send(exchange);
    }

    private Answer dispatch(Request request) throws Exception {
        String[] path = segments(request.path());
        for (Route route : routes) {
            Map<String, String> params = match(route.pattern, path, false);
            if (params != null && route.method.equals(request.method())) {
                for (Route filter : filters) {
                    Map<String, String> filterParams = match(filter.pattern, path, true);
                    if (filterParams != null) {
                        request.pathParams = filterParams;
                        Answer refusal = filter.handler.handle(request);
                        if (refusal != null) {
                            return refusal;
                        }
                    }
                }
                request.pathParams = params;
                return route.handler.handle(request);
            }
        }
        return Answer.error(404, "No " + request.method() + " " + request.path()).status(404);
    }

    private static Map<String, String> match(String[] pattern, String[] path, boolean prefix) {
        if (prefix ? path.length < pattern.length : path.length != pattern.length) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
            } else if (!pattern[i].equals(path[i])) {
                return null;
            }
        }
        return params;
    }

    private static String[] segments(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }
}
