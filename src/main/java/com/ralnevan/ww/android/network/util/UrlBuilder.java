package com.ralnevan.ww.android.network.util;

public final class UrlBuilder {

    private static Boolean enabled = true;

    public static String resetPasswordUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "users/reset_password");
    }

    public static String sessionUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "session");
    }

    public static String usersUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "users");
    }

    public static String userUpdatesUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "user_updates");
    }

    public static String cpiUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "cpi");
    }

    public static String rootUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "");
    }

    public static String baseUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "");
    }

    public static String userAccountUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "users");
    }

    public static String personSelfUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "opensocial/people/@me/@self");
    }

    public static String personUrl(String loginUrl, String appId, String userId) {
        // The replacement runs on the whole built URL, so an "@userId" inside loginUrl or appId is
        // replaced too. A null userId makes String.replace throw NullPointerException.
        return buildUrl(loginUrl, appId, "opensocial/people/@userId/@self").replace("@userId", userId);
    }

    public static String friendsUrl(String loginUrl, String appId, String userId) {
        return buildUrl(loginUrl, appId, "opensocial/people/@userId/@friends").replace("@userId", userId);
    }

    public static String invitationsUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "invitations");
    }

    public static String oauthAuthorizeUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "oauth/authorize");
    }

    public static String blacklistUrl(String loginUrl, String appId, String userId) {
        return buildUrl(loginUrl, appId, "opensocial/blacklist/@userId/@all").replace("@userId", userId);
    }

    public static String blacklistEntryUrl(String loginUrl, String appId, String userId) {
        // Replacing "@userId" does not touch "@targetUserId", so the result still contains that
        // placeholder.
        return buildUrl(loginUrl, appId, "opensocial/blacklist/@userId/@all/@targetUserId").replace("@userId", userId);
    }

    public static String ngwordUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "opensocial/ngword");
    }

    public static String appDataUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "opensocial/appdata/@me/@self/@app");
    }

    public static String validateUserUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "users/validate");
    }

    public static String badgesUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "badges");
    }

    public static String emptyPathUrl(String loginUrl, String appId) {
        enabled.booleanValue();

        return buildUrl(loginUrl, appId, "");
    }

    public static String gamesUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "games");
    }

    public static String remoteNotificationUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "opensocial/remote_notification");
    }

    public static String leaderboardUrl(String loginUrl, String appId, String leaderboardId) {
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId").replace("@leaderboardId", leaderboardId);
    }

    public static String leaderboardIdsUrl(String loginUrl, String appId, String leaderboardIds) {
        // leaderboardIds is inserted as given, so any list format must already match the path.
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardIds").replace("@leaderboardIds", leaderboardIds);
    }

    public static String leaderboardsAppUrl(String loginUrl, String appId) {
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app");
    }

    public static String myScoresUrl(String loginUrl, String appId, String leaderboardId) {
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@all").replace("@leaderboardId", leaderboardId);
    }

    public static String friendScoresUrl(String loginUrl, String appId, String leaderboardId) {
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@friends").replace("@leaderboardId", leaderboardId);
    }

    public static String personScoreUrl(String loginUrl, String appId, String leaderboardId, String userId) {
        // leaderboardId is substituted first. An "@userId" inside that value is then also replaced
        // by userId.
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId/@userId/@self").replace("@leaderboardId", leaderboardId).replace("@userId", userId);
    }

    public static String mySelfScoreUrl(String loginUrl, String appId, String leaderboardId) {
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@self").replace("@leaderboardId", leaderboardId);
    }

    public static String mySelfRankUrl(String loginUrl, String appId, String leaderboardId) {
        // This produces the same URL as mySelfScoreUrl.
        return buildUrl(loginUrl, appId, "opensocial/leaderboards/@app/@leaderboardId/@me/@self").replace("@leaderboardId", leaderboardId);
    }

    private static String buildUrl(String loginUrl, String appId, String httpPath) {
        String mSocialVersion = "1";
        // A null appId becomes the text "null" in the path, through string concatenation.
        String subDir = "/" + mSocialVersion + "/" + appId + "/";

        return "https://" + loginUrl + subDir + httpPath;
    }
}
