/*
 * Answers whether mobile data is available and whether Wi-Fi is connected, through one shared
 * instance. Both checks ask the system ConnectivityManager for the NetworkInfo of one network
 * type, and they answer false when the manager or that info is null.
 */
package com.brivono;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    private static final NetUtil INSTANCE = new NetUtil();

    public static NetUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when mobile data could carry traffic.
     */
    public boolean isMobileAva(Context context) {
        NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_MOBILE);
        // Mobile data passes this check when it is available, even if no connection is up yet; the
        // Wi-Fi check below needs a real connection.
        return info != null && info.isAvailable();
    }

    public boolean isWifiCon(Context context) {
        NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private NetworkInfo networkInfo(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkInfo(type);
    }
}
