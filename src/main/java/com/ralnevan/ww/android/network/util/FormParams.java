package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form fields sent as an application/x-www-form-urlencoded body, in the order they were put.
 */
public final class FormParams {
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public FormParams() {
    }

    public void put(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    /**
     * @return the fields, in order; the request signer reads them as well
     */
    public List<NameValuePair> getParams() {
        return new ArrayList<NameValuePair>(params);
    }

    public HttpEntity toEntity() throws UnsupportedEncodingException {
        return new UrlEncodedFormEntity(params, "UTF-8");
    }
}
