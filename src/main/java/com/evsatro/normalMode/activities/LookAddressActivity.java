/*
 * Fills the labelled text views of activity_look_address from the Order passed as the serializable
 * "order" extra, and the back button closes the screen; nothing is fetched from the network.
 */
package com.evsatro.normalMode.activities;

import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.model.Order;

/**
 * Shows the shop and customer names, addresses and phones of the "order" extra.
 */
public class LookAddressActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_look_address);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("查看地址");
    }

    @Override
    protected void initVariables() {
        // The views filled below must already exist, so this needs the layout set in initView;
        // with no order extra the labels keep their layout text.
        Order order = (Order) getIntent().getSerializableExtra("order");
        if (order == null) {
            return;
        }
        ((TextView) findViewById(R.id.tv_shop_name)).setText("商家：" + order.getShop_name());
        ((TextView) findViewById(R.id.tv_get_address)).setText("取货地址：" + order.getGet_address());
        ((TextView) findViewById(R.id.tv_get_tel)).setText("商家电话：" + order.getGet_tel());
        ((TextView) findViewById(R.id.tv_customer_name)).setText("顾客：" + order.getCustomer_name());
        ((TextView) findViewById(R.id.tv_customer_address)).setText("送达地址：" + order.getCustomer_address());
        ((TextView) findViewById(R.id.tv_customer_tel)).setText("顾客电话：" + order.getCustomer_tel());
    }

    @Override
    protected void fetchData() {
    }
}
