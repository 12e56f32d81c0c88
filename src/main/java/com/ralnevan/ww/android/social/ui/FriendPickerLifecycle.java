/*
 * Opens a friend picker screen for a host activity and reports back when a result arrives. launch
 * drives onCreate and onPostCreate by hand. onPostCreate registers a local-broadcast receiver for
 * the picker's ".Result" action, shows a progress dialog, and asks People.getFriends whether the
 * user has any friends. With at least one friend it starts USFriendPickerActivity carrying
 * maxFriendsToSelect, userId and responseId; with none it shows a "coming soon" alert; on a failed
 * lookup it broadcasts an error result. The dismiss and error results sent here carry the same
 * responseId, so they reach callback.onResult through the same receiver.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.List;

public final class FriendPickerLifecycle extends ActivityLifeCycleListener
{
    private Activity activity;
    private int maxFriendsToSelect;
    private String userId;
    private FriendPickerCallback callback;
    /**
     * Correlates results: only a ".Result" broadcast whose responseId extra equals this value
     * triggers the callback.
     */
    private String responseId;

    private ProgressDialogFragment progressDialogFragment;

    public FriendPickerLifecycle(Activity activity, String userId, int maxFriendsToSelect, String responseId,
                                 FriendPickerCallback callback)
    {
        this.activity = activity;
        this.userId = userId;
        this.maxFriendsToSelect = maxFriendsToSelect;
        this.responseId = responseId;
        this.callback = callback;
    }

    /**
     * Runs the setup outside the framework lifecycle: both calls get a null Bundle, so nothing is
     * restored, and onPostCreate starts the friends request at once.
     */
    public void launch()
    {
        this.onCreate(null, activity);
        this.onPostCreate(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
        super.onCreate(savedInstanceState, activity);
        this.activity = activity;
    }

    @Override
    public void onPause2()
    {
        super.onPause2();

        // On the success path nothing else in this class dismisses the progress dialog, so this
        // pause hook closes it if it is still added and not hidden.
        if (progressDialogFragment != null && progressDialogFragment.isAdded()) {
            if (!progressDialogFragment.isHidden()) {
                progressDialogFragment.dismissQuietly();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Listen for the friend picker's result
        IntentFilter filter = new IntentFilter(USFriendPickerActivity.getActionPrefix() + ".Result");
        // Unregisters itself on the first ".Result" broadcast it gets, before comparing
        // responseId, so a result for another request also ends listening and this instance's
        // callback then never fires.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String responseId = (String)bundle.get("responseId");
                LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext()).unregisterReceiver(this);
                if(responseId != null && responseId.equals(FriendPickerLifecycle.this.responseId) && FriendPickerLifecycle.this.callback != null){
                    FriendPickerLifecycle.this.callback.onResult();
                }
            }
        };
        // Registered before the friends request starts, so the error broadcast sent from its
        // callback cannot arrive before the receiver exists.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext()).registerReceiver(broadcastReceiver, filter);

        progressDialogFragment = ProgressDialogFragment.newInstance();
        // A newly created fragment is not yet added, so this check passes and the dialog is shown
        // under the tag "PROGRESS".
        if(!progressDialogFragment.isVisible())
            progressDialogFragment.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");

        // Only whether the returned list is empty is used; the total count and start index are
        // ignored.
        People.getFriends(this.userId, 1, 1, new People.IGetFriendsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int totalResultCount, int startIndex) {
                if(status == SimpleAPIStatus.success) {
                    if(users.size() > 0){
                        Intent i = new Intent(activity, USFriendPickerActivity.class);
                        i.putExtra("maxFriendsToSelect", maxFriendsToSelect);
                        i.putExtra("userId", userId);
                        i.putExtra("responseId", responseId);
                        activity.startActivity(i);
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog comingSoonAlert = new AlertDialog.Builder(activity)
                                        .setMessage(Ralnevan.__private.getStringId("coming_soon"))
                                        .setPositiveButton(Ralnevan.__private.getStringId("ok"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                               // Send a dismiss result
                               Intent result = new Intent(USFriendPickerActivity.getActionPrefix() + ".Result")
                                       .putExtra("responseId", responseId)
                                       .putExtra("resultType", USFriendPickerActivity.ResultType.DISMISS);
                                            // The receiver registered above picks this up, matches
                                            // responseId and calls callback.onResult, so tapping
                                            // OK on an empty friend list still completes the
                                            // request for the caller.
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
                                           progressDialogFragment.dismiss();
                                        }
                                    }
                                ).show();
                            }
                        });
                    }
                }else{
                   // Send an error result
                   Intent result = new Intent(USFriendPickerActivity.getActionPrefix() + ".Result")
                           .putExtra("responseId", responseId)
                           .putExtra("resultType", USFriendPickerActivity.ResultType.ERROR)
                           .putExtra("error", (Parcelable) error);
                   // Same route as the dismiss case: the result carries responseId, so the
                   // receiver calls callback.onResult. The Error is cast to Parcelable so it can
                   // travel in the Intent.
                   LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
                   progressDialogFragment.dismiss();
                }
            }
        });
    }

    /**
     * Takes no arguments: a caller learns only that a result with its responseId arrived, not
     * whether it was a selection, a dismissal or an error.
     */
    public interface FriendPickerCallback{
        public void onResult();
    }
}
