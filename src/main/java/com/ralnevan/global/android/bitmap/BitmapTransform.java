package com.ralnevan.global.android.bitmap;

import android.graphics.Bitmap;

/**
 * A change applied to a downloaded bitmap before it is shown, e.g. ImageScaler.
 */
public interface BitmapTransform
{
  /**
   * Returns the transformed bitmap; the argument is left to the caller.
   */
  Bitmap resize(Bitmap bitmap);
}
