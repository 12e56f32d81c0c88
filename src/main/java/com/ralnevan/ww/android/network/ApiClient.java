/*
 * Adds the SDK headers and one Authorization header to each request. For version 1, oauthHeader
 * gathers the oauth_ fields, the decoded query and any form fields; baseUri, normalize and encode
 * turn them into the OAuth base string, which is signed with HMAC-SHA1 and sent with the oauth_
 * fields. The credentials are only read, never changed.
 */
package com.ralnevan.ww.android.network;

import android.util.Base64;

import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormParams;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A RequestClient for the platform API. Each request carries the SDK headers and is authorized with
 * the credentials: version 1 signs it OAuth 1.0 style (HMAC-SHA1 over the method, URL, query and
 * form fields, with the consumer secret and the OAuth token secret), version 2 sends the OAuth2
 * token as a bearer token. Cookies go to and come from the given cookie store.
 */
public class ApiClient extends RequestClient {
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";
    private static final SecureRandom random = new SecureRandom();

    private final int version;
    private final Credentials credentials;
    private final Map<String, String> sdkHeaders;

    /**
     * @param version 1 for OAuth 1.0 signing, 2 for the OAuth2 bearer token
     * @param credentials read when each request is sent
     * @param cookieStore may be null for no cookies
     * @param sdkHeaders added to every request
     */
    public ApiClient(int version, Credentials credentials, CookieStore cookieStore, Map<String, String> sdkHeaders) {
        this.version = version;
        this.credentials = credentials;
        // The copy keeps the given map's iteration order, which becomes the header order, and
        // later changes to the caller's map do not reach this client.
        this.sdkHeaders = new LinkedHashMap<String, String>(sdkHeaders);
        if (cookieStore != null) {
            setCookieStore(cookieStore);
        }
    }

    @Override
    protected void addHeaders(String method, String url, HttpRequest request, List<Header> headers) throws Exception {
        for (Map.Entry<String, String> header : sdkHeaders.entrySet()) {
            // Headers with null values are skipped; HttpNetworkRequest puts the session id, app
            // key and versions in even when they are null.
            if (header.getValue() != null) {
                headers.add(new BasicHeader(header.getKey(), header.getValue()));
            }
        }
        // Any version other than 2 takes the OAuth 1.0 path; HttpNetworkRequest builds clients
        // only for versions 1 and 2.
        if (version == 2) {
            headers.add(new BasicHeader("Authorization", "Bearer " + credentials.getOAuth2Token()));
        } else {
            // Only form fields are passed for signing; a multipart or raw entity body leaves form
            // null, so that body is not signed.
            headers.add(new BasicHeader("Authorization", oauthHeader(method, url, request.getFormParams())));
        }
    }

    private String oauthHeader(String method, String url, FormParams form) throws Exception {
        List<NameValuePair> oauthParams = new ArrayList<NameValuePair>();
        oauthParams.add(new BasicNameValuePair("oauth_consumer_key", credentials.getConsumerKey()));
        // A random 64-bit value written as up to 16 hex digits, without leading zeros.
        oauthParams.add(new BasicNameValuePair("oauth_nonce", Long.toHexString(random.nextLong())));
        oauthParams.add(new BasicNameValuePair("oauth_signature_method", SIGNATURE_METHOD));
        oauthParams.add(new BasicNameValuePair("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        // Without a token, oauth_token is left out and the signing key below ends in a bare '&'.
        if (credentials.hasOAuthToken()) {
            oauthParams.add(new BasicNameValuePair("oauth_token", credentials.getOAuthToken()));
        }
        oauthParams.add(new BasicNameValuePair("oauth_version", "1.0"));

        URI uri = new URI(url);
        // The signature covers the oauth_ fields plus the query and form fields, but only the
        // oauth_ fields go into the header.
        List<NameValuePair> signed = new ArrayList<NameValuePair>(oauthParams);
        signed.addAll(parseQuery(uri.getRawQuery()));
        if (form != null) {
            signed.addAll(form.getParams());
        }
        // The method is used as given, not upper-cased. The normalized parameter string is encoded
        // a second time, so its '=' and '&' become %3D and %26.
        String baseString = method + "&" + encode(baseUri(uri)) + "&" + encode(normalize(signed));
        String tokenSecret = credentials.hasOAuthToken() ? credentials.getOAuthTokenSecret() : null;
        // E.g. consumer secret "c s" and no token give the key "c%20s&".
        String key = encode(credentials.getConsumerSecret()) + "&" + encode(tokenSecret);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        // Added only after signing, so the signature never covers itself and comes last in the
        // header.
        oauthParams.add(new BasicNameValuePair("oauth_signature", signature));

        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < oauthParams.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            header.append(encode(oauthParams.get(i).getName())).append("=\"").append(encode(oauthParams.get(i).getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * @return scheme://host[:port]/path, lower-case scheme and host, default ports dropped
     */
    private static String baseUri(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        return scheme + "://" + uri.getHost().toLowerCase(Locale.US) + (defaultPort ? "" : ":" + port) + path;
    }

    private static List<NameValuePair> parseQuery(String query) throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (query == null || query.length() == 0) {
            return params;
        }
        // Each pair is split at its first '=' and decoded, '+' turning into a space: "q=a+b&flag"
        // gives q="a b" and flag="". A null or empty query gives an empty list.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(new BasicNameValuePair(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")));
        }
        return params;
    }

    /**
     * @return the parameters encoded, sorted by name then value, joined as name=value&...
     */
    private static String normalize(List<NameValuePair> params) throws UnsupportedEncodingException {
        // Sorting compares the encoded strings; a name repeats once per value, so b=2, a=3, a=1
        // normalize to a=1&a=3&b=2.
        List<String[]> encoded = new ArrayList<String[]>();
        for (NameValuePair param : params) {
            encoded.add(new String[] { encode(param.getName()), encode(param.getValue()) });
        }
        Collections.sort(encoded, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int byName = a[0].compareTo(b[0]);
                return byName != 0 ? byName : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] param : encoded) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(param[0]).append('=').append(param[1]);
        }
        return normalized.toString();
    }

    /**
     * RFC 3986 percent-encoding, as OAuth requires; null encodes as "".
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return "";
        }
        // URLEncoder form-encodes, so the replacements turn its '+' for a space into %20, encode
        // the '*' it leaves bare and restore the '~' it escapes: "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
