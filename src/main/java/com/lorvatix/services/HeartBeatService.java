/*
 * Registers restoreReceiver for the "com.android.techtrainner" action in onCreate and removes it
 * in onDestroy. A broadcast whose "yourvalue" extra equals "torestore" starts
 * SendAppDetailsToServerService and GetBlockAppDetailsService, and any other value is ignored.
 */
package com.lorvatix.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the monitor services alive: while it runs, the "torestore" broadcast that each sends from
 * onDestroy starts them again.
 */
public class HeartBeatService extends Service {

	private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Putting the literal first keeps a missing extra from throwing NullPointerException.
			if ("torestore".equals(intent.getStringExtra("yourvalue"))) {
				startService(new Intent(context, SendAppDetailsToServerService.class));
				startService(new Intent(context, GetBlockAppDetailsService.class));
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(restoreReceiver, new IntentFilter("com.android.techtrainner"));
	}

	@Override
	public void onDestroy() {
		// This unregistering pairs with the registration in onCreate; without it the receiver
		// would stay registered after the service is gone.
		unregisterReceiver(restoreReceiver);
		super.onDestroy();
	}
}
