package com.lorvatix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeartBeatService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
