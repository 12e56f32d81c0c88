package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * Hands out API clients set up with the session data it was created with.
 */
public interface NetworkRequest {
    /**
     * @param version 1 for the social API, 2 for the bank API
     * @throws InvalidCredentialsConfigurationException when the credentials lack what that
     *         version needs
     */
    ApiClient createClient(int version) throws InvalidCredentialsConfigurationException;
}
