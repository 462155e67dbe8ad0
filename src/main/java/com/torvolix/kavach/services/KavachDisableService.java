/*
 * Turns filtering back on when the stored "Kavach disabled" flag is set. Each start command checks
 * the flag, and only when it is true does it clear the flag, start ProxyService and reapply the
 * Wi-Fi proxy settings. If the flag is absent or false, a start only logs.
 */
package com.torvolix.kavach.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.torvolix.kavach.proxy.WifiProxySetter;
import com.torvolix.kavach.utils.Constants;
import com.torvolix.kavach.utils.Preferences;

public class KavachDisableService extends Service {

    private static final String TAG = KavachDisableService.class
            .getSimpleName();

    private Preferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "KavachDisableService Created");
        prefs = Preferences.getInstance(getApplicationContext());
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "disabling Kavach from onStartCommand");

        if (getProxyFlag())
            disableKavach();

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so the flag check is not retried.
        return START_NOT_STICKY;
    }

    private void disableKavach() {
        // The flag is cleared first, so a repeated start finds it false and skips the rest.
        setProxyFlag(false);
        startAllServices();
        // Runs after ProxyService has been asked to start, so the proxy setting points at a
        // listener that is already starting up.
        new WifiProxySetter(getApplicationContext()).setWifiProxySettings();
        Toast.makeText(getApplicationContext(), "Kavach Enabled", Toast.LENGTH_SHORT)
                .show();
        staticUtilsMethods.log("Kavach child app enabled\n", TAG);
    }

    private void startAllServices() {
        /* starting ProxyService */
        startService(new Intent(this, ProxyService.class));

    }

    private void setProxyFlag(boolean flag) {
        prefs.setPreferencesBody(Constants.IS_KAVACH_DISABLED, flag);
    }

    private boolean getProxyFlag() {
        // The default of false means a device that never stored the key is treated as enabled.
        return prefs.getPreferencesBody(Constants.IS_KAVACH_DISABLED, false);
    }
}
