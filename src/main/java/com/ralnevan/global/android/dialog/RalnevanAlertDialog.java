package com.ralnevan.global.android.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The SDK's alert dialog: a platform AlertDialog with a public constructor, so dialog factories
 * can build and style it.
 */
public class RalnevanAlertDialog extends AlertDialog
{
  public RalnevanAlertDialog(Context context)
  {
    super(context);
  }
}
