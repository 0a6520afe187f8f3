/*
 * Models one delivery order as the server's order JSON gives it, plus one counter kept on the
 * client. Status and flag values are plain ints or string codes, and the setters store whatever
 * they get without checking any range. Identity rests on order_id alone: equals and hashCode both
 * read only that field. Two copies of the same order fetched at different times therefore match in
 * lists and sets, even when their status or countdown differ.
 */
package com.evsatro.model;

import java.io.Serializable;

/**
 * One delivery order. Orders are equal when their order_id is.
 */
public class Order implements Serializable {
    /**
     * Pinned so the serialized form does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The sole key for equals and hashCode; order_sn and every other field play no part in
     * identity.
     */
    private String order_id;
    private String order_sn;
    // 0 open, 1 assigned to the courier, 2 waiting for pickup, 3 delivering, 4 delivered, 5 revoked
    private int status;
    private String shop_name;
    private String get_address;
    private String get_tel;
    // "longitude,latitude" of the shop
    private String get_tag;
    private String customer_name;
    private String customer_address;
    private String customer_tel;
    // "longitude,latitude" of the customer
    private String customer_tag;
    /**
     * Money is kept as text, so no rounding happens here and a value such as "12.50" keeps its
     * trailing zero.
     */
    private String order_price;
    private String note;
    private String create_time;
    // seconds left to act on the order
    private int count_down;
    // 1 out_times counts up, -1 down, else fixed
    private int out_time_type;
    private int out_times;
    // 1 once the courier has arrived at the shop
    private int is_arrive;
    // 2 abnormal
    private int abnormal_status;
    // "1" the final price must be entered before delivery
    private String need_calc_status;
    // 1 the customer pays on delivery by QR code
    private int has_pay_code;
    /**
     * Kept as a string, so leading zeros in the code survive.
     */
    private String pickup_code;
    private int goods_count;
    private int machine_count;
    private String machine_desc;
    private String machine_tel;
    // 0 not in a cabinet, 1 put into a cabinet
    private int cupboard_status;
    // seconds the courier has looked at the order, kept on the client
    private int delayTime;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores any int; nothing here keeps status within 0 to 5.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getGet_address() {
        return get_address;
    }

    public void setGet_address(String get_address) {
        this.get_address = get_address;
    }

    public String getGet_tel() {
        return get_tel;
    }

    public void setGet_tel(String get_tel) {
        this.get_tel = get_tel;
    }

    public String getGet_tag() {
        return get_tag;
    }

    /**
     * Both coordinates arrive in one string; splitting on the comma yields longitude first, then
     * latitude.
     */
    public void setGet_tag(String get_tag) {
        this.get_tag = get_tag;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_address() {
        return customer_address;
    }

    public void setCustomer_address(String customer_address) {
        this.customer_address = customer_address;
    }

    public String getCustomer_tel() {
        return customer_tel;
    }

    public void setCustomer_tel(String customer_tel) {
        this.customer_tel = customer_tel;
    }

    public String getCustomer_tag() {
        return customer_tag;
    }

    public void setCustomer_tag(String customer_tag) {
        this.customer_tag = customer_tag;
    }

    public String getOrder_price() {
        return order_price;
    }

    public void setOrder_price(String order_price) {
        this.order_price = order_price;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getCount_down() {
        return count_down;
    }

    /**
     * Set from the server; this class never decrements it, so any ticking has to happen in
     * callers.
     */
    public void setCount_down(int count_down) {
        this.count_down = count_down;
    }

    public int getOut_time_type() {
        return out_time_type;
    }

    public void setOut_time_type(int out_time_type) {
        this.out_time_type = out_time_type;
    }

    public int getOut_times() {
        return out_times;
    }

    /**
     * Holds the number that out_time_type says how to count, stored exactly as given.
     */
    public void setOut_times(int out_times) {
        this.out_times = out_times;
    }

    public int getIs_arrive() {
        return is_arrive;
    }

    public void setIs_arrive(int is_arrive) {
        this.is_arrive = is_arrive;
    }

    public int getAbnormal_status() {
        return abnormal_status;
    }

    public void setAbnormal_status(int abnormal_status) {
        this.abnormal_status = abnormal_status;
    }

    public String getNeed_calc_status() {
        return need_calc_status;
    }

    /**
     * A string code, so it must be compared with "1" as text, not with the number 1.
     */
    public void setNeed_calc_status(String need_calc_status) {
        this.need_calc_status = need_calc_status;
    }

    public int getHas_pay_code() {
        return has_pay_code;
    }

    public void setHas_pay_code(int has_pay_code) {
        this.has_pay_code = has_pay_code;
    }

    public String getPickup_code() {
        return pickup_code;
    }

    public void setPickup_code(String pickup_code) {
        this.pickup_code = pickup_code;
    }

    public int getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(int goods_count) {
        this.goods_count = goods_count;
    }

    public int getMachine_count() {
        return machine_count;
    }

    public void setMachine_count(int machine_count) {
        this.machine_count = machine_count;
    }

    public String getMachine_desc() {
        return machine_desc;
    }

    public void setMachine_desc(String machine_desc) {
        this.machine_desc = machine_desc;
    }

    public String getMachine_tel() {
        return machine_tel;
    }

    public void setMachine_tel(String machine_tel) {
        this.machine_tel = machine_tel;
    }

    public int getCupboard_status() {
        return cupboard_status;
    }

    public void setCupboard_status(int cupboard_status) {
        this.cupboard_status = cupboard_status;
    }

    public int getDelayTime() {
        return delayTime;
    }

    /**
     * Kept only on this object, but as a non-transient field it still travels with Java
     * serialization.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both order_ids are non-null and match. Two orders with id "17" are
        // equal, while an order with a null id equals nothing but itself, not even another null-id
        // order. The instanceof test lets subclasses compare with Order.
        if (this == o) return true;
        if (!(o instanceof Order)) return false;
        return order_id != null && order_id.equals(((Order) o).order_id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0; equal orders share an order_id and therefore a hash, as HashSet and
        // HashMap need.
        return order_id == null ? 0 : order_id.hashCode();
    }
}
