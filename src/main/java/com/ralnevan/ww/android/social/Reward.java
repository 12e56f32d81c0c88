/*
 * Redeems reward codes and lists the reward campaigns running now, both on the social server. Each
 * call checks initialization, builds its URL from rootUrl(socialHost(), appKey()) plus a
 * "rewards/" path and hands the request to the inherited send. A response handler turns the JSON
 * answer into a callback. An Error thrown while checking or sending is caught and reported through
 * the same callback with error status.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.List;

import org.json.JSONObject;

/**
 * Reward codes and the campaigns that hand them out, on the social server under "rewards/".
 */
public final class Reward extends CommonAPIBase {

    public interface IRedeemRewardCodeCallback {
        void onComplete(SimpleAPIStatus status, Error error, User inviter, int redemptionCount, String rewardsString);
    }

    public interface IGetActiveCampaignsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> activeCampaigns);
    }

    private Reward() {
    }

    /**
     * Redeems a reward code for the current user. The answer names the user who handed out the
     * code, how often it has been redeemed and the rewards granted.
     */
    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        FormParams params = new FormParams();
        params.put("code", code);
        try {
            checkInitialized();
            // The code goes as the form field "code" in the POST body.
            send("POST", UrlBuilder.rootUrl(socialHost(), appKey()) + "rewards/redeem", null, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onUnexpectedObject(JSONObject response) {
                        // optJSONObject yields null when "inviter" is absent or not an object, and
                        // inviter then stays null.
                        JSONObject inviterJson = response.optJSONObject("inviter");
                        User inviter = inviterJson == null ? null : User.createFromJson(inviterJson);
                        // optInt and optString fall back to 0 and "" for absent fields, so an
                        // answer of {} still reports success, with no inviter, a count of 0 and
                        // empty rewards.
                        callback.onComplete(SimpleAPIStatus.success, null, inviter, response.optInt("redemption_count"),
                            response.optString("rewards"));
                    }

                    @Override
                    public void onError(Error e, JSONObject responseData) {
                        // An error answer reports no inviter, a count of 0 and null rewards.
                        callback.onComplete(SimpleAPIStatus.error, e, null, 0, null);
                    }
                });
        } catch (Error e) {
            // Reached on the calling thread when checkInitialized or send throws.
            callback.onComplete(SimpleAPIStatus.error, e, null, 0, null);
        }
    }

    /**
     * Lists the reward campaigns running now for this app.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        try {
            checkInitialized();
            send("GET", UrlBuilder.rootUrl(socialHost(), appKey()) + "rewards/campaigns", null, null,
                new EntriesResponseHandler<RewardCampaign>(CAMPAIGN) {
                    @Override
                    protected void onEntries(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns,
                        int startIndex, int total) {
                        // The paging values startIndex and total are dropped; only the status, the
                        // error and the parsed list reach the callback.
                        callback.onComplete(status, error, campaigns);
                    }
                });
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    /**
     * Maps each entry's JSON to a RewardCampaign. As a static field it is set when the class
     * initializes, before either static method can run.
     */
    private static final Parser<RewardCampaign> CAMPAIGN = new Parser<RewardCampaign>() {
        @Override
        public RewardCampaign parse(JSONObject json) {
            return RewardCampaign.fromJson(json);
        }
    };
}
