/*
 * Shows the user's friends as a checkable list, loading them page by page behind a progress dialog
 * and enabling confirm only once loading ends. Checks are counted from the adapter's checked-state
 * map keyed by user id and capped at maxFriendsToSelect, while uncheckedUsers records who was
 * unchecked this visit. Confirming reports an analytics event, invites picked friends without the
 * app one at a time, then broadcasts the pick. Every exit goes through sendResult, whose
 * resultSent flag lets only the first result out, so a later back press or onDestroy adds no
 * second broadcast.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.FriendsPickedEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.adapter.PeopleAdapter;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.ww.android.util.Toaster;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Lists the user's friends with a checkbox each and lets the user check up to maxFriendsToSelect
 * of them. Started by FriendPickerLifecycle with the extras "maxFriendsToSelect", "userId" and
 * "responseId". Picked friends who do not have the app yet are sent an invite. The outcome is the
 * local broadcast getActionPrefix() + ".Result" with "responseId" and "resultType": SUCCESS
 * carries "friendsPicked" and "friendsRemoved" (ArrayList of User) and "invitedUserIds" (ArrayList
 * of String), ERROR carries "error", DISMISS nothing more.
 */
public class USFriendPickerActivity extends RalnevanActivity
{
    /**
     * Put into the result under "resultType" as a Serializable extra.
     */
    public static enum ResultType {ERROR, DISMISS, SUCCESS};

    private static final String TAG = "USFriendPickerActivity";
    /**
     * Friends are fetched page by page until a page comes back short.
     */
    private static final int FRIENDS_PER_PAGE = 50;
    /**
     * Same first start index as the friend check in FriendPickerLifecycle.
     */
    private static final int FIRST_START_INDEX = 1;

    private int maxFriendsToSelect;
    private String userId;
    private String responseId;

    private final ArrayList<User> friends = new ArrayList<User>();
    private PeopleAdapter adapter;
    /**
     * Users unchecked during this visit, in the order they were unchecked.
     */
    private final LinkedHashSet<User> uncheckedUsers = new LinkedHashSet<User>();
    private TextView friendsLeftTextView;
    private Button confirmButton;
    private ProgressDialog progressDialog;
    /**
     * Set by the first sendResult; every later call returns without broadcasting.
     */
    private boolean resultSent = false;

