// Stand-in for the AMap location SDK (com.amap.api.location): the result listener.
package com.amap.api.location;

public interface AMapLocationListener {
    /**
     * Called on the main thread with each result.
     */
    void onLocationChanged(AMapLocation location);
}
