/*
 * Lets the courier submit an order's final price. initView builds the screen, initVariables
 * pre-fills the "order_price" extra, and submit validates the text and posts it with order_id to
 * ADD_ORDER_INFO. onHttpRequest closes the progress dialog, then either shows an error or finishes
 * the screen. onDestroy cancels requests still in flight.
 */
package com.evsatro.normalMode.activities;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The courier enters the final price of the "order_id" extra; after that the order can be
 * delivered.
 */
public class AddOrderInfoActivity extends BaseActivity {
    private EditText etOrderPrice;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_add_order_info);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("填写订单金额");
        etOrderPrice = findViewById(R.id.et_order_price);
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    @Override
    protected void initVariables() {
        // Needs etOrderPrice, so initView must have run first; a missing extra leaves the field
        // empty.
        String price = getIntent().getStringExtra("order_price");
        if (price != null) {
            etOrderPrice.setText(price);
        }
    }

    @Override
    protected void fetchData() {
    }

    private void submit() {
        String price = etOrderPrice.getText().toString().trim();
        if (price.isEmpty()) {
            CommonUtils.toast("请输入订单金额");
            return;
        }
        // The minus check rejects negatives whatever isNumeric accepts. After trimming, " 8.50 "
        // passes as "8.50", while "-3" is refused.
        if (!CommonUtils.isNumeric(price) || price.startsWith("-")) {
            CommonUtils.toast("请输入正确的金额");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("order_id", getIntent().getStringExtra("order_id"));
        map.put("order_price", price);
        showProgressDialog();
        // Request code 0 is the only one this screen sends, so onHttpRequest does not check it.
        doHttp(0, HttpMethod.POST, UrlConstants.ADD_ORDER_INFO, map, AddOrderInfoActivity.class);
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        // Dismissed first, so every branch, a null reply included, closes the dialog that submit
        // opened.
        dismissProgressDialog();
        if (response == null) {
            CommonUtils.toast("网络异常");
        } else if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
        } else {
            CommonUtils.toast("提交成功");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels OkHttpUtils calls tagged with this class object, the same one submit passes to
        // doHttp.
        OkHttpUtils.getInstance().cancelTag(AddOrderInfoActivity.class);
    }
}
