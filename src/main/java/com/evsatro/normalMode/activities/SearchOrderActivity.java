/*
 * Lets a courier search orders by typed text and act on each match from the result list, from
 * grabbing and accepting through arrival, departure and delivery, plus navigation, calls, messages
 * and cabinet drop-offs. searchOrders posts the text and refills the shared orders list, which
 * backs OrderAdapter inside a LoadMoreWrapper. The adapter and the order dialogs call back into
 * this activity with a list position or an Order, and most successful actions end by running the
 * search again so the list shows the new state. A one-second timer started in fetchData updates
 * the countdown and elapsed-time fields of the listed orders in place and repaints each row.
 * Location-checked actions are retried with a force flag when the server answers 214 and the user
 * agrees, cabinet cancellation polls the server until it reports a result, and onDestroy disposes
 * both timers.
 */
package com.evsatro.normalMode.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.Order;
import com.evsatro.normalMode.adapters.OrderAdapter;
import com.evsatro.normalMode.fragments.GroupListFragment;
import com.evsatro.normalMode.fragments.OrdersFragment;
import com.evsatro.normalMode.views.OrderDialog;
import com.evsatro.normalMode.views.PicCertificateDialog;
import com.evsatro.normalMode.views.ReceiptMoneyQRDialog;
import com.evsatro.normalMode.views.SendMessageNorDialog;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.LoadMoreWrapper;
import com.evsatro.util.RecyclerViewNoBugLinearLayoutManager;
import com.evsatro.views.ReceiptCodeDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * 搜索订单
 */

