/*
 * Shows which of four orderings the courier's own order lists use, and lets a tap on a row change
 * it. Rows and check marks are found by index in two parallel ID arrays, so row i always sends the
 * string "i". fetchData reads the current value from the global user. A tap posts the new value to
 * the courier config endpoint; on success the global user is updated, a "getUserInfo" event is
 * posted on the default EventBus and the check mark moves.
 */
package com.evsatro.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.MessageEvent;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

/**
 * The order of the courier's own order lists: courier_order "0" status newest first, "1" newest,
 * "2" earliest, "3" nearest. Row i sets value i; its check mark shows the current value.
 */
public class CourierOrderSettingActivity extends BaseActivity {
    /**
     * ROW_IDS, CHECK_IDS and checks must keep the same length and order. Index i links a row to
     * its check mark and to the value "i".
     */
    private static final int[] ROW_IDS = {R.id.cl_0, R.id.cl_1, R.id.cl_2, R.id.cl_3};
    private static final int[] CHECK_IDS = {R.id.iv_0_check, R.id.iv_1_check, R.id.iv_2_check, R.id.iv_3_check};

    private final ImageView[] checks = new ImageView[4];

    @Override
    protected void initView() {
        setContentView(R.layout.activity_courier_order_setting);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("我的订单顺序");
        for (int i = 0; i < ROW_IDS.length; i++) {
            // A new final string in each iteration gives each listener its own value: row 2 always
            // sends "2".
            final String value = String.valueOf(i);
            findViewById(ROW_IDS[i]).setOnClickListener(v -> setCourierOrder(value));
            checks[i] = findViewById(CHECK_IDS[i]);
        }
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        // Runs after initView, so every entry of checks is already set.
        showCheck(GlobalVariables.INSTANCE.getUser().getCourier_order());
    }

    /**
     * Shows exactly one check mark; an unknown value falls back to "0".
     */
    private void showCheck(String courierOrder) {
        int index = 0;
        // Compares the value as text with "0" to "3". Null or a value such as "5" matches none of
        // them, so index stays 0 and the first row is checked.
        for (int i = 0; i < checks.length; i++) {
            if (String.valueOf(i).equals(courierOrder)) {
                index = i;
            }
        }
        for (int i = 0; i < checks.length; i++) {
            checks[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void setCourierOrder(final String courierOrder) {
        // Uses its own callback instead of doHttp. onBefore and onAfter show and hide the progress
        // dialog around the request.
        OkHttpUtils.post()
                .url(UrlConstants.SET_COURIER_CONFIG)
                .headers(CommonUtils.getHeader())
                .addParams("courier_order", courierOrder)
                .tag(CourierOrderSettingActivity.class)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        showProgressDialog();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        // On any failure the check mark and the global user keep the old value.
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                        } else if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            CommonUtils.toast("修改成功");
                            GlobalVariables.INSTANCE.getUser().setCourier_order(courierOrder);
                            // The event is posted only after the in-memory user holds the new
                            // value.
                            EventBus.getDefault().post(new MessageEvent("getUserInfo"));
                            // This screen stays open after a save, so the check mark is moved here
                            // to show the new value.
                            showCheck(courierOrder);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a save still in flight when the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(CourierOrderSettingActivity.class);
    }
}
