package com.ralnevan.global.android.logging;

/**
 * An immutable typed pair; the elements are the inherited ObjectPair fields.
 */
public class Pair<F, S> extends ObjectPair
{
  public Pair(F first, S second)
  {
    super(first, second);
  }

  /**
   * A pair whose second element is null.
   */
  public static <F, S> Pair<F, S> withFirst(F first)
  {
    return new Pair<F, S>(first, null);
  }
}
