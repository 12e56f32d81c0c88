package com.ralnevan.global.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public final class ImageScaler implements BitmapTransform
{
  private int width;
  private int height;
  private int rotation;

  public ImageScaler(int size, int rotation)
  {
    if (size <= 0) {
      throw new IllegalArgumentException("Size must be bigger than 0");
    }

    this.height = size;
    this.width = size;
    this.rotation = rotation;
  }

  public ImageScaler(int width)
  {
    if (width == 0) {
      throw new IllegalArgumentException(
          "Width and height should not be 0");
    }
    if (width == -1) {
      throw new IllegalArgumentException(
          "Width and height cannot both be -1");
    }
    this.width = width;
    this.height = -1;
    this.rotation = 0;
  }

  @Override
  public final Bitmap resize(Bitmap bitmap)
  {
    int sourceWidth = bitmap.getWidth();
    int sourceHeight = bitmap.getHeight();
    // A derived side is worked out for each bitmap, so the fields stay as constructed.
    int width = this.width;
    int height = this.height;

    // Compute the scaling factor from the larger side of the source,
    // or from the width when the height is to be derived from it.
    float xScale;
    if (height == -1 || sourceWidth > sourceHeight) {
      xScale = ((float) width) / sourceWidth;
    }
    else {
      xScale = ((float) height) / sourceHeight;
    }

    // do this after we determine the scaling factor
    if (width == -1) {
      width = (int)(sourceWidth * xScale);
    }
    if (height == -1) {
      height = (int)(sourceHeight * xScale);
    }

    // Calculate displacement of the image, so as to centre it
    float xDisplacement = (width - (sourceWidth * xScale)) / 2.0F;
    float yDisplacement = (height - (sourceHeight * xScale)) / 2.0F;

    // Create a matrix with the scaling factor
    Matrix matrix = new Matrix();
    matrix.postScale(xScale, xScale);

    // Create a matrix with the displacement
    matrix.postTranslate(xDisplacement, yDisplacement);

    // Create a new image that's scaled to the desired size
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    // Create a canvas that will allow you to draw onto the new image
    Canvas canvas = new Canvas(b);

    // Fill in the image with white
    canvas.drawARGB(255, 255, 255, 255);

    // Finally, draw the image onto the canvas
    canvas.drawBitmap(bitmap, matrix, null);

    // Create a matrix with our desired rotation
    Matrix rotationMatrix = new Matrix();
    rotationMatrix.postRotate(rotation);

    Bitmap rtnBitmap = Bitmap.createBitmap(b, 0, 0, width, height,
        rotationMatrix, true);
    b.recycle();
    return rtnBitmap;
  }
}
