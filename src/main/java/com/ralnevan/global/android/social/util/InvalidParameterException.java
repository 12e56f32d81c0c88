package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.Ralnevan;

/**
 * Thrown by initialize and configure when a parameter is missing or invalid. The message is a
 * string resource, resolved when it is read.
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    /** String resource id of the message; 0 when there is none. */
    private final int stringResId;

    public InvalidParameterException() {
        super();
        this.stringResId = 0;
    }

    public InvalidParameterException(int stringResId) {
        super();
        this.stringResId = stringResId;
    }

    @Override
    public String getMessage() {
        if (this.stringResId == 0) {
            return super.getMessage();
        }
        return Ralnevan.__private.getString(this.stringResId);
    }
}
