package com.ralnevan.global.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The SDK's wait dialog: an indeterminate spinner.
 */
public class RalnevanWaitDialog extends ProgressDialog
{
  public RalnevanWaitDialog(Context context)
  {
    super(context);
    setIndeterminate(true);
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
  }
}