    /**
     * Must stay equal to this class's fully qualified name; the ".Result" action is built from it
     * on both the sending and the receiving side.
     */
    public static String getActionPrefix()
    {
        return "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives 0, and then every check is put back at once, because any count is
        // at least 0.
        maxFriendsToSelect = intent.getIntExtra("maxFriendsToSelect", 0);
        userId = intent.getStringExtra("userId");
        responseId = intent.getStringExtra("responseId");

        setContentView(Ralnevan.__private.getLayoutId("ralnevan_friend_picker"));

        TextView chooseUpTo = (TextView) findViewById(Ralnevan.__private.getViewId("friendPickerChooseUpToTextView"));
        chooseUpTo.setText(getString(Ralnevan.__private.getStringId("choose_up_to"), maxFriendsToSelect));
        friendsLeftTextView = (TextView) findViewById(Ralnevan.__private.getViewId("friendPickerFriendsLeftTextView"));
        // Called before the adapter exists, so the checked count is taken as 0 and the full
        // maximum is shown.
        updateFriendsLeft();

        adapter = new PeopleAdapter(this, 0, friends);
        adapter.setListener(new PeopleAdapter.CheckListener() {
            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                User user = (User) buttonView.getTag();
                // The count is taken before this change is stored: with a maximum of 3 and three
                // boxes already checked, a fourth check gives 3 >= 3 and is undone.
                if (isChecked && getCheckedCount() >= maxFriendsToSelect) {
                    // Over the limit: the box is put back without reporting the change again.
                    PeopleAdapter.CheckListener listener = adapter.getListener();
                    adapter.setListener(null);
                    buttonView.setChecked(false);
                    adapter.setListener(listener);
                    return;
                }
                // getCheckedCount and confirm read this map, not the checkboxes themselves.
                adapter.getCheckedStates().put(user.getId(), isChecked);
                // A user checked again leaves uncheckedUsers, so only users still unchecked remain
                // as candidates for friendsRemoved.
                if (isChecked)
                    uncheckedUsers.remove(user);
                else
                    uncheckedUsers.add(user);
                updateFriendsLeft();
            }
        });
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        confirmButton = (Button) findViewById(Ralnevan.__private.getViewId("friendPickerConfirmButton"));
        // Kept off until the last page has loaded, so confirm never runs on a partial list.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(Ralnevan.__private.getStringId("fetching_friends")));
        progressDialog.setCancelable(false);
        progressDialog.show();
        fetchFriends(FIRST_START_INDEX);
    }

    private void fetchFriends(final int startIndex)
    {
        People.getFriends(userId, FRIENDS_PER_PAGE, startIndex, new People.IGetFriendsCallback() {
            @Override
            public void onComplete(final SimpleAPIStatus status, final Error error, final List<User> users, int count1, int count2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply arriving after the picker started closing is dropped, so no
                        // views are touched and no further pages are fetched.
                        if (isFinishing())
                            return;
                        if (status != SimpleAPIStatus.success) {
                            Logger.warn(TAG, "Fetching friends failed", error);
                            dismissProgressDialog();
                            Toaster.makeFromResId(USFriendPickerActivity.this, Ralnevan.__private.getStringId("friend_retrieve_fail")).show();
                            // The cast requires the Error to be Parcelable. ERROR goes out before
                            // finish, so the DISMISS that onDestroy tries to send is dropped.
                            sendResult(new Intent().putExtra("resultType", ResultType.ERROR).putExtra("error", (Parcelable) error));
                            finish();
                            return;
                        }
                        if (users != null)
                            friends.addAll(users);
                        adapter.notifyDataSetChanged();
                        // A full page means more may follow. For 112 friends, pages start at 1, 51
                        // and 101 and return 50, 50 and 12; the short page ends the loop. A count
                        // that divides evenly costs one extra request that comes back short or
                        // empty.
                        if (users != null && users.size() >= FRIENDS_PER_PAGE) {
                            fetchFriends(startIndex + users.size());
                        } else {
                            dismissProgressDialog();
                            confirmButton.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private int getCheckedCount()
    {
        int count = 0;
        for (Boolean checked : adapter.getCheckedStates().values()) {
            // A null entry counts as unchecked.
            if (checked != null && checked)
                count++;
        }
        return count;
    }

    private void updateFriendsLeft()
    {
        // With a maximum of 5 and 2 checked, this shows 3.
        int left = maxFriendsToSelect - (adapter == null ? 0 : getCheckedCount());
        friendsLeftTextView.setText(getString(Ralnevan.__private.getStringId("friends_left"), left));
    }

    /**
     * Invites the picked friends who do not have the app, then reports the pick.
     */
    private void confirm()
    {
        confirmButton.setEnabled(false);

        final ArrayList<User> picked = new ArrayList<User>();
        final ArrayList<User> toInvite = new ArrayList<User>();
        // Walks friends in list order so picked keeps the displayed order; the contains check
        // keeps a user from being picked twice.
        for (User user : friends) {
            Boolean checked = adapter.getCheckedStates().get(user.getId());
            if (checked != null && checked && !picked.contains(user)) {
                picked.add(user);
                // Only picked friends without the app are invited.
                if (!user.isHasApp())
                    toInvite.add(user);
            }
        }
        final ArrayList<User> removed = new ArrayList<User>();
        // friendsRemoved holds users unchecked during this visit and not picked in the end, in the
        // order they were unchecked.
        for (User user : uncheckedUsers) {
            if (!picked.contains(user))
                removed.add(user);
        }
        try {
            // A failed analytics report is only logged and does not stop the pick.
            Ralnevan.__private.getEventReporter().report(new FriendsPickedEvent("FRIENDSPICKED", picked.size()));
        } catch (IEventReporter.EventReportException e) {
            Logger.error(TAG, "Error reporting analytics event:", e);
        }

        // With nobody to invite, the result goes out at once with an empty invitedUserIds list.
        if (toInvite.isEmpty()) {
            sendPicked(picked, removed, new ArrayList<String>());
            return;
        }

        // A fresh dialog, because the loading one was dismissed and set to null.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(Ralnevan.__private.getStringId("please_wait")));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Invites run one after another from index 0, each started by the previous invite's reply.
        inviteNext(toInvite, 0, new ArrayList<String>(), picked, removed);
    }

    private void inviteNext(final List<User> toInvite, final int index, final ArrayList<String> invitedUserIds,
                            final ArrayList<User> picked, final ArrayList<User> removed)
    {
        // Past the last invitee. The toast says invite_sent only when every invite succeeded; with
        // 2 of 3 it shows invite_error, and the pick is still reported with the 2 ids that did
        // succeed.
        if (index >= toInvite.size()) {
            dismissProgressDialog();
            int message = invitedUserIds.size() == toInvite.size() ? Ralnevan.__private.getStringId("invite_sent")
                    : Ralnevan.__private.getStringId("invite_error");
            Toaster.makeFromResId(getApplicationContext(), message).show();
            sendPicked(picked, removed, invitedUserIds);
            return;
        }
        final String inviteeId = toInvite.get(index).getId();
        People.__private.sendFriendInvite(inviteeId, new People.__private.ISendFriendInviteCallback() {
            @Override
            public void onComplete(final SimpleAPIStatus status, final Error error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed invite is only logged; the chain moves on to the next invitee
                        // either way.
                        if (status == SimpleAPIStatus.success)
                            invitedUserIds.add(inviteeId);
                        else
                            Logger.warn(TAG, "Invite to " + inviteeId + " failed", error);
                        inviteNext(toInvite, index + 1, invitedUserIds, picked, removed);
                    }
                });
            }
        });
    }

    private void sendPicked(ArrayList<User> picked, ArrayList<User> removed, ArrayList<String> invitedUserIds)
    {
        sendResult(new Intent()
                .putExtra("resultType", ResultType.SUCCESS)
                .putParcelableArrayListExtra("friendsPicked", picked)
                .putParcelableArrayListExtra("friendsRemoved", removed)
                .putStringArrayListExtra("invitedUserIds", invitedUserIds));
        // Finishing after the broadcast means the DISMISS that onDestroy tries to send is dropped
        // by resultSent.
        finish();
    }

    /**
     * Sends the result once; the extras of the given intent go along with "responseId".
     */
    private void sendResult(Intent extras)
    {
        if (resultSent)
            return;
        resultSent = true;
        Intent result = new Intent(getActionPrefix() + ".Result")
                .putExtras(extras)
                .putExtra("responseId", responseId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Set to null so a second call, such as the one from onDestroy, does nothing.
        progressDialog = null;
    }

    @Override
    public void onBackPressed()
    {
        // Sent before the default back handling finishes the activity, and ignored if a result
        // already went out.
        sendResult(new Intent().putExtra("resultType", ResultType.DISMISS));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed so the dialog does not outlive the activity that shows it.
        dismissProgressDialog();
        // Leaving by any other way than a pick or back still answers the caller; a restart for
        // a configuration change does not.
        if (isFinishing())
            sendResult(new Intent().putExtra("resultType", ResultType.DISMISS));
        super.onDestroy();
    }
}