public class SearchOrderActivity
        extends BaseActivity
        implements OrderAdapter.IOrderViewsClick, OrderDialog.IOrderDialogClick, SendMessageNorDialog.OnClick {

    private RecyclerView mRecyclerView;
    /**
     * Wraps orderAdapter and is the adapter set on the RecyclerView, so every row notification in
     * this activity goes through this wrapper rather than through orderAdapter.
     */
    private LoadMoreWrapper adapter;
    private OrderAdapter orderAdapter;
    /**
     * Backing list shared with orderAdapter. searchOrders replaces its contents, countDown changes
     * its orders in place, and the position arguments of the adapter callbacks index into it, so a
     * position only refers to the same order until the next refresh.
     */
    private List<Order> orders = new ArrayList<>();
    /**
     * Holds the most recently created order dialog; onClose and the grab and accept branches of
     * onHttpRequest act on whichever instance is stored here.
     */
    private OrderDialog orderDialog;
    private SendMessageNorDialog sendMessageNorDialog;
    /**
     * Subscription of the current cabinet polling loop; replaced by each new loop and disposed
     * when the loop reaches a result, fails, or the activity is destroyed.
     */
    private Disposable loopDisposable;
    /**
     * Subscription of the one-second row timer, kept so onDestroy can stop it.
     */
    private Disposable countDownDisposable;
    private PicCertificateDialog picCertificateDialog;
    /**
     * Assigned when the delivery request answers 202; receiptCodeConfirm later dismisses this
     * dialog or writes errors into it, so it has to be assigned before that method runs.
     */
    ReceiptCodeDialog receiptCodeDialog;
    private MaterialEditText etSearch;
    private Button btnCancel;
    private LinearLayout llNoOrder;

    /**
     * Request codes passed to doHttp; onHttpRequest switches on the same three values to choose
     * the toast and the follow-up step.
     */
    private final int GRAB_ORDER = 8;
    private final int ACCEPT_ORDER = 9;
    private final int DENY_ORDER = 10;

    @Override
    protected void initView() {
        // Binds the layout and views. initVariables sets the adapter on the mRecyclerView found
        // here, so this has to run before it.
        setContentView(R.layout.activity_search_order);
        etSearch = findViewById(R.id.et_search);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> finish());
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(this));
        llNoOrder = findViewById(R.id.ll_no_order);

        // Only the keyboard's search action starts a query and returns true; other editor actions
        // return false so their default handling still happens.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchOrders();
                // The soft keyboard is hidden after the request has been started, using the search
                // field's window token.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void initVariables() {
        // The adapter gets the same orders instance, so later changes to that list show up once
        // the wrapper is notified.
        orderAdapter = new OrderAdapter(orders, this);
        orderAdapter.setOnOrderViewsClick(this);
        adapter = new LoadMoreWrapper(orderAdapter);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void fetchData() {
        // Starts the per-second row timer once; no search is sent here, the list stays empty until
        // the user searches.
        countDown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the query on returning to this screen only when the field holds text, so an
        // empty search is never sent this way; this keeps the list current after an order was
        // handled in another activity.
        if (!TextUtils.isEmpty(etSearch.getText().toString())) {
            searchOrders();
        }
    }

    private void countDown() {
        // Emits a tick every second, observed on the Android main thread, where the list and the
        // RecyclerView adapter are changed.
        Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        countDownDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        // A TreeSet keeps each index once and in ascending order, so no row is
                        // notified twice in the same tick.
                        Set<Integer> changedIndexes = new TreeSet<>();
                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            // Only positive counts are lowered, so count_down stops at 0 and never
                            // goes negative; for example 3 becomes 2 on this tick, and a value of
                            // 0 stays 0.
                            if (order.getCount_down() > 0) {
                                order.setCount_down(order.getCount_down() - 1);
                                changedIndexes.add(i);
                            }
                        }

                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            // out_time_type -1 makes out_times count down and 1 makes it count up,
                            // one unit per tick; any other type leaves it unchanged. For example
                            // type 1 with out_times 60 gives 61, type -1 with 60 gives 59.
                            switch (order.getOut_time_type()) {
                                case -1:
                                    order.setOut_times(order.getOut_times() - 1);
                                    break;
                                case 1:
                                    order.setOut_times(order.getOut_times() + 1);
                                    break;
                            }
                            // Every index is added here whatever its type, so each listed row is
                            // refreshed on every tick.
                            changedIndexes.add(i);
                        }

                        for (Integer i : changedIndexes) {
                            // Passes "TimeChange" as the payload, so the adapter receives a
                            // partial-update marker for the row.
                            adapter.notifyItemChanged(i, "TimeChange");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 搜索订单
     */
    void searchOrders() {
        // The progress dialog shown here is dismissed in both the error and the response callback.
        showProgressDialog();
        OkHttpUtils.post()
                .url(UrlConstants.LIST_SEARCH_SENDING_ORDERS)
                .headers(CommonUtils.getHeader())
                .tag(SearchOrderActivity.class)
                .addParams("search", etSearch.getText().toString())
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        dismissProgressDialog();
                        // A null response is handled the same way as a network failure.
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        // A code other than 200 shows the server's message and leaves the current
                        // list untouched.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            // The list is cleared and the view notified before parsing, so a
                            // search with no match leaves an empty list rather than the previous
                            // results.
                            orders.clear();
                            adapter.notifyDataSetChanged();

                            List<Order> datum = JSON.parseArray(response.getString("data"), Order.class);

                            // An empty result shows the no-order placeholder and returns with the
                            // list left empty.
                            if (datum.size() == 0) {
                                llNoOrder.setVisibility(View.VISIBLE);
                                return;
                            }

                            // Any match hides the placeholder and fills the list, followed by a
                            // single full refresh.
                            llNoOrder.setVisibility(View.GONE);
                            orders.addAll(datum);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject result) {
        // Handles the answers to the doHttp calls made by the grab, accept and deny actions; every
        // path first dismisses the progress dialog shown before the request.
        dismissProgressDialog();
        if (result == null) {
            CommonUtils.toast("网络异常");
            return;
        }
        if (result.getIntValue("code") != 200) {
            CommonUtils.toast(result.getString("message"));
        } else {
            switch (requestCode) {
                case GRAB_ORDER:
                    // The dialog may never have been opened or may already be closed when the grab
                    // came straight from the list, hence the null and visibility check.
                    if (orderDialog != null && orderDialog.isVisible()) {
                        orderDialog.dismiss();
                    }
                    CommonUtils.toast("抢单成功");
                    // Each success reruns the search so the list reflects the order's new state.
                    searchOrders();
                    break;
                case ACCEPT_ORDER:
                    if (orderDialog != null && orderDialog.isVisible()) {
                        orderDialog.dismiss();
                    }
                    CommonUtils.toast("收单成功");
                    searchOrders();
                    break;
                case DENY_ORDER:
                    CommonUtils.toast("拒单成功");
                    searchOrders();
                    break;
            }
        }
    }

    @Override
    public void onClickContent(int position) {
        // Creates a new dialog on every tap and stores it in orderDialog; the dialog reads the
        // order from its arguments, and the delay-time callback below writes the value it reports
        // back into the list entry.
        orderDialog = new OrderDialog();
        orderDialog.setOnOrderDialogClick(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", orders.get(position));
        orderDialog.setArguments(bundle);

        orderDialog.setDelayTime(delayTime -> {
            // position was captured when the dialog opened; if a refresh has since shrunk the
            // list, the write-back is skipped and logged instead of crashing.
            try {
                orders.get(position).setDelayTime(delayTime);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });

        orderDialog.show(getSupportFragmentManager(), "OrderDetailsDialog");
    }

    @Override
    public void onGrabOrder(int position) {
        // Grabs straight from the list only when the order's delayTime equals the user's
        // delayed_grab_order setting, for example both 0. Otherwise the order dialog opens just as
        // in onClickContent, with the same delay-time write-back.
        if (GlobalVariables.INSTANCE.getUser().getDelayed_grab_order() == orders.get(position).getDelayTime()) {
            showProgressDialog();
            Map<String, String> params = new HashMap<>();
            params.put("order_id", orders.get(position).getOrder_id());
            // courier_tag is longitude then latitude joined by a comma; longitude 113.2 and
            // latitude 23.1 give "113.2,23.1". Every location-checked request in this activity
            // sends it in this form.
            params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
            doHttp(GRAB_ORDER, HttpMethod.POST, UrlConstants.GRAB_ORDER, params, GroupListFragment.class);
        } else {
            orderDialog = new OrderDialog();
            orderDialog.setOnOrderDialogClick(this);
            Bundle bundle = new Bundle();
            bundle.putSerializable("order", orders.get(position));
            orderDialog.setArguments(bundle);

            orderDialog.setDelayTime(delayTime -> {
                try {
                    orders.get(position).setDelayTime(delayTime);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            });

            orderDialog.show(getSupportFragmentManager(), "OrderDetailsDialog");
        }
    }

    @Override
    public void onAcceptOrder(int position) {
        // The answer is handled by the ACCEPT_ORDER branch of onHttpRequest, which closes any
        // visible order dialog and refreshes the list.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orders.get(position).getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(ACCEPT_ORDER, HttpMethod.POST, UrlConstants.ACCEPT_ORDER, params, OrdersFragment.class);
    }

    @Override
    public void onDenyOrder(int position) {
        // Deny sends only the order id, without the courier's location.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orders.get(position).getOrder_id());
        doHttp(DENY_ORDER, HttpMethod.POST, UrlConstants.DENY_ORDER, params, OrdersFragment.class);
    }

    @Override
    public void onArriveOrder(int position) {
        // A first arrival attempt is always unforced; arriveOrder shows the progress dialog again
        // on its own.
        showProgressDialog();
        arriveOrder(position, false);
    }

    /**
     * 确认到达
     */
    void arriveOrder(final int position, boolean isForceArrive) {
        // Posts the arrival with is_force_arrive "1" or "0"; the response decides between refresh,
        // forced retry prompt and error message.
        showProgressDialog();
        OkHttpUtils.post()
                .url(UrlConstants.ARRIVE_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .addParams("order_id", orders.get(position).getOrder_id())
                .addParams("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude())
                .addParams("is_force_arrive", isForceArrive ? "1" : "0")
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        dismissProgressDialog();

                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }

                        // 200 confirms the arrival, shows a toast and refreshes the list.
                        if (response.getIntValue("code") == 200) {
                            CommonUtils.toast("商家已收到通知");
                            searchOrders();
                        } else if (response.getIntValue("code") == 214) {
                            // 214 means the courier's location is outside the allowed range;
                            // continuing resends the same request with the force flag set, which
                            // the message says marks the order as abnormal, and cancelling drops
                            // the action.
                            new AlertDialog.Builder(SearchOrderActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未在确认到达范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", ((dialog, which) -> {
                                        // The forced retry goes through this same callback, so
                                        // another 214 answer would prompt again.
                                        arriveOrder(position, true);
                                        dialog.dismiss();
                                    }))
                                    .setNegativeButton("取消", ((dialog, which) -> dialog.dismiss()))
                                    .show();
                        } else {
                            // Any other code shows the server's message.
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }


    @Override
    public void onLeaveSendOrder(int position) {
        // Starts with the force flag off; leaveSendOrder offers the forced retry when the server
        // answers 214.
        leaveSendOrder(position, false);
    }

    /**
     * 确认出发
     */
    void leaveSendOrder(final int position, boolean isForceLeave) {
        // Same request shape and 214 retry prompt as arriveOrder, but against LEAVE_SEND_ORDER
        // with is_force_leave as the flag.
        showProgressDialog();
        OkHttpUtils.post()
                .url(UrlConstants.LEAVE_SEND_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .addParams("order_id", orders.get(position).getOrder_id())
                .addParams("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude())
                .addParams("is_force_leave", isForceLeave ? "1" : "0")
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        dismissProgressDialog();
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        if (response.getIntValue("code") == 200) {
                            CommonUtils.toast("客户已收到通知");
                            searchOrders();
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(SearchOrderActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未在确认出发范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", ((dialog, which) -> {
                                        leaveSendOrder(position, true);
                                        dialog.dismiss();
                                    }))
                                    .setNegativeButton("取消", ((dialog, which) -> dialog.dismiss()))
                                    .show();
                        } else {
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }

    /**
     * 送达确认
     */
    @Override
    public void onOverOrder(Order order) {
        // Delivery is attempted only after the user confirms; the order then takes one of three
        // routes depending on its calculation status and the user's proof setting.
        new AlertDialog.Builder(this).setTitle("确认送达")
                .setMessage("请确认是否已送达指定位置？")
                .setPositiveButton("确认", (dialog, which) -> {
                    dialog.dismiss();
                    // Orders with need_calc_status "1" are finished in AddOrderInfoActivity, which
                    // receives the id and price, and no delivery request is sent from this screen.
                    if ("1".equals(order.getNeed_calc_status())) {
                        Intent intent = new Intent(this, AddOrderInfoActivity.class);
                        intent.putExtra("order_id", order.getOrder_id());
                        intent.putExtra("order_price", order.getOrder_price());
                        startActivity(intent);
                        return;
                    }
                    // A nonzero picture_proof setting requires a picture upload first; sendOrder
                    // only runs once the certificate dialog reports that the upload is over.
                    if (GlobalVariables.INSTANCE.getUser().getPicture_proof() != 0) {   //图片凭证
                        Bundle bundle = new Bundle();
                        bundle.putString("order_id", order.getOrder_id());
                        picCertificateDialog = PicCertificateDialog.newInstance(bundle);
                        picCertificateDialog.setIPicCertificate(new PicCertificateDialog.IPicCertificate() {
                            @Override
                            public void onUploadOver() {
                                sendOrder(order, false);
                            }

                            @Override
                            public void goToOtherPage() {

                            }
                        });
                        picCertificateDialog.show(getSupportFragmentManager(), "PicCertificateDialog");
                    } else {
                        // Without a proof requirement the delivery is sent at once, unforced.
                        sendOrder(order, false);
                    }
                }).setNegativeButton("取消", ((dialog, which) -> dialog.dismiss())).show();
    }

    /**
     * 送单接口
     */
    void sendOrder(final Order order, boolean isForceOver) {
        // Posts the delivery to OVER_ORDER; the answer may complete it, ask for a receipt code
        // with 202, or ask for a forced retry with 214.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
        params.put("is_force_over", isForceOver ? "1" : "0");
        OkHttpUtils.post()
                .url(UrlConstants.OVER_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .params(params)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        dismissProgressDialog();
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        // 200 completes the delivery and refreshes the list.
                        if (response.getIntValue("code") == 200) {
                            CommonUtils.toast("送达成功");
                            searchOrders();
                        } else if (response.getIntValue("code") == 202) {
                            // 202 opens the receipt-code dialog; its confirm button resubmits
                            // through onConfirm and receiptCodeConfirm with the entered code, and
                            // its voice button calls onSendVoice for this order.
                            Bundle bundle = new Bundle();
                            // The new dialog is kept in receiptCodeDialog, which
                            // receiptCodeConfirm later closes or fills with an error.
                            receiptCodeDialog = ReceiptCodeDialog.newInstance(bundle);
                            receiptCodeDialog.setIReceiptClick(new ReceiptCodeDialog.IReceiptCodeClick() {
                                @Override
                                public void onConfirm(String code) {
                                    SearchOrderActivity.this.onConfirm(order, code);
                                }

                                @Override
                                public void onSendVoice() {
                                    SearchOrderActivity.this.onSendVoice(order);
                                }
                            });
                            receiptCodeDialog.show(getSupportFragmentManager(), "ReceiptCodeDialog");
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(SearchOrderActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未在确认送达范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", ((dialog, which) -> {
                                        // Resends the same delivery with is_force_over "1".
                                        sendOrder(order, true);
                                        dialog.dismiss();
                                    }))
                                    .setNegativeButton("取消", ((dialog, which) -> dialog.dismiss()))
                                    .show();
                        } else {
                            // Any other code shows the server's message.
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }

    public void onConfirm(Order order, String code) {
        // Every code entry is first sent unforced.
        receiptCodeConfirm(order, code, false);
    }

    /**
     * 送单接口(含收货码)
     */
    void receiptCodeConfirm(final Order order, final String code, boolean isForceOver) {
        // Sends the delivery to the same OVER_ORDER endpoint as sendOrder, adding the entered
        // receive_code.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("receive_code", code);
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
        params.put("is_force_over", isForceOver ? "1" : "0");
        OkHttpUtils.post()
                .url(UrlConstants.OVER_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .params(params)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        dismissProgressDialog();
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        if (response.getIntValue("code") == 200) {
                            CommonUtils.toast("送达成功");
                            // The code dialog is closed only on success, before the list refresh.
                            receiptCodeDialog.dismiss();
                            searchOrders();
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(SearchOrderActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未在确认送达范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", ((dialog, which) -> {
                                        // The forced retry keeps the code the user entered.
                                        receiptCodeConfirm(order, code, true);
                                        dialog.dismiss();
                                    }))
                                    .setNegativeButton("取消", ((dialog, which) -> dialog.dismiss()))
                                    .show();
                        } else {
                            // Other failures are shown inside the code dialog instead of as a
                            // toast, so the user can enter a code again without reopening it.
                            receiptCodeDialog.setErrorMessage(response.getString("message"));
                        }
                    }
                });
    }

    /**
     * 获取送达码语音
     */
    public void onSendVoice(Order order) {
        // Uses a plain string callback and parses the body itself, so unreadable JSON can be
        // caught below.
        showProgressDialog();

        OkHttpUtils.post()
                .url(UrlConstants.SEND_RECEIVE_CODE_VOICE)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .addParams("order_id", order.getOrder_id())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dismissProgressDialog();
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            if (jsonObject.getIntValue("code") == 200) {
                                CommonUtils.toast("发送成功");
                            } else {
                                CommonUtils.toast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is reported as a network error.
                            CommonUtils.toast("网络异常");
                        }
                    }
                });
    }

    @Override
    public void onLookAddress(int position) {
        Intent intent = new Intent(SearchOrderActivity.this, LookAddressActivity.class);
        // The whole order is passed as an extra.
        intent.putExtra("order", orders.get(position));
        startActivity(intent);
    }

    @Override
    public void onNavigateStart(Order order) {
        // get_tag holds two comma-separated numbers; the first is put as "lo" and the second as
        // "ln", so "113.2,23.1" gives lo 113.2 and ln 23.1.
        String from_tag = order.getGet_tag();
        Intent intent = new Intent(SearchOrderActivity.this, DaoHangActivity.class);
        // With an empty or null tag the navigation screen opens with only the address and no
        // coordinates; isgetorder is 1 here and 2 in onNavigateEnd.
        if (from_tag != null && !from_tag.isEmpty()) {
            intent.putExtra("lo", Double.parseDouble(from_tag.split(",")[0]));
            intent.putExtra("ln", Double.parseDouble(from_tag.split(",")[1]));
        }
        intent.putExtra("isgetorder", 1);
        intent.putExtra("address", order.getGet_address());
        startActivity(intent);
    }

    @Override
    public void onNavigateEnd(Order order) {
        String to_tag = order.getCustomer_tag();
        // Unlike onNavigateStart, a missing destination tag stops here with a message and no
        // screen is opened.
        if (TextUtils.isEmpty(to_tag)) {
            CommonUtils.toast("没有送达坐标，没法导航");
            return;
        }
        Intent intent = new Intent(SearchOrderActivity.this, DaoHangActivity.class);
        // Same split as in onNavigateStart; a tag without a comma throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
        intent.putExtra("lo", Double.parseDouble(to_tag.split(",")[0]));
        intent.putExtra("ln", Double.parseDouble(to_tag.split(",")[1]));
        intent.putExtra("isgetorder", 2);
        intent.putExtra("address", order.getCustomer_address());
        startActivity(intent);
    }

    @Override
    public void onShowReceiptMoneyQR(Order order) {
        Bundle bundle = new Bundle();
        // The QR dialog receives only the order id.
        bundle.putString("order_id", order.getOrder_id());
        ReceiptMoneyQRDialog.newInstance(bundle)
                .show(getSupportFragmentManager(), "ReceiptMoneyQRDialog");
    }

    @Override
    public void onSendMessage(int position) {
        // The dialog is added through a transaction committed with commitAllowingStateLoss, so it
        // can be shown even after the activity state has been saved; sendMessage dismisses it the
        // same way.
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", orders.get(position));
        sendMessageNorDialog = SendMessageNorDialog.newInstance(bundle);

        sendMessageNorDialog.setOnClick(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(sendMessageNorDialog, "SendMessageNorDialog");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onContact(int position) {
        // The four branches cover every combination of empty merchant and customer numbers, and
        // only one of them can match. In each menu "取消" is the last item, so its index equals the
        // number of phones, and the other indexes line up with tels.
        if (orders.get(position).getCustomer_tel().isEmpty() && orders.get(position).getGet_tel().isEmpty()) {
            CommonUtils.toast("没有商户和客户电话号码");
        }

        if (!orders.get(position).getCustomer_tel().isEmpty() && !orders.get(position).getGet_tel().isEmpty()) {
            String[] phones = {"商户电话：" + orders.get(position).getGet_tel(), "客户电话：" + orders.get(position).getCustomer_tel(), "取消"};
            String[] tels = {orders.get(position).getGet_tel(), orders.get(position).getCustomer_tel()};
            new AlertDialog.Builder(SearchOrderActivity.this).setTitle("拨打电话").setItems(phones, (dialog, which) -> {
                if (which == 2) {
                    dialog.dismiss();
                    return;
                }
                CommonUtils.call(this, tels[which]);
                dialog.dismiss();
            }).show();
        }

        if (orders.get(position).getCustomer_tel().isEmpty() && !orders.get(position).getGet_tel().isEmpty()) {
            String[] phones = {"商户电话：" + orders.get(position).getGet_tel(), "取消"};
            String[] tels = {orders.get(position).getGet_tel()};
            new AlertDialog.Builder(SearchOrderActivity.this).setTitle("拨打电话").setItems(phones, (dialog, which) -> {
                if (which == 1) {
                    dialog.dismiss();
                    return;
                }
                CommonUtils.call(this, tels[which]);
                dialog.dismiss();
            }).show();
        }

        if (!orders.get(position).getCustomer_tel().isEmpty() && orders.get(position).getGet_tel().isEmpty()) {
            String[] phones = {"客户电话：" + orders.get(position).getCustomer_tel(), "取消"};
            String[] tels = {orders.get(position).getCustomer_tel()};
            new AlertDialog.Builder(SearchOrderActivity.this).setTitle("拨打电话").setItems(phones, (dialog, which) -> {
                if (which == 1) {
                    dialog.dismiss();
                    return;
                }
                CommonUtils.call(this, tels[which]);
                dialog.dismiss();
            }).show();
        }
    }

    @Override
    public void onIntoOrderDetails(int position) {
        // The details screen is opened from the order's status and id, not from the whole order.
        Intent intent = new Intent(SearchOrderActivity.this, OrderDetailNorActivity.class);
        intent.putExtra("status", orders.get(position).getStatus());
        intent.putExtra("order_id", orders.get(position).getOrder_id());
        startActivity(intent);
    }

    @Override
    public void onClose() {
        // Relies on orderDialog having been created by onClickContent or onGrabOrder before the
        // dialog can call back here.
        orderDialog.dismiss();
    }

    @Override
    public void onDialogGrab(Order order) {
        // From the dialog the Order object is used directly, so no list position is needed; the
        // GRAB_ORDER branch of onHttpRequest closes the dialog and refreshes.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(GRAB_ORDER, HttpMethod.POST, UrlConstants.GRAB_ORDER, params, OrdersFragment.class);
    }

    @Override
    public void onDialogAccept(Order order) {
        // Same request as onAcceptOrder, built from the dialog's Order instead of a list position.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(ACCEPT_ORDER, HttpMethod.POST, UrlConstants.ACCEPT_ORDER, params, OrdersFragment.class);
    }

    @Override
    public void onImageBrowser() {

    }

    @Override
    public void onDialogImageBrowser() {

    }

    @Override
    public void sendMessage(String orderId, String tel, String templateId) {
        showProgressDialog();

        //只取第一个号码
        if (tel.contains("_")) {
            // The underscore is checked before the comma, so "111_222,333" gives "111", and
            // "111,222" gives "111".
            tel = tel.split("_")[0];
        } else if (tel.contains(",")) {
            tel = tel.split(",")[0];
        }

        // The chosen number, the template id and the order id are posted to SEND_VOICE_NOTICE.
        OkHttpUtils.post().
                url(UrlConstants.SEND_VOICE_NOTICE)
                .headers(CommonUtils.getHeader())
                .addParams("tel", tel)
                .addParams("template_id", templateId)
                .addParams("order_id", orderId)
                .tag(OrdersFragment.class)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.toast("网络异常");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dismissProgressDialog();
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            if (jsonObject.getIntValue("code") == 200) {
                                CommonUtils.toast("发送成功");
                                // Success closes the message dialog, allowing state loss like the
                                // commit that showed it.
                                sendMessageNorDialog.dismissAllowingStateLoss();
                            } else {
                                CommonUtils.toast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CommonUtils.toast("网络异常");
                        }
                    }
                });
    }


    @Override
    public void onPutMeal(Order order) {
        // The cabinet drop-off itself is handled in MealBoxListActivity, which gets only the order
        // id.
        Intent intent = new Intent(this, MealBoxListActivity.class);
        intent.putExtra("orderId", order.getOrder_id());
        startActivity(intent);
    }

    @Override
    public void onCancelPutMeal(Order order) {
        // The cancel request is sent only after the user confirms in this dialog.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("请取走餐柜内的商品后关闭柜门")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelPutMeal(order.getOrder_id());
                    }
                }).show();
    }

    private void cancelPutMeal(String orderId) {
        // On success the progress dialog is left showing; loopCheckResult dismisses it once the
        // cabinet reports a result or the polling fails.
        showProgressDialog();
        OkHttpUtils.post()
                .url(UrlConstants.CANCEL_PUT_MEAL)
                .headers(CommonUtils.getHeader())
                .addParams("order_id", orderId)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            dismissProgressDialog();
                            CommonUtils.toast("网络异常");
                            return;
                        }
                        // A failed code dismisses the progress dialog here, since no polling is
                        // started.
                        if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                            dismissProgressDialog();
                        } else {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // The cupboard_order_id from the response identifies the cabinet
                            // operation to poll.
                            loopCheckResult(jsonObject.getString("cupboard_order_id"));
                        }
                    }
                });
    }

    private void loopCheckResult(String cupBoardOrderId) {
        // The first poll is sent at once and then every three seconds. An operate_result of "1"
        // or "0", a failed response or a network error disposes the loop; any other result leaves
        // it polling. A new loop disposes the one before it.
        Observable.interval(0, 3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        if (loopDisposable != null) {
                            loopDisposable.dispose();
                        }
                        loopDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        // A request is sent on every tick whether or not the previous one has
                        // answered, so answers can overlap and any of them may end the loop, which
                        // is why each path checks loopDisposable before disposing it.
                        OkHttpUtils.post()
                                .url(UrlConstants.GET_OPEN_BOX_RESULT)
                                .headers(CommonUtils.getHeader())
                                .addParams("cupboard_order_id", cupBoardOrderId)
                                .build().execute(new JSONCallBack() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                dismissProgressDialog();
                                CommonUtils.toast("网络异常");
                                if (loopDisposable != null) {
                                    loopDisposable.dispose();
                                }
                            }

                            @Override
                            public void onResponse(JSONObject response, int id) {
                                if (response == null) {
                                    dismissProgressDialog();
                                    CommonUtils.toast("网络异常");
                                    if (loopDisposable != null) {
                                        loopDisposable.dispose();
                                    }
                                    return;
                                }
                                if (response.getIntValue("code") != 200) {
                                    CommonUtils.toast(response.getString("message"));
                                    dismissProgressDialog();
                                    if (loopDisposable != null) {
                                        loopDisposable.dispose();
                                    }
                                } else {
                                    JSONObject data = response.getJSONObject("data");
                                    String result = data.getString("operate_result");

                                    // "1" dismisses the progress dialog, refreshes the list and
                                    // ends the loop.
                                    if (result.equals("1")) {
                                        dismissProgressDialog();
                                        searchOrders();
                                        if (loopDisposable != null) {
                                            loopDisposable.dispose();
                                        }
                                    }

                                    // "0" ends the loop with a failure toast; any other value
                                    // keeps the progress dialog up and waits for the next tick.
                                    if (result.equals("0")) {
                                        CommonUtils.toast("打开柜门失败，请重试");
                                        dismissProgressDialog();
                                        if (loopDisposable != null) {
                                            loopDisposable.dispose();
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Both timers are disposed before super.onDestroy, so no later tick touches the list or
        // dialogs of a destroyed activity.
        if (loopDisposable != null) {
            loopDisposable.dispose();
        }
        if (countDownDisposable != null) {
            countDownDisposable.dispose();
        }
        super.onDestroy();
    }
}
