package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnDialogResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.bank.ui.BankActivityShard;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.social.SocialAuth;
import com.ralnevan.ww.android.social.ui.FriendPickerLifecycle;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.USUserProfileTabActivity;
import com.ralnevan.ww.android.util.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The SDK's screens for the app: login, friend picker, profile and community, bank and balance
 * button, sharing. Screens open inside the activity when it is registered as a UI hosting activity
 * (Ralnevan.registerAsUIHostingActivity), and as activities of their own otherwise.
 */
public final class Service extends CommonAPIBase {

    private static final String TAG = "Service";

    /** The action the bank broadcasts its result with. */
    private static final String BANK_RESULT_ACTION = "USBankActivity.Result";

    private Service() {
    }

    public interface IExecuteLoginCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IExecuteLogoutCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IOpenFriendPickerCallback {
        void onComplete(DismissableAPIStatus status, Error error, List<User> friendsPicked, List<User> friendsRemoved);
    }

    public interface IOpenBankDialogCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IShowCommunityUICallback {
        void onComplete(DismissableAPIStatus status, Error error);
    }

    /**
     * Logs in: resumes the stored session, or else shows the login page.
     */
    public static void openLoginDialog(Activity activity, OnLoginResponseHandler handler) {
        Ralnevan.__private.openLoginDialog(activity, handler);
    }

    /**
     * Logs in like openLoginDialog and reports success, error or cancel.
     */
    public static void executeLogin(Activity activity, IExecuteLoginCallback callback) {
        openLoginDialog(activity, new ExecuteLoginHandler(callback));
    }

