/*
 * Builds every endpoint of the delivery platform's HTTP API by appending a relative path to one
 * base address. The endpoints are grouped as courier account and settings, order lists,
 * single-order actions, and meal cupboard operations. Callers such as AddOrderInfoActivity pass
 * these strings straight to doHttp.
 */
package com.evsatro.http;

/**
 * Addresses of the delivery platform's HTTP API. The base address comes from the system property
 * "runfast.base_url" and defaults to the platform stand-in on this machine.
 */
public class UrlConstants {
    /**
     * Read once when the class initializes; changing the property later alters no constant. The
     * base must end with "/" because every path below starts without one: a base ending in "/"
     * plus "api/order/grab" gives ".../api/order/grab", while a base lacking the slash fuses its
     * last segment with "api".
     */
    public static final String BASE_URL = System.getProperty("runfast.base_url", "http://127.0.0.1:8700/");

    /**
     * Because BASE_URL comes from a method call, these fields are not compile-time constants: each
     * is built when UrlConstants loads instead of being inlined into callers.
     */
    public static final String GET_IMAGE_VERIFY = BASE_URL + "api/verify/image";
    public static final String SEND_MESSAGE = BASE_URL + "api/verify/sms";
    public static final String REGISTER = BASE_URL + "api/courier/register";
    public static final String FORGET_PASSWORD = BASE_URL + "api/courier/forget_password";
    public static final String LOGIN = BASE_URL + "api/courier/login";
    public static final String CHECK_MULTI_TEAM = BASE_URL + "api/courier/multi_team";
    public static final String GET_AGREEMENTS = BASE_URL + "api/agreements";
    public static final String GET_TEAM_LIST = BASE_URL + "api/team/list";
    public static final String SELECT_TEAM = BASE_URL + "api/team/select";
    public static final String GET_COURIER_INFO = BASE_URL + "api/courier/info";
    public static final String SET_WORK_STATE = BASE_URL + "api/courier/work_state";
    public static final String GET_DEPOSIT = BASE_URL + "api/courier/deposit";
    public static final String GET_COURIER_PUSH_CONFIG = BASE_URL + "api/courier/push_config";
    /**
     * Getting and setting the push config share one path; the setter adds "/set", as the other
     * config setters here do.
     */
    public static final String SET_COURIER_PUSH_CONFIG = BASE_URL + "api/courier/push_config/set";
    public static final String SET_COURIER_CONFIG = BASE_URL + "api/courier/config/set";
    public static final String SET_REFRESH_GROUP_ORDER = BASE_URL + "api/courier/refresh_group_order/set";
    public static final String GET_COURIER_ALIAS_TOPIC = BASE_URL + "api/courier/alias_topic";
    public static final String UPLOAD_TAG = BASE_URL + "api/courier/tag";

    /**
     * List endpoints, one per order list, plus search and the detail of a single order.
     */
    public static final String GET_ASSIGN_ORDERS = BASE_URL + "api/orders/assign";
    public static final String GET_WAIT_ORDERS_TRANS = BASE_URL + "api/orders/wait";
    public static final String GET_SEND_ORDERS = BASE_URL + "api/orders/send";
    public static final String GET_OVER_ORDERS = BASE_URL + "api/orders/over";
    public static final String GET_REPEAL_ORDERS = BASE_URL + "api/orders/repeal";
    public static final String GET_HISTORY_ORDERS = BASE_URL + "api/orders/history";
    public static final String LIST_SEARCH_SENDING_ORDERS = BASE_URL + "api/orders/search";
    public static final String GET_ORDER_DETAIL = BASE_URL + "api/order/detail";

    /**
     * Per-order actions; ADD_ORDER_INFO is the one AddOrderInfoActivity posts order_id and
     * order_price to.
     */
    public static final String GRAB_ORDER = BASE_URL + "api/order/grab";
    public static final String ACCEPT_ORDER = BASE_URL + "api/order/accept";
    public static final String DENY_ORDER = BASE_URL + "api/order/deny";
    public static final String ARRIVE_ORDER = BASE_URL + "api/order/arrive";
    public static final String LEAVE_SEND_ORDER = BASE_URL + "api/order/leave";
    public static final String OVER_ORDER = BASE_URL + "api/order/over";
    public static final String ADD_ORDER_INFO = BASE_URL + "api/order/final_price";
    public static final String UPLOAD_PIC_CERTIFICATE = BASE_URL + "api/order/picture_proof";
    public static final String SEND_RECEIVE_CODE_VOICE = BASE_URL + "api/order/receive_code_voice";
    public static final String GET_MESSAGE_TEMPLATES = BASE_URL + "api/voice/templates";
    public static final String SEND_VOICE_NOTICE = BASE_URL + "api/voice/send";
    public static final String GET_PAY_CODE_IMG = BASE_URL + "api/order/pay_code";

    /**
     * Meal cupboard operations, all under "api/cupboard/".
     */
    public static final String GET_MEAL_BOX_LIST = BASE_URL + "api/cupboard/boxes";
    public static final String PUT_MEAL = BASE_URL + "api/cupboard/put";
    public static final String CANCEL_PUT_MEAL = BASE_URL + "api/cupboard/cancel";
    public static final String GET_OPEN_BOX_RESULT = BASE_URL + "api/cupboard/result";
}
