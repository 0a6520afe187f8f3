// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push): the calls the app makes.
package com.alibaba.sdk.android.push;

/**
 * Binds tags and aliases to this device; each answer comes to its callback on the main thread.
 */
public interface CloudPushService {
    int DEVICE_TARGET = 1;

    void bindTag(int target, String[] tags, String alias, CommonCallback callback);

    void unbindTag(int target, String[] tags, String alias, CommonCallback callback);

    /**
     * Answers the bound tags, comma-separated.
     */
    void listTags(int target, CommonCallback callback);

    void addAlias(String alias, CommonCallback callback);

    /**
     * A null alias removes all of them.
     */
    void removeAlias(String alias, CommonCallback callback);
}
