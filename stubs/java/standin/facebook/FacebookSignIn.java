// Stand-in for the Facebook sign-in SDK (a Facebook session, its dialogs and the friends request),
// which cannot be had from Maven Central. Only what FacebookSession calls. It knows no accounts:
// nobody can sign in, so a sign-in ends cancelled, there is never a session or an access token,
// and the dialogs and the friends request, which need a session, fail. It calls out to nothing.
package standin.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;

public final class FacebookSignIn {

    private static final String TAG = "FacebookSignIn";

    private static String appId;

    private FacebookSignIn() {
    }

    public interface SignInListener {
        void onSignedIn(String accessToken);

        void onCancel();

        void onError(Exception e);
    }

    public interface DialogListener {
        void onComplete();

        void onCancel();

        void onError(Exception e);
    }

    public interface FriendsListener {
        void onFriends(JSONArray friends, int total);

        void onError(Exception e);
    }

    public static void initialize(Context context, String applicationId, String[] permissions) {
        appId = applicationId;
        Log.d(TAG, "initialized for app " + applicationId);
    }

    /**
     * There is never a session.
     */
    public static boolean isSessionValid() {
        return false;
    }

    /**
     * The access token of the session; there is never one.
     */
    public static String getAccessToken() {
        return null;
    }

    /**
     * There are no accounts to sign in with, so the sign-in is cancelled.
     */
    public static void signIn(Context context, SignInListener listener) {
        Log.d(TAG, "sign-in for app " + appId + ": no accounts, cancelled");
        listener.onCancel();
    }

    /**
     * A dialog needs a session, which there never is.
     */
    public static void showDialog(Context context, String action, Bundle params, DialogListener listener) {
        listener.onError(new IllegalStateException("Not signed in to Facebook"));
    }

    /**
     * The friends request needs a session, which there never is.
     */
    public static void requestFriends(int limit, int offset, FriendsListener listener) {
        listener.onError(new IllegalStateException("Not signed in to Facebook"));
    }
}
