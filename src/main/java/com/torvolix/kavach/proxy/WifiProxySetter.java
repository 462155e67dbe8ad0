package com.torvolix.kavach.proxy;

import android.content.Context;

public class WifiProxySetter {

    private Context context;

    public WifiProxySetter(Context context) {
        this.context = context;
    }

    public void setWifiProxySettings() {
    }
}
