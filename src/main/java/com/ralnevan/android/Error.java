package com.ralnevan.android;

/**
 * Error of the older public API: a numeric code and a description.
 */
@Deprecated
public class Error {
    private final int code;

    private final String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
