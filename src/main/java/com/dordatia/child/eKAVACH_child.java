package com.dordatia.child;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvatix.appmanagement.ui.AppManagementActivity;

/**
 * The launcher: opens the app's screen with the child's details it was started with.
 */
public class eKAVACH_child extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, AppManagementActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
