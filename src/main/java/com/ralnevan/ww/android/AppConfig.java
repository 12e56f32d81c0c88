/*
 * Holds the settings as plain mutable fields filled one setter at a time; nothing here checks,
 * trims or defaults a value, so each String getter returns null until its setter has run.
 */
package com.ralnevan.ww.android;

/**
 * The SDK settings given at initialize: app key and version, the social and bank server hosts, the
 * OAuth consumer key and secret, and the host app's package version.
 */
public final class AppConfig {
    /**
     * Any string, including null or an empty one, is stored exactly as given.
     */
    private String appKey;
    private String appVersion;
    /**
     * Hosts are stored as given; no scheme or trailing slash is added or checked.
     */
    private String socialServerUrl;
    private String bankServerUrl;
    private String consumerKey;
    private String consumerSecret;
    /**
     * A primitive, so it reads 0 rather than null before setVersionCode runs.
     */
    private int versionCode;
    private String versionName;

    /**
     * Nothing is set here; the caller fills every field through the setters.
     */
    public AppConfig() {
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
