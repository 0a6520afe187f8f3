/*
 * Fetches the deposit's name, amount and status, shows them, and allows payment only while the
 * status is not 1. The amount from the last successful reply is kept in a field and passed to
 * PayClient.pay when the button is tapped. A successful payment shows a toast and closes the
 * screen; a failed one toasts the billing client's message.
 */
package com.evsatro.activity;

import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.util.CommonUtils;
import com.pay.stub.PayClient;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * Shows the courier's deposit and pays it through the billing client.
 */
public class DepositActivity extends BaseActivity {
    private TextView tvDepositName, tvDepositAmount, tvDepositStatus;
    private Button btnPay;
    /**
     * The amount as the server's string. It stays null until a reply with code 200 arrives.
     */
    private String amount;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_deposit);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("缴纳押金");
        tvDepositName = findViewById(R.id.tv_deposit_name);
        tvDepositAmount = findViewById(R.id.tv_deposit_amount);
        tvDepositStatus = findViewById(R.id.tv_deposit_status);
        btnPay = findViewById(R.id.btn_pay);
        // Enabled once an unpaid deposit has been loaded.
        btnPay.setEnabled(false);
        btnPay.setOnClickListener(v -> pay());
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        showProgressDialog();
        doHttp(0, HttpMethod.GET, UrlConstants.GET_DEPOSIT, null, DepositActivity.class);
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        dismissProgressDialog();
        if (response == null) {
            CommonUtils.toast("网络异常");
        } else if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
        } else {
            JSONObject data = response.getJSONObject("data");
            amount = data.getString("deposit_amount");
            // Status 1 counts as paid. Any other value, or a missing field (read as 0), counts as
            // unpaid.
            boolean paid = data.getIntValue("deposit_status") == 1;
            tvDepositName.setText("名称：" + data.getString("deposit_name"));
            tvDepositAmount.setText("金额：" + amount + "元");
            tvDepositStatus.setText(paid ? "状态：已缴纳" : "状态：未缴纳");
            // The button is enabled only here, after amount is set, so pay never runs before a
            // deposit has loaded.
            btnPay.setEnabled(!paid);
        }
    }

    private void pay() {
        PayClient.pay(this, amount, (paid, message) -> {
            if (paid) {
                CommonUtils.toast("支付成功");
                // The screen closes after payment succeeds; opening it again fetches the status
                // afresh.
                finish();
            } else {
                CommonUtils.toast(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the deposit request if it is still running when the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(DepositActivity.class);
    }
}
