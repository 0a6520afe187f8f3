/*
 * Callback that receives a location as one comma-separated string.
 */
package com.evsatro.util.location;

public interface LocationListener {
    void onLocation(String locate);
}
