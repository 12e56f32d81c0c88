package com.ralnevan.android.sphybrid;

/**
 * An error of the game framework: a code and a description. Built from a platform error or from
 * a game server / transport failure.
 */
public class WGFError {

    private final int code;

    private final String description;

    public WGFError(com.ralnevan.global.android.lang.Error error) {
        this(error.getCode(), error.getDescription());
    }

    public WGFError(int code, String description) {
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
