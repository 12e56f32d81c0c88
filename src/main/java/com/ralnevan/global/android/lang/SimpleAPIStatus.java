package com.ralnevan.global.android.lang;

/**
 * Result of an API call that can only succeed or fail. The ordinal is sent to JavaScript, so the
 * order of the constants is part of that contract.
 */
public enum SimpleAPIStatus
{
  success,
  error
}
