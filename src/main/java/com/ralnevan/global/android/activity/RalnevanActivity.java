package com.ralnevan.global.android.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's own screens. It is a support FragmentActivity because the SDK shows support
 * DialogFragments (e.g. the web view's progress dialog) in its screens.
 */
public class RalnevanActivity extends FragmentActivity
{
}
