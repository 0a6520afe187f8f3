// Stand-in for the AMap location SDK (com.amap.api.location): the client's options. Only onceLocation
// and interval change what the stand-in does; the other setters are accepted and have no effect.
package com.amap.api.location;

public class AMapLocationClientOption {
    boolean onceLocation;
    long interval = 2000;

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    /**
     * True: one result per startLocation; false: one every interval until stopLocation.
     */
    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setOnceLocationLatest(boolean onceLocationLatest) {
    }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setMockEnable(boolean mockEnable) {
    }

    public void setHttpTimeOut(long httpTimeOut) {
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
    }

    public void setSensorEnable(boolean sensorEnable) {
    }

    public void setGpsFirst(boolean gpsFirst) {
    }
}
