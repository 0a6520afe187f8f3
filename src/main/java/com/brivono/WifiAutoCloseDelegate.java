package com.brivono;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WifiAutoCloseDelegate implements IWifiAutoCloseDelegate {
    // true while Wi-Fi is on because this delegate switched it on
    private boolean mWifiOpenedByUs;

    /**
     * From Android 10 on, apps can no longer switch Wi-Fi.
     */
    @Override
    public boolean isUseful(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public void initOnServiceStarted(Context context) {
        mWifiOpenedByUs = false;
    }

    @Override
    public void onLocateSuccess(Context context, boolean isScreenOn, boolean isMobileAva) {
        if (mWifiOpenedByUs) {
            wifiManager(context).setWifiEnabled(false);
            mWifiOpenedByUs = false;
        }
    }

    /**
     * Wi-Fi scans help network positioning, so a fix that fails while Wi-Fi is off switches it on.
     */
    @Override
    public void onLocateFail(Context context, int errorCode, boolean isScreenOn, boolean isWifiCon) {
        WifiManager wifiManager = wifiManager(context);
        if (!isWifiCon && !wifiManager.isWifiEnabled()) {
            mWifiOpenedByUs = wifiManager.setWifiEnabled(true);
        }
    }

    private WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
