package com.lorvatix.appmanagement.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens.
 */
public class ParentActivity extends FragmentActivity {
}
