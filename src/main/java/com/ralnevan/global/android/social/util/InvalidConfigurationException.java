package com.ralnevan.global.android.social.util;

/**
 * Thrown when the SDK configuration misses something it needs, such as the consumer key or
 * secret.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
