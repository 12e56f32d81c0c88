/*
 * Analytics event holding a channel, campaign id and reward code under dotted evpl keys, always
 * sent with the fixed id PLAYINVINVITE; source PC and class PLUS come from PlusEventBase.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public final class PlayInviteEvent extends PlusEventBase {


    @JsonField(key = "evpl.channel")
    public final String channel;

    @JsonField(key = "evpl.campaignId")
    public final String campaignId;

    @JsonField(key = "evpl.rewardCode")
    public final String rewardCode;

 

    public PlayInviteEvent(String channel, String campaignId, String rewardCode) {

        this.channel = channel;
        this.campaignId = campaignId;
        this.rewardCode = rewardCode;
    }

    @Override
    public String getEventId() {
        // Fixed id, unlike the caller-supplied ids of GamesListEvent and SimpleEvent.
        return "PLAYINVINVITE";
    }

    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }

}
