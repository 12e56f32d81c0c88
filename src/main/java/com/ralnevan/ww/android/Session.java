package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * The signed-in state shared by the SDK: the credentials, the current user and the cookie store.
 * It is updated from network threads, so every access is synchronized.
 */
public final class Session {
    private Credentials credentials;
    private User user;
    private CookieStore cookieStore;

    public Session() {
    }

    /**
     * Replaces the whole state; user may be null when nobody is signed in.
     */
    public synchronized void update(Credentials credentials, User user, CookieStore cookieStore) {
        this.credentials = credentials;
        this.user = user;
        this.cookieStore = cookieStore;
    }

    /**
     * @return true when the credentials hold a token from a login
     */
    public synchronized boolean isValid() {
        return credentials != null && credentials.hasOAuthToken();
    }

    public synchronized User getUser() {
        return user;
    }

    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Replaces the current user with a newer copy of the same user.
     *
     * @throws LoggedInWithADifferentUser when nobody is signed in or the ids differ
     */
    public synchronized void saveUser(User newUser) throws LoggedInWithADifferentUser {
        if (user == null || newUser == null || user.getId() == null || !user.getId().equals(newUser.getId())) {
            throw new LoggedInWithADifferentUser();
        }
        this.user = newUser;
    }

    public static class LoggedInWithADifferentUser extends Exception {
        private static final long serialVersionUID = 1L;

        public LoggedInWithADifferentUser() {
            super("The session belongs to a different user");
        }
    }
}
