// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves here:
// a fix, or a failure with a non-zero error code.
package com.amap.api.location;

import android.location.Location;

/**
 * A location result: error code 0 with the device's fix, or another code and no fix.
 */
public class AMapLocation extends Location {
    private final int errorCode;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
    }

    AMapLocation(int errorCode) {
        super("none");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AMapLocation[errorCode=" + errorCode + ", " + super.toString() + "]";
    }
}
