/*
 * Base fixing source type GC and event class PLUSUI, written as srcty and evcl; FriendsPickedEvent
 * shares ListEventBase's GC source but gets this different class.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public abstract class PlusUiEventBase implements IAnalyticsEvent {

    @Override
    @JsonField(key = "srcty")
    public String getSourceType() {
        return "GC";
    }

    @Override
    @JsonField(key = "evcl")
    public String getEventClass() {
        return "PLUSUI";
    }
}
