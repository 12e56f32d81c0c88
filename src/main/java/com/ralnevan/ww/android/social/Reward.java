package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reward codes and the campaigns that hand them out, on the social server under "rewards/".
 */
public final class Reward {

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
        ApiClient client;
        try {
            client = createClient();
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_CONSUMER_KEY, e), null, 0, null);
            return;
        }
        FormParams params = new FormParams();
        params.put("code", code);
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath("rewards/redeem");
        request.setBody(params);
        client.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onUnexpectedObject(JSONObject response) {
                JSONObject inviterJson = response.optJSONObject("inviter");
                User inviter = inviterJson == null ? null : User.createFromJson(inviterJson);
                callback.onComplete(SimpleAPIStatus.success, null, inviter, response.optInt("redemption_count"),
                    response.optString("rewards"));
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                callback.onComplete(SimpleAPIStatus.error, e, null, 0, null);
            }
        });
    }

    /**
     * Lists the reward campaigns running now for this app.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        ApiClient client;
        try {
            client = createClient();
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_CONSUMER_KEY, e), null);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath("rewards/campaigns");
        client.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onUnexpectedObject(JSONObject response) {
                JSONArray campaignsJson = response.optJSONArray("campaigns");
                if (campaignsJson == null) {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                    return;
                }
                List<RewardCampaign> campaigns = new ArrayList<RewardCampaign>();
                for (int i = 0; i < campaignsJson.length(); i++) {
                    JSONObject campaignJson = campaignsJson.optJSONObject(i);
                    if (campaignJson != null) {
                        campaigns.add(RewardCampaign.fromJson(campaignJson));
                    }
                }
                callback.onComplete(SimpleAPIStatus.success, null, campaigns);
            }

            @Override
            public void onError(Error e, JSONObject responseData) {
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        });
    }

    private static ApiClient createClient() throws InvalidCredentialsConfigurationException {
        ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().createClient(1);
        client.setBaseUrl(UrlBuilder.rootUrl(Ralnevan.__private.getConsumerKey(), Ralnevan.getInstance().getAppKey()));
        return client;
    }
}
