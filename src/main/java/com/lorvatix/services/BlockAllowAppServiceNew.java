package com.lorvatix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BlockAllowAppServiceNew extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
