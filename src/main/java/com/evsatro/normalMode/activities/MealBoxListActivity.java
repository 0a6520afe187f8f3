/*
 * Loads the cabinets for one order and builds one row for each cabinet. A tap on a free row posts
 * the order into that cabinet, then polls the open-door result until it settles. All three
 * requests share the Reply callback for error handling and carry the activity class as their tag,
 * so onDestroy can cancel any still in flight along with the polling subscription. The progress
 * dialog stays up from the put request until the final poll answer.
 */
package com.evsatro.normalMode.activities;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import okhttp3.Call;

/**
 * Lists the cabinets for the "orderId" extra. Tapping a free one puts the order's meal into it and
 * waits, polling, until the door has opened.
 */
public class MealBoxListActivity extends BaseActivity {
    private LinearLayout llBoxes;
    /**
     * Read once from the intent and sent as order_id with both the list request and the put
     * request.
     */
    private String orderId;
    /**
     * Held so the poll callbacks and onDestroy can stop the interval; it stays null until a put
     * succeeds.
     */
    private Disposable loopDisposable;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_meal_box_list);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("选择餐柜");
        llBoxes = findViewById(R.id.ll_boxes);
    }

    @Override
    protected void initVariables() {
        orderId = getIntent().getStringExtra("orderId");
    }

    @Override
    protected void fetchData() {
        showProgressDialog();
        OkHttpUtils.get().url(UrlConstants.GET_MEAL_BOX_LIST)
                .headers(CommonUtils.getHeader())
                .addParams("order_id", orderId)
                .tag(MealBoxListActivity.class)
                .build().execute(new Reply() {
            @Override
            void onData(JSONObject response) {
                dismissProgressDialog();
                // A missing data array builds no rows, which leaves the list empty with no
                // message.
                JSONArray boxes = response.getJSONArray("data");
                for (int i = 0; boxes != null && i < boxes.size(); i++) {
                    JSONObject box = boxes.getJSONObject(i);
                    TextView tv = new TextView(MealBoxListActivity.this);
                    // Padding is in pixels, so the rows' size varies with screen density.
                    tv.setPadding(32, 32, 32, 32);
                    // A cabinet in use (status 1) is shown but cannot be picked.
                    if (box.getIntValue("status") == 1) {
                        tv.setText(box.getString("box_name") + "（使用中）");
                        tv.setEnabled(false);
                    } else {
                        tv.setText(box.getString("box_name"));
                        // The lambda captures this cabinet's own JSON object, so each row posts
                        // its own box_id.
                        tv.setOnClickListener(v -> putMeal(box.getString("box_id")));
                    }
                    // Rows are only appended; nothing in this class removes them.
                    llBoxes.addView(tv);
                }
            }
        });
    }

    /**
     * On success the progress dialog stays up while loopCheckResult polls.
     */
    private void putMeal(String boxId) {
        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.PUT_MEAL)
                .headers(CommonUtils.getHeader())
                .addParams("order_id", orderId)
                .addParams("box_id", boxId)
                .tag(MealBoxListActivity.class)
                .build().execute(new Reply() {
            @Override
            void onData(JSONObject response) {
                // The put reply's data carries cupboard_order_id, the key that every poll sends to
                // fetch the open-door result.
                loopCheckResult(response.getJSONObject("data").getString("cupboard_order_id"));
            }
        });
    }

    /**
     * Polls at once and then every 3 seconds, as OrdersFragment does after cancelling: "1" (opened)
     * closes this screen, "0" reports the failure; both stop polling, as a failed poll does. Other
     * values keep polling.
     */
    private void loopCheckResult(String cupboardOrderId) {
        // observeOn delivers each tick on the main thread, where the request is started; every
        // tick sends a new request without waiting for the previous reply.
        loopDisposable = Observable.interval(0, 3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> OkHttpUtils.post().url(UrlConstants.GET_OPEN_BOX_RESULT)
                        .headers(CommonUtils.getHeader())
                        .addParams("cupboard_order_id", cupboardOrderId)
                        .tag(MealBoxListActivity.class)
                        .build().execute(new Reply() {
                            @Override
                            void onData(JSONObject response) {
                                String result = response.getJSONObject("data").getString("operate_result");
                                if ("1".equals(result)) {
                                    dismissProgressDialog();
                                    loopDisposable.dispose();
                                    CommonUtils.toast("柜门已打开");
                                    finish();
                                } else if ("0".equals(result)) {
                                    dismissProgressDialog();
                                    loopDisposable.dispose();
                                    CommonUtils.toast("打开柜门失败，请重试");
                                }
                            }

                            @Override
                            void onFailed() {
                                // Only stops polling; Reply has already dismissed the dialog and
                                // shown the toast before calling this.
                                loopDisposable.dispose();
                            }
                        }));
    }

    /**
     * A network error, a body that is no JSON or a code other than 200 dismiss the progress
     * dialog, toast and call onFailed; a 200 reply goes to onData.
     */
    private abstract class Reply extends JSONCallBack {
        /**
         * Receives only replies whose code is 200, and each caller reads its own fields from data.
         */
        abstract void onData(JSONObject response);

        /**
         * Empty by default, so the list and put requests end with just the toast; the poll
         * overrides it to stop the interval.
         */
        void onFailed() {
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            dismissProgressDialog();
            CommonUtils.toast("网络异常");
            onFailed();
        }

        @Override
        public void onResponse(JSONObject response, int id) {
            if (response == null) {
                dismissProgressDialog();
                CommonUtils.toast("网络异常");
                onFailed();
            } else if (response.getIntValue("code") != 200) {
                dismissProgressDialog();
                CommonUtils.toast(response.getString("message"));
                onFailed();
            } else {
                onData(response);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when no put has succeeded, hence the check.
        if (loopDisposable != null) loopDisposable.dispose();
        // Cancels the list, put and poll requests still in flight, since all three use this class
        // as their tag.
        OkHttpUtils.getInstance().cancelTag(MealBoxListActivity.class);
        super.onDestroy();
    }
}
