/*
 * Requests one order's details through doHttp using the "order_id" extra, then parses the data
 * field into an Order and fills the labelled views of activity_order_detail_nor. An error shows
 * only a toast and leaves the labels unfilled.
 */
package com.evsatro.normalMode.activities;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.Order;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the order of the "order_id" extra and shows it.
 */
public class OrderDetailNorActivity extends BaseActivity {
    /**
     * Labels indexed by the order's status code from 0 to 5; status 3 picks the fourth entry.
     */
    private static final String[] STATUS_TEXT = {"待抢单", "待接单", "待取货", "配送中", "已送达", "已撤销"};

    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_detail_nor);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("订单详情");
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        Map<String, String> map = new HashMap<>();
        map.put("order_id", getIntent().getStringExtra("order_id"));
        showProgressDialog();
        // The reply ignores request code 0, since this screen sends only one request.
        doHttp(0, HttpMethod.GET, UrlConstants.GET_ORDER_DETAIL, map, OrderDetailNorActivity.class);
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        dismissProgressDialog();
        if (response == null) {
            CommonUtils.toast("网络异常");
        } else if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
        } else {
            Order order = JSON.parseObject(response.getString("data"), Order.class);
            int status = order.getStatus();
            setText(R.id.tv_order_sn, "订单号：" + order.getOrder_sn());
            // A status outside 0 to 5, such as 6 or -1, leaves the status text empty instead of
            // indexing past the array.
            setText(R.id.tv_order_status, "状态：" + (status >= 0 && status < STATUS_TEXT.length ? STATUS_TEXT[status] : ""));
            setText(R.id.tv_shop_name, "商家：" + order.getShop_name());
            setText(R.id.tv_get_address, "取货地址：" + order.getGet_address());
            setText(R.id.tv_customer_name, "顾客：" + order.getCustomer_name());
            setText(R.id.tv_customer_address, "送达地址：" + order.getCustomer_address());
            setText(R.id.tv_order_price, "订单金额：" + order.getOrder_price());
            // A null note shows as an empty remark rather than the word null.
            setText(R.id.tv_note, "备注：" + (order.getNote() == null ? "" : order.getNote()));
        }
    }

    /**
     * Casts the view to TextView, so every id passed in must name a TextView in this layout.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the detail request if the screen closes before it returns.
        OkHttpUtils.getInstance().cancelTag(OrderDetailNorActivity.class);
    }
}
