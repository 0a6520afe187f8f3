package com.brivono;

import android.content.Context;

/**
 * Switches Wi-Fi on to help a failing location fix, and off again once fixes succeed.
 */
public interface IWifiAutoCloseDelegate {

    boolean isUseful(Context context);

    void initOnServiceStarted(Context context);

    void onLocateSuccess(Context context, boolean isScreenOn, boolean isMobileAva);

    void onLocateFail(Context context, int errorCode, boolean isScreenOn, boolean isWifiCon);
}