    /**
     * Ends the session on the server and on the device, and tells the session event listeners.
     */
    public static void executeLogout(IExecuteLogoutCallback callback) {
        SocialAuth sessionManager;
        try {
            checkInitialized();
            sessionManager = Ralnevan.__private.getSessionManager();
        } catch (Error e) {
            callback.onComplete(SimpleAPIStatus.error, e);
            return;
        } catch (InvalidConfigurationException e) {
            Logger.error(TAG, "Error, no consumer key at - " + e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_CONSUMER_KEY, e));
            return;
        }
        // Back to the consumer credentials only, as after configure, before the session event
        // listeners are told.
        Ralnevan.__private.getSession().update(Ralnevan.__private.createCredentials(), null, new BasicCookieStore());
        sessionManager.logout();
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    /**
     * Lets the current user pick up to maxFriendsToSelect friends. The callback gets the picked
     * friends and the friends that were unchecked.
     */
    public static void openFriendPicker(Activity activity, int maxFriendsToSelect,
        final IOpenFriendPickerCallback callback) {
        launchFriendPicker(activity, maxFriendsToSelect, new FriendPickerResult() {
            @Override
            public void onPicked(List<User> picked, List<User> removed, List<String> invitedUserIds) {
                callback.onComplete(DismissableAPIStatus.success, null, picked, removed);
            }

            @Override
            public void onDismiss() {
                callback.onComplete(DismissableAPIStatus.dismiss, null, null, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(DismissableAPIStatus.error, error, null, null);
            }
        });
    }

    /**
     * Lets the current user pick up to maxFriendsToSelect friends. The handler gets the ids of the
     * picked friends, then the ids of those of them who were invited to the app.
     */
    public static void openFriendPicker(Activity activity, int maxFriendsToSelect,
        final OnFriendPickerResponseHandler handler) {
        launchFriendPicker(activity, maxFriendsToSelect, new FriendPickerResult() {
            @Override
            public void onPicked(List<User> picked, List<User> removed, List<String> invitedUserIds) {
                List<String> pickedIds = new ArrayList<String>();
                for (User user : picked) {
                    pickedIds.add(user.getId());
                }
                handler.onPicked(pickedIds);
                if (!invitedUserIds.isEmpty()) {
                    handler.onInviteSent(invitedUserIds);
                }
            }

            @Override
            public void onDismiss() {
                handler.onDismiss();
            }

            @Override
            public void onError(Error error) {
                handler.onError(error);
            }
        });
    }

    /**
     * Opens the bank, where the user buys coins. The callback gets success when the bank closes.
     */
    public static void openBankDialog(Activity activity, final IOpenBankDialogCallback callback) {
        openBankDialog(activity, new OnDialogResponseHandler() {
            @Override
            public void onDismiss() {
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }

    /**
     * Opens the bank, where the user buys coins. The handler's onDismiss runs when the bank closes.
     */
    public static void openBankDialog(final Activity activity, final OnDialogResponseHandler handler) {
        try {
            currentUser();
        } catch (Error e) {
            handler.onError(e);
            return;
        }

        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter == null) {
            // The bank runs as an activity of its own and broadcasts its result when it closes.
            LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The bank broadcasts no other result than its dismissal.
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
                    handler.onDismiss();
                }
            }, new IntentFilter(BANK_RESULT_ACTION));
            activity.startActivity(new Intent(activity, USBankActivity.class));
            return;
        }

        // The bank is a dialog over the host activity, which forwards its life cycle to it.
        final ActivityLifeCycleListener[] holder = new ActivityLifeCycleListener[1];
        final BankActivityShard shard = new BankActivityShard(activity, new Intent(), new BankActivityShard.Callback() {
            @Override
            public void onFinished() {
                emitter.removeListener(holder[0]);
                handler.onDismiss();
            }
        });
        holder[0] = shard;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shard.onCreate(null, activity);
                emitter.addListener(shard);
            }
        });
    }

    /**
     * Shows the user's profile.
     */
    public static void openUserProfile(Activity activity, User user) {
        if (user == null) {
            Logger.error(TAG, "openUserProfile: no user");
            return;
        }
        boolean isCurrentUser;
        try {
            isCurrentUser = user.getId() != null && user.getId().equals(currentUser().getId());
        } catch (Error e) {
            isCurrentUser = false;
        }
        launchUserProfile(activity, user, isCurrentUser, "profile", new OnOpenUserProfileResponseHandler() {
            @Override
            public void onDismiss() {
                Logger.debug(TAG, "User profile dismissed");
            }

            @Override
            public void onError(Error error) {
                Logger.error(TAG, "User profile error", error);
            }
        });
    }

    /**
     * Shows the community screen: the current user's profile, opened on the games page.
     */
    public static void showCommunityUI(Activity activity, final IShowCommunityUICallback callback) {
        User user;
        try {
            user = currentUser();
        } catch (Error e) {
            callback.onComplete(DismissableAPIStatus.error, e);
            return;
        }
        launchUserProfile(activity, user, true, "games", new OnOpenUserProfileResponseHandler() {
            @Override
            public void onDismiss() {
                callback.onComplete(DismissableAPIStatus.dismiss, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(DismissableAPIStatus.error, error);
            }
        });
    }

    /**
     * Creates a balance button of the given size in pixels for the activity. A tap on it opens the
     * bank; update() shows the current balance.
     */
    public static BalanceButton getBalanceButton(Activity activity, int width, int height,
        IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler handler) {
        return new BalanceButton(activity, width, height);
    }

    /**
     * Private scope of Service, should only be used for internal methods
     */
    public static class __private {

        /** The balance button shown over each activity by showBalanceButton. */
        private static final Map<Activity, BalanceButton> balanceButtons = new WeakHashMap<Activity, BalanceButton>();

        public interface IExecuteLoginWithParamsCallback extends IExecuteLoginCallback {
        }

        public interface IShowBalanceButtonCallback {
            void onComplete(SimpleAPIStatus status, Error error);
        }

        /**
         * Shows the community screen and reports nothing back.
         */
        public static void showCommunityUI(Activity activity) {
            Service.showCommunityUI(activity, new IShowCommunityUICallback() {
                @Override
                public void onComplete(DismissableAPIStatus status, Error error) {
                    if (status == DismissableAPIStatus.error) {
                        Logger.error(TAG, "Community UI error", error);
                    }
                }
            });
        }

        /**
         * Logs in like executeLogin; the login page gets each key with the value at the same
         * position as query parameters.
         */
        public static void executeLoginWithParams(Activity activity, List<String> keys, List<String> values,
            IExecuteLoginWithParamsCallback callback) {
            if (keys == null || values == null || keys.size() != values.size()) {
                callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
                return;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < keys.size(); i++) {
                params.put(keys.get(i), values.get(i));
            }
            Ralnevan.__private.openLoginDialogWithParams(activity, params, new ExecuteLoginHandler(callback));
        }

        public static void showToast(String text) {
            Toaster.makeFromText(Ralnevan.__private.getContext(), text).show();
        }

        /**
         * Shows a balance button over the activity at the given place and size, in pixels. A
         * button shown before is moved there and shown again.
         */
        public static void showBalanceButton(final Activity activity, final int x, final int y, final int width,
            final int height, final IShowBalanceButtonCallback callback) {
            try {
                currentUser();
            } catch (Error e) {
                callback.onComplete(SimpleAPIStatus.error, e);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height,
                        Gravity.TOP | Gravity.LEFT);
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;
                    BalanceButton button;
                    synchronized (balanceButtons) {
                        button = balanceButtons.get(activity);
                        if (button == null) {
                            button = getBalanceButton(activity, width, height, null);
                            balanceButtons.put(activity, button);
                            activity.addContentView(button, layoutParams);
                        } else {
                            button.setLayoutParams(layoutParams);
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                    button.update();
                    callback.onComplete(SimpleAPIStatus.success, null);
                }
            });
        }

        /**
         * Hides the balance button showBalanceButton put over the activity.
         */
        public static void hideBalanceButton(Activity activity) {
            final BalanceButton button;
            synchronized (balanceButtons) {
                button = balanceButtons.get(activity);
            }
            if (button == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE keeps the button's place.
                    button.setVisibility(View.INVISIBLE);
                }
            });
        }

        /**
         * Lets the user tell others about the app through the sharing apps of the device.
         */
        public static void openOSViralChannel(Context context) {
            String packageName = context.getPackageName();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager())
                .toString());
            share.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + packageName);
            Intent chooser = Intent.createChooser(share, context.getString(Ralnevan.__private.getStringId("osviral_title")));
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }

    /**
     * Maps the outcome of a login to success, error or cancel.
     */
    private static final class ExecuteLoginHandler implements OnLoginResponseHandler {
        private final IExecuteLoginCallback callback;

        ExecuteLoginHandler(IExecuteLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onComplete(User user) {
            this.callback.onComplete(CancelableAPIStatus.success, null);
        }

        @Override
        public void onCancel() {
            this.callback.onComplete(CancelableAPIStatus.cancel, null);
        }

        @Override
        public void onError(Error error) {
            this.callback.onComplete(CancelableAPIStatus.error, error);
        }
    }

    /**
     * The outcomes of the friend picker.
     */
    private interface FriendPickerResult {
        void onPicked(List<User> picked, List<User> removed, List<String> invitedUserIds);

        void onDismiss();

        void onError(Error error);
    }

    /**
     * Starts the friend picker for the current user and waits for its result broadcast. The
     * picker's progress dialog closes when the host activity pauses, so the host's pauses are
     * forwarded to it until the result arrives.
     */
    private static void launchFriendPicker(final Activity activity, int maxFriendsToSelect,
        final FriendPickerResult result) {
        User user;
        try {
            user = currentUser();
        } catch (Error e) {
            result.onError(e);
            return;
        }
        final String responseId = UUID.randomUUID().toString();
        final FriendPickerLifecycle lifecycle = new FriendPickerLifecycle(activity, user.getId(), maxFriendsToSelect,
            responseId, null);

        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        final Application.ActivityLifecycleCallbacks pauseForwarder;
        if (emitter != null) {
            emitter.addListener(lifecycle);
            pauseForwarder = null;
        } else {
            pauseForwarder = new PauseForwarder(activity, lifecycle);
            activity.getApplication().registerActivityLifecycleCallbacks(pauseForwarder);
        }

        LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!responseId.equals(intent.getStringExtra("responseId"))) {
                        return;
                    }
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext()).unregisterReceiver(this);
                    if (emitter != null) {
                        emitter.removeListener(lifecycle);
                    } else {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(pauseForwarder);
                    }

                    USFriendPickerActivity.ResultType resultType =
                        (USFriendPickerActivity.ResultType) intent.getSerializableExtra("resultType");
                    if (resultType == USFriendPickerActivity.ResultType.SUCCESS) {
                        List<User> picked = intent.<User>getParcelableArrayListExtra("friendsPicked");
                        List<User> removed = intent.<User>getParcelableArrayListExtra("friendsRemoved");
                        List<String> invitedUserIds = intent.getStringArrayListExtra("invitedUserIds");
                        result.onPicked(picked != null ? picked : new ArrayList<User>(),
                            removed != null ? removed : new ArrayList<User>(),
                            invitedUserIds != null ? invitedUserIds : new ArrayList<String>());
                    } else if (resultType == USFriendPickerActivity.ResultType.ERROR) {
                        result.onError((Error) intent.getParcelableExtra("error"));
                    } else {
                        result.onDismiss();
                    }
                }
            }, new IntentFilter(USFriendPickerActivity.getActionPrefix() + ".Result"));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lifecycle.launch();
            }
        });
    }

    /**
     * Forwards the pauses of one activity to a life cycle listener, for an activity that has no
     * life cycle emitter.
     */
    private static final class PauseForwarder implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final ActivityLifeCycleListener listener;

        PauseForwarder(Activity activity, ActivityLifeCycleListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onActivityPaused(Activity pausedActivity) {
            if (pausedActivity == this.activity) {
                this.listener.onPause();
            }
        }

        @Override
        public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity startedActivity) {
        }

        @Override
        public void onActivityResumed(Activity resumedActivity) {
        }

        @Override
        public void onActivityStopped(Activity stoppedActivity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity destroyedActivity) {
        }
    }

    /**
     * Opens the profile screen of the user on the given page.
     */
    private static void launchUserProfile(final Activity activity, User user, final boolean isCurrentUser,
        final String page, final OnOpenUserProfileResponseHandler handler) {
        final MBUUser profileUser = user instanceof MBUUser ? (MBUUser) user : MBUUser.createFromJson(user.toJson());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                USUserProfileTabActivity.launch(activity, profileUser, isCurrentUser, page, handler);
            }
        });
    }
}
