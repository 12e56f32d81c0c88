/*
 * Holds the SDK's process-wide state and entry points: an enum singleton for the public API and a
 * static __private class for everything else. initialize or initializeWithContext runs once. It
 * saves the launch parameters to preferences and calls configure, which builds the AppConfig,
 * resets the Session and creates the analytics factory, session and activity. getSessionManager
 * lazily builds one SocialAuth with fixed lists of login and session-event listeners. Login,
 * registration and validation calls go through that SocialAuth and map its callbacks onto small
 * status callbacks. openLoginDialogWithParams tries the stored session first; otherwise it
 * launches the login web activity, whose result returns through LoginResultReceiver.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory.TargetServer;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.SignedPurchaseParser;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.common.Service.IExecuteLogoutCallback;
import com.ralnevan.global.android.social.util.ConsumerParams;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.DefaultDialogFactory;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebView.Page;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.bank2.WebviewUrlBuilder;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.Message;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.HttpNetworkRequest;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.NetworkRequestFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SocialAuth;
import com.ralnevan.ww.android.social.SocialAuth.AuthListener;
import com.ralnevan.ww.android.social.SocialAuth.LoginListener;
import com.ralnevan.ww.android.social.SocialAuth.PasswordResetListener;
import com.ralnevan.ww.android.social.SocialAuth.SessionEventListener;
import com.ralnevan.ww.android.social.SystemMessageClient;
import com.ralnevan.ww.android.util.ResourceIds;
import com.ralnevan.ww.android.util.Toaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All other API state lives in static fields of __private, so the enum instance carries only
 * serverMode.
 */
@PublicAPI()
public enum Ralnevan {
    /**
     * The single instance available for the public API
     */
    INSTANCE;

    /**
     * Log tag for Ralnevan logs
     */
    public static final String TAG = "Ralnevan";

    /**
     * Client server mode
     */
    private ServerMode serverMode;

    /**
     * Constructor, private
     */
    Ralnevan() {
        // Gives __private a default HTTP network factory as soon as the enum class initializes,
        // before any initialize call. initializeWithContext may replace it later.
        Ralnevan.__private.initNetworkFactory();
    }

    /**
     * Initialize SDK with the parameters passed in
     * 
     * @param activity Context that will be used throughout the SDK
     * @param serverMode The server building type
     * @param appKey The consumer key
     * @param appVersion The version of the client application
     * @param socialConsumerKey The consumer key for social service
     * @param socialConsumerSecret The consumer secret for social service
     * @throws InvalidParameterException.
     */
    public final void initialize(Activity activity, ServerMode serverMode, String appKey, String appVersion,
        String socialConsumerKey, String socialConsumerSecret) throws EventReportException,
        InvalidParameterException {
        // Set before initializeWithContext so its development-build toast can appear on this
        // activity. A repeat call still replaces the host activity, even though the rest of
        // initialization is skipped.
        Ralnevan.__private.hostActivity = activity;
        MessageQueueController.getInstance().watch(activity.getApplication());
        Ralnevan.__private.initializeWithContext(activity, serverMode, appKey, appVersion, socialConsumerKey,
            socialConsumerSecret, null, null);
        // Logged on every call, including repeats that initialize nothing.
        Logger.info(TAG, "Initializing ralnevan NDK version: " + this.getSDKVersion());
    }

    /**
     * onPause is an integrated method to call the analytics onPause method
     * 
     */
    public final void onPause() {
        // onPause, onResume, onStop, onDestroy and onRestart all forward to the "Game" analytics
        // activity that configure creates. It is null until configure has run, so calling any of
        // them earlier throws NullPointerException.
        Ralnevan.__private.analyticsActivity.onPause();
    }// end onPause()

    /**
     * onResume is an integrated method to call the analytics onResume method
     * 
     */
    public final void onResume() {
        Ralnevan.__private.analyticsActivity.onResume();
    }// end onResume()

    /**
     * onStop is an integrated method to call the analytics onStop method
     * 
     */
    public final void onStop() {
        Ralnevan.__private.analyticsActivity.onStop();
    }// end onStop()

    /**
     * onDestroy is an integrated method that will call the analytics onStop method
     * 
     */
    public final void onDestroy() {
        Ralnevan.__private.analyticsActivity.onStop();
    }// end onDestroy()

    /**
     * onRestart is an integrated method that will call the analytics onStart method
     * 
     */
    public final void onRestart() {
        Ralnevan.__private.analyticsActivity.onStart();
    }// end onRestart()

    /**
     * Do this to make Ralnevan react to a back button press
     * 
     * @return True if Ralnevan intercepted the back button press
     */
    public final boolean onBackPressed() {
        return false;
    }

    /**
     * Returns the Ralnevan SDK version from the string resources.
     * 
     * @return the Ralnevan SDK version
     */
    public final String getSDKVersion() {
        // The version text comes from the app's resources, not from code.
        return Ralnevan.__private.getString(Ralnevan.__private.getStringId("sdkVersion"));
    }

    /**
     * Return the app version used in the Ralnevan SDK.
     * 
     * @return the app version
     */
    public final String getAppVersion() {
        // appConfig is created by configure; before that, this getter and getAppKey throw
        // NullPointerException.
        return Ralnevan.__private.appConfig.getAppVersion();
    }

    /**
     * Return the app key used in the Ralnevan SDK.
     * 
     * @return the app key
     */
    public final String getAppKey() {
        return Ralnevan.__private.appConfig.getAppKey();
    }

    /**
     * Return the singleton instance of the Ralnevan public interface
     * 
     * @return The Ralnevan singleton
     */
    public static Ralnevan getInstance() {
        return Ralnevan.INSTANCE;
    }

    /**
     * Returns the status of Ralnevan initialization
     * 
     * @return true if Ralnevan has been initilized, false otherwise.
     */
    public static boolean isInitialized() {
        // Turns true when initializeWithContext begins, before configure has finished, and nothing
        // in this class sets it back to false.
        return Ralnevan.__private.sdkInitialized.get();
    }

    /**
     * Return an {@link IAnalyticsActivity} object created from the {@link EventReporterSessionFactory} that has been
     * built during initialization.
     * 
     * @return An {@link IAnalyticsActivity} object
     */
    public final IAnalyticsActivity newAnalyticsActivity() {
        return this.newAnalyticsActivity("");
    }

    /**
     * Return an {@link IAnalyticsActivity} object created from the {@link EventReporterSessionFactory} that has been
     * built during initialization.
     * 
     * @return An {@link IAnalyticsActivity} object
     */
    public final IAnalyticsActivity newAnalyticsActivity(String activityName) {
        // Throws RuntimeException if configure has not yet built the analytics factory.
        return Ralnevan.__private.createAnalyticsActivity(activityName);
    }

