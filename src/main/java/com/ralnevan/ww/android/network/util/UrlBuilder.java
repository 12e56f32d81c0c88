package com.ralnevan.ww.android.network.util;

public final class UrlBuilder {

    public static String resetPasswordUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "users/reset_password");
    }

    public static String sessionUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "session");
    }

    public static String usersUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "users");
    }

    public static String userUpdatesUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "user_updates");
    }

    public static String cpiUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "cpi");
    }

    public static String rootUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "");
    }

    public static String baseUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "");
    }

    public static String userAccountUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "users");
    }

    public static String personSelfUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "opensocial/people/@me/@self");
    }

    public static String personUrl(String socialHost, String appId, String userId) {
        // The replacement runs on the whole built URL, so an "@userId" inside socialHost or appId is
        // replaced too. A null userId makes String.replace throw NullPointerException.
        return buildUrl(socialHost, appId, "opensocial/people/@userId/@self").replace("@userId", userId);
    }

    public static String friendsUrl(String socialHost, String appId, String userId) {
        return buildUrl(socialHost, appId, "opensocial/people/@userId/@friends").replace("@userId", userId);
    }

    public static String invitationsUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "invitations");
    }

    public static String oauthAuthorizeUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "oauth/authorize");
    }

    public static String blacklistUrl(String socialHost, String appId, String userId) {
        return buildUrl(socialHost, appId, "opensocial/blacklist/@userId/@all").replace("@userId", userId);
    }

    public static String blacklistEntryUrl(String socialHost, String appId, String userId) {
        return buildUrl(socialHost, appId, "opensocial/blacklist/@userId/@all/@targetUserId").replace("@userId", userId);
    }

    public static String ngwordUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "opensocial/ngword");
    }

    public static String appDataUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "opensocial/appdata/@me/@self/@app");
    }

    public static String validateUserUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "users/validate");
    }

    public static String badgesUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "badges");
    }

    public static String emptyPathUrl(String bankHost, String appId) {
        return buildUrl(bankHost, appId, "");
    }

    public static String gamesUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "games");
    }

    public static String remoteNotificationUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "opensocial/remote_notification");
    }

    public static String leaderboardUrl(String socialHost, String appId, String leaderboardId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId").replace("@leaderboardId", leaderboardId);
    }

    /**
     * leaderboardIds is inserted as given, so any separator between several ids must already be in
     * the string.
     */
    public static String leaderboardIdsUrl(String socialHost, String appId, String leaderboardIds) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardIds").replace("@leaderboardIds", leaderboardIds);
    }

    public static String leaderboardsAppUrl(String socialHost, String appId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app");
    }

    public static String myScoresUrl(String socialHost, String appId, String leaderboardId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@all").replace("@leaderboardId", leaderboardId);
    }

    public static String friendScoresUrl(String socialHost, String appId, String leaderboardId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@friends").replace("@leaderboardId", leaderboardId);
    }

    public static String personScoreUrl(String socialHost, String appId, String leaderboardId, String userId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId/@userId/@self").replace("@leaderboardId", leaderboardId).replace("@userId", userId);
    }

    public static String mySelfScoreUrl(String socialHost, String appId, String leaderboardId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@self").replace("@leaderboardId", leaderboardId);
    }

    /**
     * Builds the same URL as mySelfScoreUrl.
     */
    public static String mySelfRankUrl(String socialHost, String appId, String leaderboardId) {
        return buildUrl(socialHost, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@self").replace("@leaderboardId", leaderboardId);
    }

    /**
     * socialVersion fixes the API version segment at "1"; host and appId are concatenated as
     * given, so a null one appears in the URL as the text "null".
     */
    private static String buildUrl(String host, String appId, String httpPath) {
        String socialVersion = "1";
        String subDir = "/" + socialVersion + "/" + appId + "/";

        return "https://" + host + subDir + httpPath;
    }
}
