package com.ralnevan.global.android.logging;

/**
 * An untyped pair of values. Pair is its typed form.
 */
public class ObjectPair
{
  public final Object first;
  public final Object second;

  public ObjectPair(Object first, Object second)
  {
    this.first = first;
    this.second = second;
  }
}
