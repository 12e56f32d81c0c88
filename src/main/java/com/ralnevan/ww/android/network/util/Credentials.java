/*
 * Holds a client's consumer key and secret plus four session tokens, and moves them between JSON,
 * Android Parcels and Java serialization. setFromJSON fills only the tokens from a server reply,
 * keyed by the Field enum, while the consumer pair is set separately through its setters. The
 * Parcel constructor must read strings in the same order writeToParcel writes them: consumer key,
 * consumer secret, auth token, OAuth token, OAuth secret, then the OAuth2 token.
 */
package com.ralnevan.ww.android.network.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class Credentials implements Parcelable, Serializable, Cloneable {
    /**
     * Raw Parcelable.Creator that rebuilds instances through the Parcel constructor; Android looks
     * up this static CREATOR field to unparcel the class.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new Credentials(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Credentials[size];
        }
    };
    private static final long serialVersionUID = 1L;
    private String consumerKey = null;
    private String consumerSecret = null;
    /**
     * These three tokens start as empty strings, while the consumer pair and the OAuth2 token
     * start as null, so the has... checks below test for both null and empty.
     */
    private String auth_token = "";
    private String oauth_token = "";
    private String oauth_tokenSecret = "";
    private String tokenv2 = null;

    public Credentials() {
    }

    public Credentials(Parcel parcel) {
        this.consumerKey = parcel.readString();
        this.consumerSecret = parcel.readString();
        this.auth_token = parcel.readString();
        this.oauth_token = parcel.readString();
        this.oauth_tokenSecret = parcel.readString();
        // The OAuth2 token is read only if data remains, so a parcel that ends after the OAuth
        // secret still loads and leaves tokenv2 null.
        if (parcel.dataAvail() > 0) {
            this.tokenv2 = parcel.readString();
        }
    }

    public Credentials(JSONObject object) {
        setFromJSON(object);
    }

    /**
     * optString returns an empty string for a missing key, so each token absent from json is
     * overwritten with "" rather than kept; the consumer key and secret are not touched.
     */
    public void setFromJSON(JSONObject json) {
        setOAuth2Token(json.optString(Field.OAUTH2_TOKEN.getKey()));
        setOAuthToken(json.optString(Field.OAUTH_TOKEN.getKey()));
        setAuth_token(json.optString(Field.AUTH_TOKEN.getKey()));
        setOAuthTokenSecret(json.optString(Field.OAUTH_SECRET.getKey()));
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setConsumerKey(String key) {
        this.consumerKey = key;
    }

    public String getConsumerSecret() {
        return this.consumerSecret;
    }

    public void setConsumerSecret(String secret) {
        this.consumerSecret = secret;
    }

    public boolean hasOAuthToken() {
        // True only for a non-null, non-empty token; the "" written by clearTokens or by a missing
        // JSON key counts as no token.
        return (getOAuthToken() != null) && getOAuthToken().length() > 0;
    }

    public String getOAuthToken() {
        return this.oauth_token;
    }

    public void setOAuthToken(String token) {
        this.oauth_token = token;
    }

    public String getOAuthTokenSecret() {
        return this.oauth_tokenSecret;
    }

    public void setOAuthTokenSecret(String secret) {
        this.oauth_tokenSecret = secret;
    }

    public String getOAuth2Token() {
        return this.tokenv2;
    }

    public void setOAuth2Token(String token) {
        this.tokenv2 = token;
    }

    public boolean hasAuth_Token() {
        return (getAuth_token() != null) && getAuth_token().length() > 0;
    }

    public String getAuth_token() {
        return this.auth_token;
    }

    public void setAuth_token(String token) {
        this.auth_token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies each field as a reference; every field here is an immutable
            // String, so the copy shares no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Should not happen", e);
        }
    }

    public void clearTokens() {
        setAuth_token("");
        // After clearing, the OAuth2 token is "" rather than its initial null.
        setOAuth2Token("");
        setOAuthToken("");
        setOAuthTokenSecret("");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.consumerKey);
        parcel.writeString(this.consumerSecret);
        parcel.writeString(this.auth_token);
        parcel.writeString(this.oauth_token);
        parcel.writeString(this.oauth_tokenSecret);
        parcel.writeString(this.tokenv2);
    }

    /**
     * JSON key names read by setFromJSON; OAUTH_SECRET fills the OAuth token secret and
     * OAUTH2_TOKEN fills the field read by getOAuth2Token.
     */
    public enum Field {
        OAUTH2_TOKEN("oauth2_token"),
        OAUTH_TOKEN("oauth_token"),
        AUTH_TOKEN("auth_token"),
        OAUTH_SECRET("oauth_secret");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }
}