    /**
     * @return the serverMode
     */
    public final ServerMode getServerMode() {
        // Assigned by configure; null before the first configure call.
        return this.serverMode;
    }

    /**
     * Opt in to receive {@link ActivityLifeCycleListener} callbacks when important activity lifecycle events occur
     * 
     * @param activity The activity that will emit life cycle events.
     * @return An {@link ActivityLifeCycleEmitter} for the passed in activity
     */
    public static ActivityLifeCycleEmitter registerAsUIHostingActivity(Activity activity) {
        // Reuses the emitter already bound to this activity, so repeated calls return the same
        // object. Otherwise a new emitter is built for it.
        ActivityLifeCycleEmitter existingEmitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (existingEmitter != null) {
            return existingEmitter;
        }
        return new ActivityLifeCycleEmitter(activity);
    }

    /**
     * Private scope of Ralnevan, should only be used for internal methods
     */
    @PrivateAPI()
    public static class __private {
        /**
         * Context used for resources, preferences and system services. It is set by
         * initializeWithContext or setContext. getString and hasNetwork log and fall back while it
         * is null.
         */
        private static Context appContext;
        // IMEI if telephony exists, else the MAC, else hard coded string
        private static String deviceId; 
        /**
         * Built by configure from the launch parameters. It holds the keys, the two server URLs,
         * and the version fields that calcAppVersion fills.
         */
        private static AppConfig appConfig;
        /**
         * A SignedPurchaseParser once initializeWithContext has run; null before that.
         */
        private static BillingService billingService;
        /**
         * Package-visible so the login and session listeners in this package can reach it.
         * Replaced by each configure call and by setEventReporterSessionFactory.
         */
        static EventReporterSessionFactory eventReporterSessionFactory;
        /**
         * The session named "Ralnevan" that configure creates. It backs getEventReporter and
         * reportEvent, and supplies the session id passed to network requests and to SocialAuth.
         */
        private static IEventReporterSession eventReporterSession;
        private static IAnalyticsActivity analyticsActivity;
        /**
         * The once-only guard for initializeWithContext, claimed with compareAndSet.
         */
        private static AtomicBoolean sdkInitialized = new AtomicBoolean(false);
        /** package scope */
        static final Session session = new Session();
        private static NetworkRequestFactory networkFactory;
        /**
         * Default billing factory. initializeWithContext replaces it only when given a non-null
         * one.
         */
        private static IMarketBillingServiceFactory billingServiceFactory = new GoogleMarketBillingServiceFactory();
        /**
         * Set by initialize. The purchase check, the login-time message queuing and
         * fetchSystemMessages read it.
         */
        static Activity hostActivity = null;
        /**
         * Copy-on-write lists, so the notifiers iterate a snapshot while listeners are added or
         * removed without ConcurrentModificationException.
         */
        static List<ActivityLifeCycleListener> startListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        static List<ActivityLifeCycleListener> stopListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        
        /** State for the login flow */
        public static final AtomicBoolean loginActivityOpen = new AtomicBoolean(false);
        /**
         * loginInProgress covers a whole openLoginDialogWithParams call until its result is
         * delivered. loginActivityOpen covers only the time the login web activity is showing.
         * LoginResultReceiver clears both.
         */
        public static final AtomicBoolean loginInProgress = new AtomicBoolean(false);

        /** single session manager instance */
        private static SocialAuth sessionManager = null;

