/*
 * Holds the courier's profile and per-courier settings, filled by fastjson from courier JSON, as
 * GlobalVariables.getUser does with the stored "user" preference. The snake_case getter and setter
 * names make the property names match the JSON keys. A key absent from the JSON leaves its field
 * at the Java default: a missing "state" reads as null, and a missing "deposit_status" reads as 0,
 * which counts as unpaid.
 */
package com.evsatro.model;

/**
 * The courier, as the server's courier JSON gives it.
 */
public class User {
    private String courier_id;
    private String tel;
    private String login_name;
    private String name;
    private String team_id;
    private String team_name;
    // "0" on duty, "1" resting
    private String state;
    private String deposit_name;
    // 1 paid, 0 unpaid
    private int deposit_status;
    // seconds an order must be looked at before it can be grabbed
    private int delayed_grab_order;
    private String group_order;
    // "0" status newest first, "1" newest, "2" earliest, "3" nearest
    private String courier_order;
    private int hand_refresh_group_order;
    private int is_show_order_note;
    private int open_chat_func;
    // nonzero: a photo must be uploaded before delivery
    private int picture_proof;

    public String getCourier_id() {
        return courier_id;
    }

    public void setCourier_id(String courier_id) {
        this.courier_id = courier_id;
    }

    /**
     * GlobalVariables.getUserTel returns this value, which may be null even when a courier exists.
     */
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public String getTeam_name() {
        return team_name;
    }

    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }

    public String getState() {
        return state;
    }

    /**
     * Takes the code as text: "0" and "1" are strings here, while deposit_status below is an int.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getDeposit_name() {
        return deposit_name;
    }

    public void setDeposit_name(String deposit_name) {
        this.deposit_name = deposit_name;
    }

    public int getDeposit_status() {
        return deposit_status;
    }

    public void setDeposit_status(int deposit_status) {
        this.deposit_status = deposit_status;
    }

    public int getDelayed_grab_order() {
        return delayed_grab_order;
    }

    /**
     * The default 0, used when the key is missing, is a wait of zero seconds.
     */
    public void setDelayed_grab_order(int delayed_grab_order) {
        this.delayed_grab_order = delayed_grab_order;
    }

    public String getGroup_order() {
        return group_order;
    }

    public void setGroup_order(String group_order) {
        this.group_order = group_order;
    }

    public String getCourier_order() {
        return courier_order;
    }

    /**
     * Stored as received; a code outside "0" to "3" is not rejected here.
     */
    public void setCourier_order(String courier_order) {
        this.courier_order = courier_order;
    }

    public int getHand_refresh_group_order() {
        return hand_refresh_group_order;
    }

    /**
     * These three int settings default to 0 when the JSON lacks them.
     */
    public void setHand_refresh_group_order(int hand_refresh_group_order) {
        this.hand_refresh_group_order = hand_refresh_group_order;
    }

    public int getIs_show_order_note() {
        return is_show_order_note;
    }

    public void setIs_show_order_note(int is_show_order_note) {
        this.is_show_order_note = is_show_order_note;
    }

    public int getOpen_chat_func() {
        return open_chat_func;
    }

    public void setOpen_chat_func(int open_chat_func) {
        this.open_chat_func = open_chat_func;
    }

    public int getPicture_proof() {
        return picture_proof;
    }

    /**
     * Any nonzero value counts, not just 1; 0 is also the default for a missing key.
     */
    public void setPicture_proof(int picture_proof) {
        this.picture_proof = picture_proof;
    }

}
