/*
 * Holds one shared AMap client, set up in the enum constructor for single high-accuracy fixes.
 * location() reports each result as a "longitude,latitude" string.
 */
package com.evsatro.util.location;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.evsatro.application.RunFastApplication;

public enum LocationUtil {
    INSTANCE;

    public AMapLocationClient mLocationClient;
    public AMapLocationClientOption mLocationOption;

    /**
     * Runs on first access to INSTANCE and needs the application instance. setOnceLocationLatest
     * asks for the freshest single fix, with an 8000 ms (8 s) network timeout.
     */
    LocationUtil() {
        mLocationClient = new AMapLocationClient(RunFastApplication.getAppInstance());
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(false);
        mLocationOption.setMockEnable(false);
        mLocationOption.setHttpTimeOut(8000);
        mLocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Registers the callback and starts one fix. A null result or a non-zero error code gives
     * "0.0,0.0". A fix at longitude 116.39 and latitude 39.9 gives "116.39,39.9", with longitude
     * always first.
     */
    public void location(final LocationListener listener) {
        mLocationClient.setLocationListener(location -> {
            if (location == null || location.getErrorCode() != 0) {
                listener.onLocation("0.0,0.0");
            } else {
                listener.onLocation(location.getLongitude() + ","
                        + location.getLatitude());
            }
        });
        mLocationClient.startLocation();
    }
}