        /*
         * Calls initialize and rethrows any exception as a RuntimeException
         */
        public static void initializeWithActivity(Activity activity, ServerMode serverMode, String appKey,
            String appVersion, String socialConsumerKey, String socialConsumerSecret) {
            // Any exception from initialize, checked or not, is rethrown as the cause of a
            // RuntimeException.
            try {
                Ralnevan.getInstance().initialize(activity, serverMode, appKey, appVersion, socialConsumerKey,
                    socialConsumerSecret);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Needs appContext to be set already, because the device id, ErrorMap, the SDK version and
         * the analytics factory all read it. Each call replaces appConfig and builds a new
         * analytics factory, "Ralnevan" session and "Game" activity.
         */
        public static void configure(ServerMode serverMode, String appKey, String appVersion, String socialConsumerKey,
            String socialConsumerSecret) throws InvalidParameterException, EventReportException {

            try {
                Ralnevan.getInstance().serverMode = serverMode;
            } catch (Exception e) {
                // Unable to determine Ralnevan server environment!
                Logger.info(TAG, "Received exception", e);
                throw new InvalidParameterException(Ralnevan.__private
                    .getStringId("missing_server_mode"));
            }
            
            appConfig = new AppConfig();
            appConfig.setAppKey(appKey);
            appConfig.setAppVersion(appVersion);
            appConfig.setSocialServerUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl());
            appConfig.setBankServerUrl(Ralnevan.getInstance().getServerMode().getBankServerUrl());
            appConfig.setConsumerKey(socialConsumerKey);
            appConfig.setConsumerSecret(socialConsumerSecret);

            Ralnevan.__private.initDeviceId(Ralnevan.__private.appContext);
            ErrorMap.Init(Ralnevan.__private.appContext);
            // Resets the Session to consumer-only credentials, no user and an empty cookie store.
            // This happens on every configure, so any stored login is dropped from the Session.
            Ralnevan.__private.session.update(Ralnevan.__private.createCredentials(), null, new BasicCookieStore());
            
            TargetServer targetServer;
            // Maps each of the three known server modes onto an analytics target. Any other mode
            // throws, after appConfig and the Session have already been replaced.
            if (ServerMode.SANDBOX == Ralnevan.getInstance().getServerMode()) {
                targetServer = TargetServer.sandbox;
            } else if (ServerMode.STAGING == Ralnevan.getInstance().getServerMode()) { 
                targetServer = TargetServer.staging;
            } else if (ServerMode.PRODUCTION == Ralnevan.getInstance().getServerMode()) {
                targetServer = TargetServer.production;
            } else {
                throw new InvalidParameterException(Ralnevan.__private
                    .getStringId("invalid_server_mode"));
            }
            // The SDK version comes from string resources, so this also depends on appContext.
            Ralnevan.__private.eventReporterSessionFactory = new EventReporterSessionFactory(targetServer, "US",
                appConfig.getAppKey(), appConfig.getAppVersion(), Ralnevan.getInstance().getSDKVersion(), appContext);

            Ralnevan.__private.eventReporterSession = Ralnevan.__private.eventReporterSessionFactory.createSession("Ralnevan");
            // The lifecycle forwarders on the enum act on this activity, and it is started
            // immediately.
            Ralnevan.__private.analyticsActivity = Ralnevan.getInstance().newAnalyticsActivity("Game");
            Ralnevan.__private.analyticsActivity.onStart();

            try {
                // A failed boot report is only logged, so configure still completes.
                Ralnevan.__private.eventReporterSession.report(new AnalyticsEvent("ralnevanBoot"));
            } catch (EventReportException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        /**
         * Rebuilds configuration from the values initializeWithContext saved. It sets neither
         * appContext nor sdkInitialized, so setContext must come first. The server mode is saved
         * as an ordinal, so reordering ServerMode constants maps old saved values onto other
         * modes.
         */
        public static void initializeFromSavedParams(Context context) throws InvalidParameterException,
            EventReportException {
            SharedPreferences prefs = context.getSharedPreferences("initParams", Context.MODE_PRIVATE);
            int serverModeIndex = prefs.getInt("serverMode", -1);
            String appKey = prefs.getString("appKey", null);
            String appVersion = prefs.getString("appVersion", null);
            String socialConsumerKey = prefs.getString("socialConsumerKey", null);
            String socialConsumerSecret = prefs.getString("socialConsumerSecret", null);
            // -1 and null are the defaults for absent keys. If any one value is missing, for
            // example only appKey was saved, InvalidParameterException is thrown and nothing is
            // configured.
            if (serverModeIndex == -1 || appKey == null || appVersion == null || socialConsumerKey == null
                || socialConsumerSecret == null) {
                throw new InvalidParameterException();
            } else {
                configure(ServerMode.values()[serverModeIndex], appKey, appVersion, socialConsumerKey,
                    socialConsumerSecret);
            }
        }

        /**
         * One-time setup; later calls return silently, even with different arguments. Order: save
         * params, configure, report, network factory, try to resume a session, toast, billing
         * factory, dialogs, push registration, Facebook.
         */
        public static void initializeWithContext(Context context, ServerMode serverMode, String appKey,
            String appVersion, String socialConsumerKey, String socialConsumerSecret,
            IMarketBillingServiceFactory billingServiceFactory, NetworkRequestFactory networkFactory)
            throws EventReportException, InvalidParameterException {

            // compareAndSet lets only the first caller run the setup. Concurrent and later calls
            // skip the whole block and return without error, whatever arguments they pass.
            if (Ralnevan.__private.sdkInitialized.compareAndSet(false, true)) {
                Ralnevan.__private.appContext = context;

                SharedPreferences.Editor initParamsEditor = context.getApplicationContext().getSharedPreferences(
                    "initParams", Context.MODE_PRIVATE).edit();

                // Written with commit before configure runs, so initializeFromSavedParams can
                // rebuild the same configuration later. The server mode is stored as its ordinal.
                initParamsEditor.putInt("serverMode", serverMode.ordinal());
                initParamsEditor.putString("appKey", appKey);
                initParamsEditor.putString("appVersion", appVersion);
                initParamsEditor.putString("socialConsumerKey", socialConsumerKey);
                initParamsEditor.putString("socialConsumerSecret", socialConsumerSecret);
                initParamsEditor.commit();

                Ralnevan.__private.billingService = new SignedPurchaseParser();

                // If configure throws here, sdkInitialized is already true and appContext and the
                // preferences are already set. A later initialize call then does nothing.
                configure(serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);

                try {
                    // Reports through the "Ralnevan" session that configure just created; a
                    // failure is only logged.
                    Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("InitialSetupSession"));
                } catch (EventReportException e) {
                    Logger.info(TAG, e.getMessage(), e);
                }

                // Null reinstalls the default HTTP factory. Set before the session manager is built.
                if (networkFactory != null) {
                    Ralnevan.__private.networkFactory = networkFactory;
                } else {
                    Ralnevan.__private.initNetworkFactory();
                }

                // Attempt to resume an existing session; the result is ignored here.
                loginWithExistingSession(new AuthListener() {
                    public void onCancel() {
                    }

                    public void onError(Error error) {
                    }

                    public void onSuccess(SessionData data, Credentials cred, CookieStore cookies) {
                    }
                });

                // Display toast to indicate that this is a development build.
                if (Ralnevan.getInstance().getServerMode() != ServerMode.PRODUCTION &&
                    Ralnevan.__private.hostActivity != null) {
                    // Captured in a final local, so the Runnable shows the toast on the activity
                    // that was set at this moment. runOnUiThread moves the Toaster call onto the
                    // UI thread.
                    final Activity activity = Ralnevan.__private.hostActivity;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toaster.makeFromResId(activity,
                                Ralnevan.__private.getStringId("development_build"))
                                .show();
                        }
                    });
                }

                // A null argument keeps the Google market billing factory from the field
                // initializer.
                if (billingServiceFactory != null) {
                    Ralnevan.__private.billingServiceFactory = billingServiceFactory;
                }

                // Initialize the dialog factory to the default dialog factory
                DialogProviderHolder.setProvider(new DefaultDialogFactory());

                // Initialize c2dm registration.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                    // Reached on API level 7 (ECLAIR_MR1) and below, where push registration is
                    // skipped.
                    Logger.error("C2DMReceiver", "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
                } else {
                    PackageManager pm = context.getPackageManager();
                    String packageName = context.getPackageName();
                    String permissionName = "com.google.android.c2dm.permission.RECEIVE";
                    // Registration is requested only when this package holds the receive
                    // permission; otherwise the missing permission is logged.
                    if (pm.checkPermission(permissionName, packageName) == PackageManager.PERMISSION_GRANTED) {
                        // The REGISTER intent is addressed to the Google services package. Its
                        // "app" extra is an immutable PendingIntent that identifies this app, and
                        // "sender" names the push sender account.
                        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                        registrationIntent.setPackage("com.google.android.gsf");
                        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                        registrationIntent.putExtra("sender", "push-sender@mail.example");
                        context.startService(registrationIntent);
                        Logger.debug("C2DMReceiver", "Started registration intent");
                    } else {
                        Logger.error("C2DMReceiver", "Expected to have permission " + permissionName);
                    }
                }

                // Initialize facebook app session
                FacebookSession.initialize(context, getFacebookAppId(), (String[]) null);
            }
        }

        /**
         * Listeners added here are walked by StartListenersNotifier after each successful login.
         */
        public static void addStartListener(ActivityLifeCycleListener listener) {
            startListeners.add(listener);
        }

