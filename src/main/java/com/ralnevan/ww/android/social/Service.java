/*
 * Opens the player inviter page full screen in the SDK web view and turns the page's result into a
 * callback. A random responseId links this launch to a receiver registered with the local
 * broadcast manager for the web view's result action. The receiver ignores results that carry
 * another id, unregisters itself on its own result, and maps the DismissableAPIStatus in it to
 * success or a ServerError. The open event is reported between registration and launch, and a
 * failure to report it is only logged. Without an initialized SDK the callback gets an error at
 * once, and nothing is registered or launched.
 */
package com.ralnevan.ww.android.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.PlayInviteOpenEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank2.WebviewUrlBuilder;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.RalnevanWebView.Page;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Platform screens of the social service that are shown in the SDK web view.
 */
public final class Service {

    private static final String TAG = "Service";

    /** Key of the player inviter's start page. */
    private static final String PLAY_INVITE_PAGE = "playinvite";

    public interface IOpenPlayerInviterCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    private Service() {
    }

    /**
     * Opens the player inviter page, where the user invites players to the game through a reward
     * campaign. The callback gets success when the page closes normally or is dismissed, and the
     * page's error otherwise.
     */
    public static void openPlayerInviter(Activity activity, final IOpenPlayerInviterCallback callback) {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        // Every web view launch broadcasts on the same result action, so this id is what lets the
        // receiver pick out the result of this launch alone.
        final String responseId = UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RalnevanWebViewActivityShard.getResultAction());
        // Registered before the launch, so the result broadcast cannot arrive while no receiver is
        // listening; it uses the SDK's stored context rather than the activity.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String resultId = intent.getStringExtra("responseId");
                // A result from another launch leaves this receiver registered and still waiting
                // for its own.
                if (resultId == null || !resultId.equals(responseId)) {
                    return;
                }
                // Unregistering on the first matching result keeps the callback from running
                // twice.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // array[0] is a DismissableAPIStatus ordinal; for an error, array[1] and array[2]
                // are its code and description.
                ArrayList<String> array = intent.getStringArrayListExtra("array");
                // A missing or empty array gives -1, which counts as a dismissal and is reported
                // as success.
                int ordinal = (array != null && array.size() > 0) ? Integer.parseInt(array.get(0)) : -1;
                DismissableAPIStatus result = ordinal != -1 ? DismissableAPIStatus.values()[ordinal]
                    : DismissableAPIStatus.dismiss;
                if (result == DismissableAPIStatus.error) {
                    // A missing code becomes 0 and a missing description becomes "", so an array
                    // holding only the error ordinal yields ServerError(0, "").
                    int code = array.size() > 1 ? Integer.parseInt(array.get(1)) : 0;
                    String description = array.size() > 2 ? array.get(2) : "";
                    callback.onComplete(SimpleAPIStatus.error, new ServerError(code, description));
                } else {
                    // Every status other than error, dismiss included, is reported as success.
                    callback.onComplete(SimpleAPIStatus.success, null);
                }
            }
        }, filter);

        try {
            // Reported before the launch, tagged with the same page key.
            Ralnevan.__private.getEventReporter().report(new PlayInviteOpenEvent(PLAY_INVITE_PAGE));
        } catch (EventReportException e) {
            Logger.info(TAG, "Event could not be recorded.", e);
        }

        HashMap<String, Page> pages = new HashMap<String, Page>();
        // The map holds only this page, under the same key that is passed to launch below.
        pages.put(PLAY_INVITE_PAGE, new Page(WebviewUrlBuilder.build("playinvite.html"), true));
        // The responseId goes with the launch so that the result broadcast can carry it back to
        // the receiver above.
        RalnevanWebViewActivity.launch(activity, PLAY_INVITE_PAGE, pages,
            RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
    }
}
