/*
 * Keeps the current courier's session in one process-wide enum instance: token, courier, push
 * alias, push config and the swipe setting, plus the last known position. The courier and the
 * swipe setting are read lazily through SharedPreferenceUtil on first access and then cached. The
 * setters shown change memory only, never the preferences. After logout, the next getUser reloads
 * from the "user" preference if it is still stored.
 */
package com.evsatro.global;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evsatro.model.User;
import com.evsatro.util.SharedPreferenceUtil;

/**
 * The logged-in courier's state in memory.
 */
public enum GlobalVariables {
    INSTANCE;

    private String token;
    private User user;
    private String alias;
    /**
     * Both coordinates stay 0.0 until a setter runs, and logout leaves them as they are.
     */
    private double longitude;
    private double latitude;
    // null until first read from preference "swipeButton"
    private Boolean grabSwipeButton;
    private String pushConfig;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Falls back to the courier JSON that login stores under "user"; null when there is none.
     */
    public User getUser() {
        // The null check caches the parsed object, so the preference is parsed once until
        // setUser(null) or logout clears it.
        if (user == null) {
            String json = SharedPreferenceUtil.getString("user");
            if (!TextUtils.isEmpty(json)) {
                user = JSON.parseObject(json, User.class);
            }
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUserTel() {
        User u = getUser();
        // Only a missing courier gives ""; a courier without a tel still gives null.
        return u == null ? "" : u.getTel();
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isGrabSwipeButton() {
        if (grabSwipeButton == null) {
            grabSwipeButton = SharedPreferenceUtil.getBoolean("swipeButton", false);
        }
        // Auto-unboxing of the cached Boolean, which is never null after the first read.
        return grabSwipeButton;
    }

    public void setGrabSwipeButton(boolean grabSwipeButton) {
        this.grabSwipeButton = grabSwipeButton;
    }

    public String getPushConfig() {
        return pushConfig;
    }

    public void setPushConfig(String pushConfig) {
        this.pushConfig = pushConfig;
    }

    /**
     * Forgets the courier. The last position is kept, as it belongs to the device.
     */
    public void logout() {
        token = null;
        user = null;
        alias = null;
        grabSwipeButton = null;
        pushConfig = null;
    }
}
