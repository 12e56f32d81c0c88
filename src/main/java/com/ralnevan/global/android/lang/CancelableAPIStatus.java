package com.ralnevan.global.android.lang;

/**
 * Result of an API call that the user can also cancel. The ordinal is sent to JavaScript, so the
 * order of the constants is part of that contract.
 */
public enum CancelableAPIStatus
{
  success,
  error,
  cancel
}
