package com.ralnevan.global.android.logging;

/**
 * A mutable reference, e.g. to let a callback refer to an object before its constructor returns.
 */
public class Ref<T>
{
  public T value;

  public Ref()
  {
  }
}
