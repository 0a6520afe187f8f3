/*
 * Describes one locating failure as a LitePal model: each private field becomes a column of its
 * table. Saving and querying come from LitePalSupport, not from this class, which only holds
 * values through plain getters and setters.
 */
package com.evsatro.model;

import org.litepal.crud.LitePalSupport;

/**
 * A locating failure, saved as one row of the local database.
 */
public class LogEvent extends LitePalSupport {
    private String phoneVersion;
    /**
     * The only numeric column; every other value, time and date included, is stored as text.
     */
    private int phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    private String topics;
    private String event;
    /**
     * Time and date are separate strings, so ordering by them follows text order. It matches clock
     * order only if callers write fixed-width values.
     */
    private String time;
    private String date;

    public String getPhoneVersion() {
        return phoneVersion;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public int getPhoneBattery() {
        return phoneBattery;
    }

    public void setPhoneBattery(int phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public String getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
