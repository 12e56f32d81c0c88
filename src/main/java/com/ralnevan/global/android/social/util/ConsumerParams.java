package com.ralnevan.global.android.social.util;

/**
 * Carries what an external consumer (OAuth code) login needs: the consumer's site, the client id
 * the consumer knows the app by, and the code it handed out.
 */
public final class ConsumerParams {

    private final String site;
    private final String clientId;
    private final String code;

    public ConsumerParams(String site, String clientId, String code) {
        this.site = site;
        this.clientId = clientId;
        this.code = code;
    }

    public String getSite() {
        return this.site;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getCode() {
        return this.code;
    }
}
