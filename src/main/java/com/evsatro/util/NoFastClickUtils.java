package com.evsatro.util;

import android.os.SystemClock;

public class NoFastClickUtils {
    private static final long MIN_CLICK_DELAY = 500;
    private static int lastViewId;
    private static long lastClickTime;

    /**
     * True when the same view was clicked less than 500 ms after its last accepted click.
     */
    public static boolean isFastClick(int viewId) {
        long now = SystemClock.elapsedRealtime();
        if (viewId == lastViewId && now - lastClickTime < MIN_CLICK_DELAY) {
            return true;
        }
        lastViewId = viewId;
        lastClickTime = now;
        return false;
    }
}
