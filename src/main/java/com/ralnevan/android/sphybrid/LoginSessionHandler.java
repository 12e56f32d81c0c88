/*
 * Obtains a game session for a logged-in user through a two-step token exchange and keeps the
 * resulting cookies. createSession fetches a request token and hands it to Auth.authorizeToken.
 * sendVerifier then posts the returned verifier with the token, app version code and device id,
 * and the caller's OnCreateSessionComplete receives the session id or a WGFError. Both requests
 * use one AsyncHttpClient backed by a PersistentCookieStore, and the shared state field lets
 * checkNetworkTimeoutTask show an exit dialog if a step is still running 30 seconds after it
 * began. syncCookiesWithWebview copies the stored cookies into the WebView's cookie manager.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.d2.common.PersistentCookieStore;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler
{
    /**
     * Tracks which request step is in flight; checkNetworkTimeoutTask acts only in AUTHORIZING or
     * SENDING_VERIFIER, and cancelRequests resets it to NONE.
     */
    public enum ConnectionState
    {
        NONE, AUTHORIZING, SENDING_VERIFIER
    };

    private static String TAG = "LoginSessionHandler";
    /**
     * Delay before checkNetworkTimeoutTask runs after each request starts: 30000 ms is 30 seconds.
     */
    private static int NETWORK_TIMEOUT_MSEC = 30000;

    /**
     * Receives the outcome of createSession: the session id sent by the server on success, or a
     * WGFError built from whichever step failed.
     */
    public static interface OnCreateSessionComplete
    {
        public void onSuccess(String sessionID);

        public void onError(WGFError err);
    }

    private final WebGameFrameworkActivity activity;
    private final PersistentCookieStore cookieStore;
    private final AsyncHttpClient client;
    /**
     * Session lifetime checked by isSessionExpired: 23 * 60 * 60 * 1000 = 82,800,000 ms, which is
     * 23 hours.
     */
    private final int SESSION_UPDATE_TIME = 23 * 60 * 60 * 1000;
    private Date lastCreateDate;
    private ConnectionState state;

    /**
     * Gives the HTTP client the WebView's user-agent string and a PersistentCookieStore whose
     * cookies syncCookiesWithWebview later copies into the WebView; the activity's game view
     * controller must already exist when this runs.
     */
    public LoginSessionHandler(WebGameFrameworkActivity activity)
    {
        this.activity = activity;
        client = new AsyncHttpClient();
        client.setUserAgent(activity.getGameViewController().getWebView()
                .getSettings().getUserAgentString());
        cookieStore = new PersistentCookieStore(activity);
        client.setCookieStore(cookieStore);
        state = ConnectionState.NONE;
    }

    public Date getLastCreateDate()
    {
        return lastCreateDate;
    }

    /**
     * Cancels in-flight requests for this activity and sets state to NONE, so a still-pending
     * checkNetworkTimeoutTask finds nothing to report and shows no dialog.
     */
    public void cancelRequests()
    {
        client.cancelRequests(activity, true);
        state = ConnectionState.NONE;
    }

    public PersistentCookieStore getCookieStore()
    {
        return cookieStore;
    }

    /**
     * True once more than SESSION_UPDATE_TIME has passed since the last successful sendVerifier.
     * lastCreateDate is only set there, so a session must have been created before this is called.
     * For example, a session created 23 h 1 min ago gives 82,860,000 > 82,800,000, which is true.
     */
    public boolean isSessionExpired()
    {
        boolean result = false;
        if ((new Date()).getTime() - lastCreateDate.getTime() > SESSION_UPDATE_TIME)
        {
            result = true;
        }
        return result;
    }

    public void createSession(final OnCreateSessionComplete onComplete)
    {
        Log.v(TAG, "begin authorizeToken");

        final Handler handler = new Handler();
        // Scheduled before the request starts; each response handler removes it, so the exit
        // dialog appears only if no response arrives within 30 seconds.
        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);
        state = ConnectionState.AUTHORIZING;
        client.get(AppConfig.getRequestTokenURL(), new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(String response)
            {
                Log.d(TAG, "request token success");
                handler.removeCallbacks(checkNetworkTimeoutTask);
                try
                {
                    JSONObject json = new JSONObject(response);
                    // optString yields an empty string when the key is absent, so a response
                    // without oauth_token still goes on to authorizeToken.
                    final String token = json.optString("oauth_token");
                    Auth.authorizeToken(token,
                            new IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler()
                            {

                                @Override
                                public void onError(com.ralnevan.global.android.lang.Error error)
                                {
                                    Log.e(TAG, "authorizeToken Error:" + error.toString());
                                    onComplete.onError(new WGFError(error));
                                }

                                @Override
                                public void onComplete(String verifier)
                                {
                                    Log.i(TAG, "authorizeToken Success");
                                    // Second step: the verifier and the same request token go to
                                    // sendVerifier, which reports to the original onComplete.
                                    sendVerifier(verifier, token, onComplete);
                                }
                            });
                } catch (JSONException e)
                {
                    // A response body that is not JSON ends the attempt with a 500-coded WGFError.
                    e.printStackTrace();
                    onComplete.onError(new WGFError(HttpStatus.SC_INTERNAL_SERVER_ERROR, "unknown error occured"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                handler.removeCallbacks(checkNetworkTimeoutTask);
                // The Throwable maps to one of three messages, and each is sent with status 500
                // regardless of the actual HTTP status.
                String errMsg = "unknown error occured";
                // ConnectException is an IOException, so it is checked first
                if (error instanceof ConnectException)
                {
                    errMsg = "game server is unavailable temporary";
                } else if (error instanceof IOException)
                {
                    errMsg = "network connection is unavailable";
                }
                onComplete.onError(new WGFError(HttpStatus.SC_INTERNAL_SERVER_ERROR, errMsg));
            }
        });
    }

    /**
     * Shared by both steps, so whichever step is current when it runs is cancelled; the dialog
     * cannot be dismissed except through Exit, which finishes the activity.
     */
    final private Runnable checkNetworkTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == ConnectionState.AUTHORIZING || state == ConnectionState.SENDING_VERIFIER)
            {
                client.cancelRequests(activity, true);
                new AlertDialog.Builder(activity)
                        .setMessage("Unable to connect to service. Please check your network connection settings.")
                        .setCancelable(false)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                activity.finish();
                            }
                        }).show();
            }
        }
    };

    /**
     * Posts verifier, oauth_token, apk_version and device_id to the create-session URL and moves
     * state to SENDING_VERIFIER under a fresh 30-second timeout.
     */
    private void sendVerifier(String verifier, String token, final OnCreateSessionComplete onComplete)
    {
        Log.v(TAG, "begin createSession");
        final Handler handler = new Handler();
        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);
        state = ConnectionState.SENDING_VERIFIER;
        // Stays empty if the package lookup fails, and the request is still sent with that empty
        // value.
        String apk_version = "";
        try
        {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            apk_version = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("verifier", verifier);
        params.put("oauth_token", token);
        params.put("apk_version", apk_version);
        params.put("device_id", getDeviceID(activity));
        Log.v(TAG, "Postbody");
        client.post(AppConfig.getCreateSessionURL(), params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String response)
            {
                handler.removeCallbacks(checkNetworkTimeoutTask);
                try
                {
                    JSONObject json = new JSONObject(response);
                    // optBoolean returns false when success is missing, and that is reported as an
                    // error even if session_id is present.
                    boolean success = json.optBoolean("success");
                    String session_id = json.optString("session_id");
                    if (success)
                    {
                        // Only a successful response starts the expiry window that
                        // isSessionExpired measures.
                        lastCreateDate = new Date();
                        onComplete.onSuccess(session_id);
                    } else
                    {
                        onComplete.onError(new WGFError(HttpStatus.SC_INTERNAL_SERVER_ERROR, "unknown error occured"));
                    }
                    Log.i(TAG, String.valueOf(success));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    onComplete.onError(new WGFError(HttpStatus.SC_INTERNAL_SERVER_ERROR, "unknown error occured"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                handler.removeCallbacks(checkNetworkTimeoutTask);
                String errMsg = "unknown error occured";
                // ConnectException is an IOException, so it is checked first
                if (error instanceof ConnectException)
                {
                    errMsg = "game server is unavailable temporary";
                } else if (error instanceof IOException)
                {
                    errMsg = "network connection is unavailable";
                }
                onComplete.onError(new WGFError(HttpStatus.SC_INTERNAL_SERVER_ERROR, errMsg));
            }
        });
    }

    /**
     * Tries the telephony device id first, then the Wi-Fi MAC address, and falls back to an empty
     * string, so the result is never null.
     */
    public static String getDeviceID(Activity activity)
    {
        String deviceId = null;

        TelephonyManager tMgr = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tMgr.getDeviceId();

        if (deviceId == null)
        {
            WifiManager wMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            deviceId = wMgr.getConnectionInfo().getMacAddress();

            if (deviceId == null)
            {
                Log.e(TAG, "device has no Telephony or Wifi id");
                deviceId = "";
            }
        }
        return deviceId;
    }

    /**
     * Replaces all WebView cookies with the ones in the HTTP client's store, so the web view sends
     * the same cookies the login requests received.
     */
    public void syncCookiesWithWebview()
    {
        Log.v(TAG, "syncCookiesWithWebview");
        // Clearing first means cookies set only inside the WebView are dropped.
        CookieManager.getInstance().removeAllCookie();
        List<Cookie> cookies = getCookieStore().getCookies();
        if (!cookies.isEmpty())
        {
            for (int i = 0; i < cookies.size(); i++)
            {
                Cookie cookie = cookies.get(i);
                // Builds a cookie string with a leading dot on the domain; for example, name sid,
                // value abc and domain example.com give "sid=abc; domain=.example.com".
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=."
                        + cookie.getDomain();
                Log.v(TAG, "cookie: " + cookie.getName());
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
                Log.v(TAG, "cookie domain: " + cookie.getDomain());
            }
            // Runs only when at least one cookie was copied, pushing the changes through
            // CookieSyncManager.
            CookieSyncManager.getInstance().sync();
        }
    }
}
