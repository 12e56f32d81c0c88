package com.ralnevan.ww.android.network.lang;

/**
 * Thrown when the credentials handed to a network request lack what the requested API version
 * needs to sign its calls (the consumer key and secret, or the OAuth2 token).
 */
public class InvalidCredentialsConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}
