package com.ralnevan.ww.android.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.global.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicHeader;

/**
 * Sends HttpRequests asynchronously through loopj's AsyncHttpClient, to the base URL followed by
 * the request's path (joined as plain strings), and reports the outcome to a ResponseListener:
 * onSuccess for a 2xx response, onFailure otherwise, then onFinish. When the caller's thread has a
 * Looper, the listener is called on it; otherwise on the network thread.
 */
public class RequestClient {
    private static final String TAG = "RequestClient";
    private static final String CHARSET = "UTF-8";

    /**
     * Shared by all clients: a client is made for each call, and the fixed pool each
     * AsyncHttpClient makes for itself keeps its threads for good. Idle threads here end.
     */
    private static final ThreadPoolExecutor SHARED_POOL = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * loopj's handler reaches the response handler through a weak reference only: each one is held
     * here until its onFinish, so a garbage collection cannot drop its callbacks.
     */
    private static final Set<ListenerHandler> IN_FLIGHT = Collections.synchronizedSet(new HashSet<ListenerHandler>());

    private final AsyncHttpClient client = new AsyncHttpClient();
    private String baseUrl = null;

    public RequestClient() {
        client.setThreadPool(SHARED_POOL);
    }

    /**
     * @param executor runs the requests instead of the client's own pool
     */
    public void setExecutor(ThreadPoolExecutor executor) {
        client.setThreadPool(executor);
    }

    /**
     * @param baseUrl the URL each request's path is appended to; a request without a path goes to
     *        it unchanged
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The same as setBaseUrl: the URL requests go to, followed by their path if they have one.
     */
    public void setUrl(String url) {
        setBaseUrl(url);
    }

    /**
     * @param cookieStore keeps the cookies sent and received by this client's requests
     */
    protected void setCookieStore(CookieStore cookieStore) {
        client.setCookieStore(cookieStore);
    }

    public void send(HttpRequest request, ResponseListener listener) {
        final String url = buildUrl(request.getPath());
        final String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase(Locale.US);
        final ListenerHandler handler = new ListenerHandler(listener);

        HttpEntity entity;
        Header[] headers;
        try {
            entity = request.createEntity(handler);
            List<Header> headerList = new ArrayList<Header>();
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                headerList.add(new BasicHeader(header.getKey(), header.getValue()));
            }
            addHeaders(method, url, request, headerList);
            headers = headerList.toArray(new Header[headerList.size()]);
        } catch (Exception e) {
            Logger.error(TAG, "Could not prepare " + method + " " + url, e);
            listener.onFailure(e, null);
            listener.onFinish();
            return;
        }

        Logger.debug(TAG, method + " " + url);
        IN_FLIGHT.add(handler);
        if ("GET".equals(method)) {
            client.get(null, url, headers, null, handler);
        } else if ("POST".equals(method)) {
            client.post(null, url, headers, entity, null, handler);
        } else if ("PUT".equals(method)) {
            client.put(null, url, headers, entity, null, handler);
        } else if ("DELETE".equals(method)) {
            client.delete(null, url, headers, handler);
        } else {
            IN_FLIGHT.remove(handler);
            listener.onFailure(new IllegalArgumentException("Unsupported HTTP method: " + method), null);
            listener.onFinish();
        }
    }

    /**
     * Lets subclasses add headers to a request about to be sent, e.g. to sign it.
     *
     * @param method the upper-case HTTP method
     * @param url the full URL of the request
     * @param request the request being sent
     * @param headers the request's headers so far; add to this list
     * @throws Exception when the request cannot be prepared; the listener gets onFailure
     */
    protected void addHeaders(String method, String url, HttpRequest request, List<Header> headers) throws Exception {
    }

    private String buildUrl(String path) {
        if (baseUrl == null) {
            return path;
        }
        return path == null ? baseUrl : baseUrl + path;
    }

    /**
     * Forwards loopj's callbacks to a ResponseListener.
     */
    private static final class ListenerHandler extends AsyncHttpResponseHandler {
        private final ResponseListener listener;

        ListenerHandler(ResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            listener.onSuccess(responseBody == null ? "" : decode(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Status 0 means that no response arrived; the listener tells that apart by a null body.
            String content = responseBody != null ? decode(responseBody) : (statusCode > 0 ? "" : null);
            listener.onFailure(error, content);
        }

        @Override
        public void onFinish() {
            IN_FLIGHT.remove(this);
            listener.onFinish();
        }

        private static String decode(byte[] body) {
            try {
                return new String(body, CHARSET);
            } catch (UnsupportedEncodingException e) {
                return new String(body);
            }
        }
    }
}
