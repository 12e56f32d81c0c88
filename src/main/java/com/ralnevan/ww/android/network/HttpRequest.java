package com.ralnevan.ww.android.network;

import com.loopj.android.http.ResponseHandlerInterface;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.MultipartBody;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Describes one call: the method, the path appended to the client's base URL, extra headers and
 * at most one body (the last one set wins).
 */
public final class HttpRequest {
    private String method = "GET";
    private String path = null;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpEntity entity = null;
    private FormParams formParams = null;
    private MultipartBody multipartBody = null;

    public HttpRequest() {
    }

    /**
     * @param method "GET", "POST", "PUT" or "DELETE"
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /**
     * @param path appended as given to the client's base URL; it may carry a query string
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setBody(HttpEntity entity) {
        clearBody();
        this.entity = entity;
    }

    public void setBody(FormParams params) {
        clearBody();
        this.formParams = params;
    }

    public void setBody(MultipartBody body) {
        clearBody();
        this.multipartBody = body;
    }

    /**
     * @return the form fields when the body is a form, else null
     */
    FormParams getFormParams() {
        return formParams;
    }

    /**
     * @return the body as an entity, or null when the request has none
     */
    HttpEntity createEntity(ResponseHandlerInterface progressHandler) throws IOException {
        if (formParams != null) {
            return formParams.toEntity();
        }
        if (multipartBody != null) {
            return multipartBody.toEntity(progressHandler);
        }
        return entity;
    }

    private void clearBody() {
        entity = null;
        formParams = null;
        multipartBody = null;
    }
}
