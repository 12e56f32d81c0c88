// Part of the stand-in server (see StandInServer): what a handler answers: JSON (the platform's and
// the game API's shapes, errors included), an HTML page from the files under pages/ (a template
// whose {{key}} marks are filled in), a status, cookies and headers.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Answer {

    private static final String PAGES = "/standin/server/pages/";

    private int status = 200;
    private final String type;
    private final Object body;
    private final List<String[]> headers = new ArrayList<String[]>();

    private Answer(String type, Object body) {
        this.type = type;
        this.body = body;
    }

    /**
     * @param json a JSONObject or a JSONArray
     */
    public static Answer json(Object json) {
        return new Answer("application/json; charset=utf-8", json);
    }

    /**
     * {"success":true}
     */
    public static Answer ok() {
        return json(new JSONObject()).put("success", true);
    }

    /**
     * The platform's error: {"success":false,"error":code,"error_msg":message}, status 200 so that
     * the SDK reads the code.
     */
    public static Answer error(int code, String message) {
        return json(new JSONObject()).put("success", false).put("error", code).put("error_msg", message);
    }

    /**
     * The game API's error: {"success":false,"errorCode":code,"errorMessage":message}.
     */
    public static Answer gameError(int code, String message) {
        return json(new JSONObject()).put("success", false).put("errorCode", code).put("errorMessage", message);
    }

    /**
     * Bytes as they are, e.g. an image.
     */
    public static Answer bytes(String type, byte[] data) {
        return new Answer(type, data);
    }

    public static Answer html(String html) {
        return new Answer("text/html; charset=utf-8", html);
    }

    /**
     * The page file pages/<name>, its {{key}} marks replaced by the values given after the name
     * (key, value, key, value...), as they are: escape text with escape(). A file without such
     * marks is served as it is; a missing file answers 404.
     */
    public static Answer page(String name, String... keysAndValues) throws IOException {
        String page = name.matches("[\\w-]+(/[\\w-]+)*\\.html") ? resource(PAGES + name) : null;
        if (page == null) {
            return html("<html><body>Not found</body></html>").status(404);
        }
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            page = page.replace("{{" + keysAndValues[i] + "}}", keysAndValues[i + 1]);
        }
        return html(page);
    }

    /**
     * The text of a class path resource, e.g. "/standin/server/data.json"; null when missing.
     */
    static String resource(String path) throws IOException {
        byte[] bytes = resourceBytes(path);
        return bytes == null ? null : new String(bytes, "UTF-8");
    }

    /**
     * The bytes of a class path resource; null when missing.
     */
    static byte[] resourceBytes(String path) throws IOException {
        InputStream in = Answer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Text made safe for HTML.
     */
    public static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Adds a field to a JSON object answer.
     */
    public Answer put(String key, Object value) {
        try {
            ((JSONObject) body).put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Answer status(int status) {
        this.status = status;
        return this;
    }

    public Answer header(String name, String value) {
        headers.add(new String[] { name, value });
        return this;
    }

    public Answer cookie(String name, String value) {
        return header("Set-Cookie", name + "=" + value + "; Path=/");
    }

    void send(HttpExchange exchange) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        for (String[] header : headers) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
