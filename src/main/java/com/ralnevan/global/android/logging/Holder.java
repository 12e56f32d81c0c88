package com.ralnevan.global.android.logging;

/**
 * A mutable box, e.g. for a value set inside a callback and read after it.
 */
public class Holder<T>
{
  public T value;

  public Holder()
  {
  }
}
