/*
 * Finds the configured Wi-Fi network whose id matches the current connection, gives it a direct
 * HTTP proxy at Constants.PROXY_HOST:PROXY_PORT, and saves the change with updateNetwork. If no
 * configured network matches the current id, nothing is changed.
 */
package com.torvolix.kavach.proxy;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.torvolix.kavach.utils.Constants;

/**
 * Points the HTTP proxy of the Wi-Fi network in use at ProxyService.
 */
public class WifiProxySetter {

    private Context context;

    public WifiProxySetter(Context context) {
        this.context = context;
    }

    public void setWifiProxySettings() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                // The proxy is set on the matching network only, so other saved networks keep
                // their own settings.
                config.setHttpProxy(ProxyInfo.buildDirectProxy(Constants.PROXY_HOST, Constants.PROXY_PORT));
                wifiManager.updateNetwork(config);
            }
        }
    }
}