        public static void removeStartListener(ActivityLifeCycleListener listener) {
            startListeners.remove(listener);
        }

        /**
         * Listeners added here are walked by StopListenersNotifier on each SocialAuth session
         * event.
         */
        public static void addStopListener(ActivityLifeCycleListener listener) {
            stopListeners.add(listener);
        }

        public static void removeStopListener(ActivityLifeCycleListener listener) {
            stopListeners.remove(listener);
        }

        /**
         * Replaces only the context. It neither marks the SDK initialized nor reruns any setup.
         */
        public static void setContext(Context context) {
            appContext = context;
        }

        /**
         * Run by every configure call. getSessionManager passes the resulting id to SocialAuth
         * when it first builds it.
         */
        public static void initDeviceId(Context context) {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceIMEI = tm.getDeviceId();
            if (deviceIMEI != null) {
                deviceId = deviceIMEI;
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String macAdd = wifiManager.getConnectionInfo().getMacAddress();
                if (macAdd != null) {
                    deviceId = macAdd;
                } else {
                    Logger.error(TAG, "device has no Telephony or Wifi id");
                    deviceId = "DEAD-BEEF";
                }
            }
        }

        /**
         * Carries only the consumer key and secret from appConfig, so configure must have run.
         * configure puts these credentials into the Session before any login.
         */
        public static Credentials createCredentials() {
            Credentials credentials = new Credentials();
            credentials.setConsumerKey(Ralnevan.__private.appConfig.getConsumerKey());
            credentials.setConsumerSecret(Ralnevan.__private.appConfig.getConsumerSecret());
            return credentials;
        }

        /**
         * Replaces only the factory. The "Ralnevan" session and the "Game" analytics activity made
         * from the previous factory stay in use.
         */
        public static void setEventReporterSessionFactory(EventReporterSessionFactory eventReporterSessionFactory) {
            Ralnevan.__private.eventReporterSessionFactory = eventReporterSessionFactory;
        }

        public static EventReporterSessionFactory getEventReporterSessionFactory() {
            return eventReporterSessionFactory;
        }

        /**
         * Returns the "Ralnevan" session as an IEventReporter; null before configure.
         */
        public static IEventReporter getEventReporter() {
            return eventReporterSession;
        }

        /**
         * Tries to resume a stored session through SocialAuth and relays the outcome to listener,
         * reporting a returning-user event on success. If building the session manager fails for
         * lack of a consumer key, listener.onError receives NO_CONSUMER_KEY synchronously.
         */
        public static void loginWithExistingSession(final AuthListener listener) {

            Logger.debug(TAG, "Attempting to login with existing session");

            try {
                getSessionManager().tryReestablishSession(new AuthListener() {
                    @Override
                    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
                        // Expects the resumed session data to carry a user.
                        Logger.debug(TAG, "User from existing session was " + sessionData.user.getNickname());
                        try {
                            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("ReturningUserLoggedIn"));
                        } catch (EventReportException e) {
                            Logger.error(TAG, e.getMessage());
                        }
                        listener.onSuccess(sessionData, cred, cookies);
                    }

                    @Override
                    public void onError(Error error) {
                        Logger.error(TAG, "Failed to login with existing session - " + error.getDescription());
                        listener.onError(error);
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
            } catch (InvalidConfigurationException e) {
                Logger.error(TAG, "Error, no consumer key at - " + e);
                listener.onError(new Error(ErrorMap.NO_CONSUMER_KEY, e));
            }
        }

        /**
         * Picks one of two fixed app ids: the first only in PRODUCTION mode, the second otherwise.
         * A null serverMode, before configure, gives the second.
         */
        public static String getFacebookAppId() {
            return (Ralnevan.getInstance().getServerMode() == ServerMode.PRODUCTION ? "YOUR_FACEBOOK_APP_ID_PRODUCTION" : "YOUR_FACEBOOK_APP_ID_DEVELOPMENT");
        }

        public static void initNetworkFactory() {
            // Each create call builds a new HttpNetworkRequest, passing the arguments through
            // unchanged.
            Ralnevan.__private.networkFactory = new NetworkRequestFactory() {
                @Override
                public NetworkRequest create(Credentials credentials, CookieStore cookies, String sessionId, String urlPath,
                    String appKey, String appVersion, String sdkVersion) {
                    return new HttpNetworkRequest(credentials, cookies, sessionId, urlPath, appKey, appVersion, sdkVersion);
                }
            };
        }

        /**
         * Needs the session that configure creates. Failures are logged at info level and never
         * thrown to the caller.
         */
        public static void reportEvent(String eventName) {
            try {
                Ralnevan.__private.eventReporterSession.reportEvent(eventName);
            } catch (EventReportException e) {
                // Event could not be recorded
                Logger.info(TAG, "Event could not be recorded.", e);
            }
        }

        public static String getSocialServerUrl() {
            return appConfig.getSocialServerUrl();
        }

        public static String getBankServerUrl() {
            return appConfig.getBankServerUrl();
        }

        public static String getVersionName() {
            return appConfig.getVersionName();
        }

        public static AppConfig getAppConfig() {
            return appConfig;
        }

        /**
         * Without a context it logs and returns an empty string instead of throwing.
         */
        public static String getString(int id) {
            String resolvedString = "";
            if (Ralnevan.__private.appContext == null) {
                Logger.error(TAG, "getString - context is null. Please call Ralnevan.initialize first");
            } else {
                resolvedString = Ralnevan.__private.appContext.getString(id);
            }
            return resolvedString;
        }

        public static boolean isLoggedIn() {
            // True only when setup has started, the Session reports isValid(), and it holds a
            // user. The Session that configure resets has no user until a login listener stores
            // one.
            return Ralnevan.isInitialized() && getSession() != null && getSession().isValid() && getSession().getUser() != null;
        }

        public static Session getSession() {
            return Ralnevan.__private.session;
        }

        public static boolean hasNetwork() {
            // Returns false when there is no context, no ConnectivityManager or no active network.
            // Otherwise it returns whether the active network is connected.
            boolean networkConnected = false;
            if (Ralnevan.__private.appContext == null) {
                Logger.error(TAG, "hasNetwork - context is null. Please call Ralnevan.initialize first");
            } else if (Ralnevan.__private.appContext == null) {
                networkConnected = false;
            } else {
                ConnectivityManager cm = (ConnectivityManager) Ralnevan.__private.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    networkConnected = false;
                } else {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    networkConnected = (networkInfo == null) ? false : networkInfo.isConnected();
                }
            }
            return networkConnected;
        }

