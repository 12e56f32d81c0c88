package com.ralnevan.global.android.logging;

import android.util.Log;

/**
 * The SDK's logging front: each level writes to android.util.Log under the caller's tag, with the
 * Throwable when one is given. A null message is logged as "null".
 */
public final class Logger
{
  private static final String TAG = "Ralnevan";

  private Logger()
  {
  }

  public static boolean isDebugEnabled()
  {
    return Log.isLoggable(TAG, Log.DEBUG);
  }

  public static void verbose(String tag, String msg)
  {
    Log.v(tag, String.valueOf(msg));
  }

  public static void debug(String tag, String msg)
  {
    Log.d(tag, String.valueOf(msg));
  }

  public static void info(String tag, String msg)
  {
    Log.i(tag, String.valueOf(msg));
  }

  public static void info(String tag, String msg, Throwable tr)
  {
    Log.i(tag, String.valueOf(msg), tr);
  }

  public static void warn(String tag, String msg)
  {
    Log.w(tag, String.valueOf(msg));
  }

  public static void warn(String tag, String msg, Throwable tr)
  {
    Log.w(tag, String.valueOf(msg), tr);
  }

  public static void error(String tag, String msg)
  {
    Log.e(tag, String.valueOf(msg));
  }

  public static void error(String tag, String msg, Throwable tr)
  {
    Log.e(tag, String.valueOf(msg), tr);
  }

  /**
   * Logs, at debug level, the class, method and line that called it.
   */
  public static void trace()
  {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    if (stack.length > 1)
    {
      StackTraceElement caller = stack[1];
      Log.d(TAG, "trace: " + caller.getClassName() + "." + caller.getMethodName() + "("
          + caller.getFileName() + ":" + caller.getLineNumber() + ")");
    }
  }
}
