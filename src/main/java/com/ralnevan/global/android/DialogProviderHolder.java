package com.ralnevan.global.android;

import com.ralnevan.global.android.ui.DialogFactory;

/**
 * Keeps the DialogFactory the SDK builds its dialogs with, so a host app can replace it. The SDK
 * sets its default factory during initialization; before that the provider is null.
 */
public final class DialogProviderHolder
{
  private static volatile DialogFactory provider;

  private DialogProviderHolder()
  {
  }

  public static void setProvider(DialogFactory dialogFactory)
  {
    provider = dialogFactory;
  }

  public static DialogFactory getProvider()
  {
    return provider;
  }
}