        public static AnalyticsActivity createAnalyticsActivity(String activityName) {
            // The factory exists only after configure, so use before initialization fails here
            // with a clear message.
            if (eventReporterSessionFactory == null) {
                throw new RuntimeException("Ralnevan is not fully initialized.");
            }
            return new AnalyticsActivity(activityName, eventReporterSessionFactory);
        }

        public static String getEventReporterSessionId() {
            // Needs configure to have created the session. getSessionManager and
            // createNetworkRequest both call this.
            return eventReporterSession.getSessionId();
        }

        /**
         * Fills appConfig's version code and name from the package manager; getVersionName returns
         * what is stored here. If the package is not found, a log line is written and appConfig is
         * left unchanged.
         */
        public static void calcAppVersion(Activity activity) {
            String packageName = activity.getPackageName();
            Logger.debug("Ralnevan", "calcAppVersion:Application's package name=" + packageName);
            PackageInfo packageInfo = null;
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                appConfig.setVersionCode(packageInfo.versionCode);
                appConfig.setVersionName(packageInfo.versionName);
                Logger.debug("Ralnevan", "calcAppVersion:Application version=" + packageInfo.versionCode);
            } catch (NameNotFoundException e) {
                Logger.info(TAG, "AppVersion error:" + packageName, e);
            }
        }

        public static Context getContext() {
            return appContext;
        }

        /**
         * Null before the SDK has a context.
         */
        public static Context getApplicationContext() {
            return appContext == null ? null : appContext.getApplicationContext();
        }

        /**
         * The network request of the current session; its createClient(version) hands out API
         * clients.
         */
        public static NetworkRequest getApiClientFactory() {
            // Builds a new request on each call, with a null URL path.
            return createDefaultNetworkRequest();
        }

        /**
         * The social server host, the same value as getSocialServerUrl.
         */
        public static String getServerUrl() {
            return appConfig.getSocialServerUrl();
        }

        public static BillingService getBillingService() {
            return billingService;
        }

        public static String getDeviceId() {
            return deviceId;
        }

        public static void unsupportedOperation(boolean logout) {
            throw new RuntimeException("Not implemented");
        }

        /**
         * These lookups resolve resource names in appContext, so they need the context set.
         * getIdId uses the same lookup as getViewId.
         */
        public static final int getStringId(String resourceName) {
            return ResourceIds.getStringId(Ralnevan.__private.appContext, resourceName);
        }

        public static final int getDrawableId(String resourceName) {
            return ResourceIds.getDrawableId(Ralnevan.__private.appContext, resourceName);
        }
        
        public static final int getLayoutId(String resourceName) {
            return ResourceIds.getLayoutId(Ralnevan.__private.appContext, resourceName);
        }
        
        public static final int getStyleId(String resourceName) {
            return ResourceIds.getStyleId(Ralnevan.__private.appContext, resourceName);
        }
        
        public static final int getViewId(String resourceName) {
            return ResourceIds.getViewId(Ralnevan.__private.appContext, resourceName);
        }

        public static final int getIdId(String resourceName) {
            return ResourceIds.getViewId(Ralnevan.__private.appContext, resourceName);
        }
        
        public static final int getColorId(String resourceName) {
            return ResourceIds.getColorId(Ralnevan.__private.appContext, resourceName);
        }
        
        public static final int getAnimId(String resourceName) {
            return ResourceIds.getAnimId(Ralnevan.__private.appContext, resourceName);
        }

        /**
         * Reads the Session's credentials and cookie store at call time. A request built before
         * login carries the consumer-only credentials that configure stored; one built after
         * carries what SessionCredentialsStorer stored. The analytics session id, app key, app
         * version and SDK version are added to every request.
         */
        public static NetworkRequest createNetworkRequest(String urlPath) {
            return Ralnevan.__private.networkFactory.create(getSession().getCredentials(), getSession().getCookieStore(),
                Ralnevan.__private.eventReporterSession.getSessionId(), urlPath, Ralnevan.getInstance().getAppKey(),
                Ralnevan.getInstance().getAppVersion(), Ralnevan.getInstance().getSDKVersion());
        }

        public static NetworkRequest createDefaultNetworkRequest() {
            return createNetworkRequest(null);
        }

        public static NetworkRequestFactory getNetworkFactory() {
            return networkFactory;
        }

        public static IMarketBillingServiceFactory getBillingServiceFactory() {
            return billingServiceFactory;
        }

        /**
         * getSessionManager passes the network factory to SocialAuth only when it first builds it.
         */
        public static void setNetworkFactory(NetworkRequestFactory networkFactory) {
            Ralnevan.__private.networkFactory = networkFactory;
        }

        public static void logout() {
            // The logout result is discarded.
            Service.executeLogout(new IExecuteLogoutCallback() {
                public void onComplete(SimpleAPIStatus status, Error error) {
                }
            });
        }

        /**
         * Each callback interface below takes a status plus an Error, and the methods that follow
         * pass a null Error on success.
         */
        public interface ISimpleStatusCallback {
            void onResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI()
        public interface ILoginWithUsernameAndPasswordCallback {
            void onResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI()
        public interface ILoginToRalnevanWithFacebookCallback {
            void onResult(RalnevanFacebookLoginStatus status, Error error, List<String> emailBlacklistArray, User user);
        }

        public enum RalnevanFacebookLoginStatus {
            success, error, newEmailAddress, takenEmailAddress, cancelled
        }

        @PrivateAPI()
        public interface IRegisterUserWithFacebookCallback {
            void onResult(SimpleAPIStatus status, Error error, User user);
        }

        @PrivateAPI()
        public interface IForgotPasswordForEmailCallback {
            void onResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI()
        public interface ITestRemoteEmailAddressCallback {
            void onResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI()
        public interface ITestRemoteGamernameCallback {
            void onResult(SimpleAPIStatus status, Error error, List<String> nameList);
        }

        @PrivateAPI()
        public interface ILinkCurrentUserToCurrentFacebookAccountCallback {
            void onResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI()
        public interface IAuthorizeTokenCallback {
            void onResult(SimpleAPIStatus status, Error error, String accessToken);
        }

        /**
         * When setup has not started, RALNEVAN_NOT_INITIALIZED goes to the handler instead of
         * being thrown. InvalidConfigurationException from building the session manager does
         * propagate to the caller.
         */
        public static void loginWithCredentials(String username, String password,
            OnLoginResponseHandler loginResponseHandler) throws InvalidConfigurationException {

            if (!sdkInitialized.get()) {
                loginResponseHandler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            } else {
                // On success the handler hears onComplete only after the current user has been
                // fetched.
                AuthListener authListener = createInternalLoginHandler(loginResponseHandler);
                getSessionManager().login(username, password, authListener);
            }
        }

        public static void loginWithConsumer(String clientId, String site, String url, String code,
            final LoginListener loginListener) throws InvalidConfigurationException {
            if (!sdkInitialized.get()) {
                loginListener.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            } else {
                // The Session is updated before loginListener.onSuccess, so the caller's callback
                // already sees the new credentials and user.
                LoginListener wrappedListener = new LoginListener() {
                    @Override
                    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookieStore) {
                        getSession().update(cred, sessionData.user, cookieStore);
                        loginListener.onSuccess(sessionData, cred, cookieStore);
                    }

                    @Override
                    public void onError(Error error) {
                        loginListener.onError(error);
                    }

                    @Override
                    public void onCancel() {
                        loginListener.onCancel();
                    }

                    @Override
                    public void onErrorWithUserData(Error error, UserData registrationUserData) {
                        loginListener.onErrorWithUserData(error, registrationUserData);
                    }
                };

                // ConsumerParams takes site first, then clientId and code, which differs from this
                // method's parameter order.
                getSessionManager().loginWithConsumer(new ConsumerParams(site, clientId, code), url,
                    appConfig.getSocialServerUrl(), appConfig.getAppKey(), wrappedListener);
            }
        }

        /**
         * Flattens the login handler into a status and an Error. Success passes a null Error and
         * drops the fetched user, and cancel becomes an error with LOGINREG_LOGIN_CANCELLED.
         */
        public static void loginWithUsernameAndPassword(String username, String password,
            final ILoginWithUsernameAndPasswordCallback callback) {
            try {
                Ralnevan.__private.loginWithCredentials(username, password, new OnLoginResponseHandler() {
                    @Override
                    public void onError(Error error) {
                        Logger.info(TAG, "loginWithUsernameAndPassword: onError", error);
                        callback.onResult(SimpleAPIStatus.error, error);
                    }

                    @Override
                    public void onComplete(User user) {
                        Logger.debug(TAG, "loginWithUsernameAndPassword: onComplete");
                        callback.onResult(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "loginWithUsernameAndPassword: onCancel");
                        callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                    }
                });
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                // A session manager that cannot be built is reported as INVALID_DATA instead of
                // being thrown.
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            }
        }

        public static void registerUser(String username, String password, String email, int has_tou,
            final ISimpleStatusCallback callback) {
            MBUUser userData = new MBUUser();
            userData.setUsername(username);
            userData.setPassword(password);
            userData.setEmail(email);
            // Any non-zero value counts as accepted: 1 and -1 give true, and 0 gives false.
            userData.setTermsAccepted(has_tou != 0);

            try {
                // Success does not inspect the session data; the caller learns only that
                // registration succeeded.
                Ralnevan.__private.getSessionManager().registerUser(userData, new AuthListener() {
                    @Override
                    public void onError(Error error) {
                        callback.onResult(SimpleAPIStatus.error, error);
                    }

                    @Override
                    public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
                        callback.onResult(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onCancel() {
                        callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
                    }
                });
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            }
        }

        public static void requestPasswordReset(String email, final IForgotPasswordForEmailCallback callback) {
            try {
                Ralnevan.__private.getSessionManager().requestPasswordReset(email, new PasswordResetListener() {

                    @Override
                    public void onError(Error error) {
                        callback.onResult(SimpleAPIStatus.error, error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onResult(SimpleAPIStatus.success, null);
                    }
                });
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            }
        }

        public static void loginWithFacebook(final ILoginToRalnevanWithFacebookCallback callback) {
            // Goes through FacebookSession directly, and this method does not check whether the
            // SDK is initialized.
            FacebookSession.login(new LoginListener() {
                @Override
                public void onError(Error error) {
                    callback.onResult(RalnevanFacebookLoginStatus.error, error, null, null);
                }

                @Override
                public void onCancel() {
                    callback.onResult(RalnevanFacebookLoginStatus.cancelled, new Error(
                        ErrorMap.LOGINREG_LOGIN_CANCELLED),
                        null, null);
                }

                @Override
                public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
                    callback.onResult(RalnevanFacebookLoginStatus.success, null, null, sessionData.user);
                }

                @Override
                public void onErrorWithUserData(Error error, UserData userData) {
                    // Code 106 maps to takenEmailAddress and code 117 to newEmailAddress, each
                    // with the string list from userData. Any other code is a plain error with no
                    // list.
                    if (error.getCode() == 106) {
                        List<String> emailBlacklist = userData.getDataStringArray();
                        callback.onResult(RalnevanFacebookLoginStatus.takenEmailAddress, error, emailBlacklist, null);

                    } else if (error.getCode() == 117) {
                        List<String> emailBlacklist = userData.getDataStringArray();
                        callback.onResult(RalnevanFacebookLoginStatus.newEmailAddress, error, emailBlacklist, null);
                    } else {
                        callback.onResult(RalnevanFacebookLoginStatus.error, error, null, null);
                    }
                }
            });
        }

        public static void registerWithFacebook(String email, int has_tou,
                                                final IRegisterUserWithFacebookCallback callback) {
            // has_tou follows the registerUser rule (non-zero means accepted). Cancel becomes
            // LOGINREG_REGISTRATION_CANCELLED.
            FacebookSession.register(email, has_tou != 0, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
                @Override
                public void onError(Error error) {
                    callback.onResult(SimpleAPIStatus.error, error, null);
                }

                @Override
                public void onComplete(User user) {
                    callback.onResult(SimpleAPIStatus.success, null, user);
                }

                @Override
                public void onCancel() {
                    callback.onResult(SimpleAPIStatus.error,
                        new Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED), null);
                }
            }
            );
        }

        public static void checkGamernameAvailable(String gamername,
            final ITestRemoteGamernameCallback callback) {
            try {
                getSessionManager().validateGamerTag(gamername, new OnValidateGamerTagResponseHandler() {
                    @Override
                    public void onNameTaken(Collection<String> collection) {
                        // A taken name is reported as an error carrying the server's names in a
                        // new list. A valid name passes null for both the Error and the list.
                        callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_NAME_TAKEN),
                            new ArrayList<String>(collection));
                    }

                    @Override
                    public void onValid() {
                        callback.onResult(SimpleAPIStatus.success, null, null);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onResult(SimpleAPIStatus.error, error, null);
                    }
                });
            } catch (InvalidConfigurationException e) {
                // The two configuration exceptions map to different errors: a session manager that
                // cannot be built gives INVALID_DATA, and InvalidCredentialsConfigurationException
                // gives RALNEVAN_NOT_INITIALIZED.
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            } catch (InvalidCredentialsConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED),
                    null);
            }
        }

        public static void checkEmailAvailable(String email, final ITestRemoteEmailAddressCallback callback) {
            try {
                // Uses the same error mapping as checkGamernameAvailable, without a name list.
                getSessionManager().validateEmail(email, new OnValidateEmailResponseHandler() {
                    @Override
                    public void onValid() {
                        callback.onResult(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onResult(SimpleAPIStatus.error, error);
                    }
                });
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            } catch (InvalidCredentialsConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }

        public static void linkFacebookAccount(final ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
            FacebookSession.linkCurrentUser(new OnLinkUserResponseHandler() {

                @Override
                public void onError(Error error) {
                    callback.onResult(SimpleAPIStatus.error, error);
                }

                @Override
                public void onComplete() {
                    callback.onResult(SimpleAPIStatus.success, null);
                }
            });
        }

        public static void openLoginDialog(final Activity activity, final OnLoginResponseHandler loginResponseHandler) {
            HashMap<String, String> params = new HashMap<String, String>();
            // Empty params give a registration URL with no query string.
            openLoginDialogWithParams(activity, params, loginResponseHandler);
        }

        /**
         * Two guards run first: an uninitialized SDK and a login already in flight are both
         * reported through handler.onError, and nothing is launched. Then the stored session is
         * tried. Success clears loginInProgress and fetches the user, while an error and a cancel
         * both lead into the same launch path.
         */
        public static void openLoginDialogWithParams(final Activity activity, final HashMap<String, String> params,
            final OnLoginResponseHandler handler) {
            if (!Ralnevan.isInitialized()) {
                handler.onError(CommonAPIBase.__private.notInitializedError());
                return;
            }
            // Set here and cleared on each later exit: no network, activity already showing,
            // stored-session success, or LoginResultReceiver once the activity reports.
            if (!loginInProgress.compareAndSet(false, true)) {
                handler.onError(new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
                return;
            }
            final AuthListener wrappedListener = createInternalLoginHandler(handler);
            loginWithExistingSession(new AuthListener() {
                @Override
                public void onError(Error error) {
                    Logger.info(TAG, "tryReestablishSession reports error. Ignoring and opening login activity", error);
                    // If an error has occurred, we're not logged in. Open the login dialog
                    // unless we don't have a network.
                    if (!Ralnevan.__private.hasNetwork()) {
                        loginInProgress.set(false);
                        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                        return;
                    }
                    // loginActivityOpen stays set until LoginResultReceiver handles a result. A
                    // launch attempted meanwhile reports UI_ACTIVITY_ALREADY_SHOWING and releases
                    // loginInProgress.
                    if (!loginActivityOpen.compareAndSet(false, true)) {
                        loginInProgress.set(false);
                        handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
                        return;
                    }
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(RalnevanWebViewActivityShard.getResultAction());

                    // A fresh UUID per launch lets this launch's receiver pick out its own result
                    // from other broadcasts on the same action.
                    String responseId = UUID.randomUUID().toString();

                    // Register receiver for broadcast from the login activity.
                    LoginResultReceiver loginResultReceiver = new LoginResultReceiver(responseId, handler);
                    // Registered before launching, so a receiver exists before the result can be
                    // broadcast. LocalBroadcastManager.getInstance resolves to one process-wide
                    // manager, the same one the receiver unregisters from.
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(
                        loginResultReceiver, intentFilter);

                    HashMap<String, Page> pages = new HashMap<String, Page>();

                    StringBuilder paramString = new StringBuilder();
                    if (params != null) {
                        for (String key : params.keySet()) {
                            // Puts '?' before the first pair and '&' before each later pair,
                            // appending keys and values as given. For {"a":"1","b":"2"} this gives
                            // "?a=1&b=2" or "?b=2&a=1", because HashMap order is not fixed.
                            paramString.append(paramString.length() == 0 ? "?" : "&");
                            paramString.append(key);
                            paramString.append("=");
                            paramString.append(params.get(key));
                        }
                    }

                    // "ralnevan" is the start page named in the launch call below.
                    pages.put("ralnevan", new RalnevanWebView.Page(WebviewUrlBuilder
                        .build("registration.html" + paramString),
                        true));
                    pages.put("TermsOfService", new RalnevanWebView.Page(WebviewUrlBuilder.build("terms.html?%1$s"), false));
                    pages.put("Privacy", new RalnevanWebView.Page(WebviewUrlBuilder.build("privacy.html?%1$s"), false));

                    RalnevanWebViewActivity.launch(activity, "ralnevan", pages,
                        RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
                }

                @Override
                public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
                    Logger.debug(TAG, "OpenLoginDialog success");
                    // The stored session is still good, so no activity opens. The flag is cleared
                    // and the user is fetched as after a normal login.
                    loginInProgress.set(false);
                    wrappedListener.onSuccess(sessionData, cred, cookies);
                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "tryReestablishSession calls cancel. ignoring opening login activity");
                    // A cancel from the stored-session attempt takes the same steps as an error:
                    // check the network, claim the activity flag, register the receiver, then
                    // launch.
                    if (!Ralnevan.__private.hasNetwork()) {
                        loginInProgress.set(false);
                        handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                        return;
                    }
                    if (!loginActivityOpen.compareAndSet(false, true)) {
                        loginInProgress.set(false);
                        handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
                        return;
                    }
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(RalnevanWebViewActivityShard.getResultAction());

                    String responseId = UUID.randomUUID().toString();

                    // Register receiver for broadcast from the login activity.
                    LoginResultReceiver loginResultReceiver = new LoginResultReceiver(responseId, handler);
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(
                        loginResultReceiver, intentFilter);

                    HashMap<String, Page> pages = new HashMap<String, Page>();

                    StringBuilder paramString = new StringBuilder();
                    if (params != null) {
                        for (String key : params.keySet()) {
                            paramString.append(paramString.length() == 0 ? "?" : "&");
                            paramString.append(key);
                            paramString.append("=");
                            paramString.append(params.get(key));
                        }
                    }

                    pages.put("ralnevan", new RalnevanWebView.Page(WebviewUrlBuilder
                        .build("registration.html" + paramString),
                        true));
                    pages.put("TermsOfService", new RalnevanWebView.Page(WebviewUrlBuilder.build("terms.html?%1$s"), false));
                    pages.put("Privacy", new RalnevanWebView.Page(WebviewUrlBuilder.build("privacy.html?%1$s"), false));

                    RalnevanWebViewActivity.launch(activity, "ralnevan", pages,
                        RalnevanWebViewActivityShard.PresentationStyle.FullScreen, responseId);
                }
            });
        }

        public static void authorizeToken(String token, final IAuthorizeTokenCallback callback) {
            // Goes through Auth rather than the session manager. The access token is null on
            // error.
            Auth.authorizeToken(token,
                new OnAuthorizeTokenResponseHandler() {
                    @Override
                    public void onComplete(String accessToken) {
                        callback.onResult(SimpleAPIStatus.success, null, accessToken);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onResult(SimpleAPIStatus.error, error, null);
                    }
                }
            );
        }

        /**
         * Fetches the app's system messages and queues the recognised ones on the host activity's
         * message queue. SystemMessageEnqueuer calls it after each login, and a failed fetch is
         * dropped without a callback.
         */
        static void fetchSystemMessages() {
            SystemMessageClient.fetch(Ralnevan.__private.createDefaultNetworkRequest(), Ralnevan.__private.getSocialServerUrl(),
                Ralnevan.getInstance().getAppKey(), new SystemMessageClient.Callback() {
                    @Override
                    public void onResult(SimpleAPIStatus status, JSONArray messages) {
                        if (status != SimpleAPIStatus.success) {
                            // We'll just silently absorb any errors in fetching system messages.
                            return;
                        }

                        // For CPI messages, here we keep track if we already been there.
                        Set<String> seenCpiMessages = new HashSet<String>();

                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject eachMessage = messages.optJSONObject(i);
                            if (eachMessage != null) {

                                // Parse it into proper {@class Message}
                                String key = eachMessage.optString("key");
                                JSONObject data = eachMessage.optJSONObject("data");
                                Message message = null;
                                if (data != null) {
                                    // optString returns an empty string for a missing key, which
                                    // matches none of the known keys, so such entries end in the
                                    // debug log below.
                                    if (key != null) {
                                        if (key.equals("com.plusplus.system_message")) {
                                            // Generic system message
                                            message = SystemMessage.fromJSON(data);
                                        } else if (key.equals("com.ralnevan.cpi.offer")) {
                                            CpiMessage cpiMessage = CpiMessage.fromJSON(data);
                                            // The seen-set is local to this callback, so an offer
                                            // id repeated within one response is queued once, but
                                            // the same offer in a later fetch is queued again.
                                            // Redeem messages are never deduplicated.
                                            if (seenCpiMessages.contains(cpiMessage.getOfferId())) {
                                                Logger.info(TAG, "Skipped CPI message. Already seen:" + data.toString());
                                            } else {
                                                message = cpiMessage;
                                                seenCpiMessages.add(cpiMessage.getOfferId());
                                            }
                                        } else if (key.equals("com.ralnevan.cpi.redeem")) {
                                            message = CpiMessage.fromJSON(data);
                                        }
                                    }
                                }

                                // Insert to the queue.
                                if (message != null) {
                                    try {
                                        MessageQueueController.getInstance().enqueue(Ralnevan.__private.hostActivity,
                                            message);
                                    } catch (InterruptedException e) {
                                        Logger.info(TAG, "Interrupted", e);
                                        // The interrupt flag is restored, and the loop continues
                                        // with the next message.
                                        Thread.currentThread().interrupt();
                                    }
                                } else {
                                    // Reached for entries that have no data object or an
                                    // unrecognised key.
                                    Logger.debug(TAG, "No message enqueue for update" + eachMessage.toString());
                                }
                            }
                        }
                    }
                });
        }

        /**
         * Synchronized so that concurrent first callers build only one SocialAuth. The listener
         * lists, credentials, network factory, analytics session id, device id and server settings
         * are passed once, at this first build. configure must have run before this, since the
         * session id and app key come from objects it creates.
         */
        public static synchronized SocialAuth getSessionManager() throws InvalidConfigurationException {
            if (Ralnevan.__private.sessionManager == null) {
                Ralnevan instance = Ralnevan.getInstance();

                // Login listeners are listed in this order: store credentials, set the analytics
                // user, check receipts and retry analytics, queue system messages, register for
                // push, then notify start listeners.
                List<AuthListener> loginListeners = new ArrayList<AuthListener>();
                loginListeners.add(new SessionCredentialsStorer());
                loginListeners.add(new EventReporterUserIdSetter());
                loginListeners.add(new OrphanedReceiptChecker());
                loginListeners.add(new SystemMessageEnqueuer());
                loginListeners.add(new C2dmRegistrationListener());
                loginListeners.add(new StartListenersNotifier());

                List<SessionEventListener> eventListeners = new ArrayList<SessionEventListener>();
                eventListeners.add(new EventReporterFlushListener());
                eventListeners.add(new StopListenersNotifier());
                
                Ralnevan.__private.sessionManager = new SocialAuth(Ralnevan.__private.getContext(),
                    Ralnevan.__private.session.getCredentials(), Ralnevan.__private.getNetworkFactory(),
                    Ralnevan.__private.getEventReporterSessionId(), Ralnevan.__private.getDeviceId(),
                    instance.serverMode.getSocialServerUrl(), instance.getAppKey(),
                    instance.getAppVersion(), instance.getSDKVersion(), loginListeners, eventListeners);
            }
            return Ralnevan.__private.sessionManager;
        }

        /**
         * Adapts a SocialAuth result to the handler. Success starts a current-user fetch, and the
         * handler hears onComplete only when that fetch succeeds; error and cancel pass straight
         * through.
         */
        private static AuthListener createInternalLoginHandler(final OnLoginResponseHandler handler) {
            return new AuthListener() {
                @Override
                public void onError(Error error) {
                    Logger.info(TAG, "InternalOnLoginResponseHandler: error: ", error);

                    handler.onError(error);
                }

                @Override
                public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies) {
                    Logger.debug(TAG, "InternalOnLoginResponseHandler: onComplete");

                    // Upon login complete, fetch the current user.
                    Ralnevan.__private.fetchCurrentUser(handler);
                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "InternalOnLoginResponseHandler: onCancel");
                    handler.onCancel();
                }
            };
        }

        /**
         * Any status other than SimpleAPIStatus.error counts as success and hands the returned
         * user to onComplete.
         */
        static void fetchCurrentUser(final OnLoginResponseHandler handler) {
            People.getCurrentUser(new People.IGetCurrentUserCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, User user) {
                    if (status == SimpleAPIStatus.error) {
                        handler.onError(error);
                    } else {
                        handler.onComplete(user);
                    }
                }
            });
        }
    }
}
