package com.ralnevan.global.android.lang;

/**
 * Result of a screen the user can dismiss. The ordinal travels as text from the login web page
 * (see LoginResultReceiver) and to JavaScript, so the order of the constants is part of that
 * contract: 0 success, 1 dismiss, 2 error.
 */
public enum DismissableAPIStatus
{
  success,
  dismiss,
  error
}
