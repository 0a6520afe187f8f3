/*
 * Shows one list of a courier's orders, picked by the "type" argument, with pull-to-refresh and
 * paging, and turns row and dialog clicks into order actions sent to the server. load() sends a
 * paged GET for the current type. onHttpRequest then replaces or extends the shared orders list,
 * posts badge counts on EventBus and advances mPage, while onRefresh resets paging to page 1.
 * Grab, accept and deny go through doHttp and come back through onHttpRequest by request code;
 * arrive, leave, deliver, receipt-code, voice, message and locker calls use OkHttpUtils directly
 * and handle their own replies, several of them retrying with a force flag after code 214. A
 * one-second timer ticks countdown and overtime values on the same list. isLoadedComplete holds
 * many actions back until a list request has answered.
 */
package com.evsatro.normalMode.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseFragment;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.listener.EndlessRecyclerOnScrollListener;
import com.evsatro.model.MessageEvent;
import com.evsatro.model.Order;
import com.evsatro.normalMode.activities.AddOrderInfoActivity;
import com.evsatro.normalMode.activities.DaoHangActivity;
import com.evsatro.normalMode.activities.LookAddressActivity;
import com.evsatro.normalMode.activities.MealBoxListActivity;
import com.evsatro.normalMode.activities.OrderDetailNorActivity;
import com.evsatro.normalMode.adapters.OrderAdapter;
import com.evsatro.normalMode.views.OrderDialog;
import com.evsatro.normalMode.views.PicCertificateDialog;
import com.evsatro.normalMode.views.ReceiptMoneyQRDialog;
import com.evsatro.normalMode.views.SendMessageNorDialog;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.LoadMoreWrapper;
import com.evsatro.util.RecyclerViewNoBugLinearLayoutManager;
import com.evsatro.util.SharedPreferenceUtil;
import com.evsatro.views.LoadingDialog;
import com.evsatro.views.ReceiptCodeDialog;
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
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements five callback interfaces: swipe refresh, the adapter's row buttons, the order detail
 * dialog's buttons, view clicks on the empty placeholder, and the message dialog's send; each one
 * lands in a method of this class.
 */
public class OrdersFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        OrderAdapter.IOrderViewsClick,
        OrderDialog.IOrderDialogClick,
        View.OnClickListener,
        SendMessageNorDialog.OnClick {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * type  ： 2：指派中订单
     * 3：待取餐
     * 4：配送中
     * 5：已送达
     * 6：已撤销
     * 7：历史
     */
    private int type;
    /**
     * Backing list handed to OrderAdapter in initVariables and changed in place by refresh,
     * paging, the countdown timer and the locker flow. Row callbacks get adapter positions into
     * it, so most of them first check the position against its size.
     */
    private List<Order> orders = new ArrayList<>();
    private OrderAdapter orderAdapter;
    /**
     * Wraps orderAdapter with a footer load state; the code sets 1 before a load-more request, 2
     * after a page is appended and 3 when a page comes back empty. All notify calls go through
     * this wrapper, since it is the adapter set on the RecyclerView.
     */
    private LoadMoreWrapper adapter;
    private LinearLayout llNoOrder;
    /**
     * Last detail dialog created by a row click or by grab; GRAB_ORDER and ACCEPT_ORDER responses
     * dismiss it if it is showing, and onClose dismisses it.
     */
    private OrderDialog orderDialog;
    private LinearLayout llResting;
    private SendMessageNorDialog sendMessageNorDialog;
    private PicCertificateDialog picCertificateDialog;
    /**
     * Created when delivery answers code 202; receiptCodeConfirm dismisses it on success or shows
     * the server message inside it on other errors.
     */
    ReceiptCodeDialog receiptCodeDialog;

    /**
     * Next page to request. onRefresh sets it to 1 and it grows only after a non-empty page is
     * appended, e.g. a refresh loads page 1 with orders, mPage becomes 2, and the next scroll to
     * the end requests page 2.
     */
    private int mPage = 1;
    /**
     * Keeps onLoadMore from starting a second page while one is pending; it is cleared in
     * onHttpRequest once a list response passes the null and code checks.
     */
    private boolean isLoading = false;
    /**
     * True when the next list response should replace the list (set by onRefresh), false when it
     * should be appended (set by onLoadMore).
     */
    private boolean isRefresh = true;
    /**
     * Set when an empty page arrives, which stops onLoadMore; cleared again whenever a page with
     * orders is appended.
     */
    private boolean isNoMore = false;
    /**
     * Lets the first visibility of the tab load the list whatever the type; later visibility
     * reloads depend on type and isVisibleRefresh.
     */
    private boolean isLoadedFirstly = false;
    /**
     * Handle of the one-second countdown timer started in fetchData; onDestroy disposes it.
     */
    private Disposable countDownDisposable;
    /**
     * Handle of the locker result poll; a new poll disposes the old one first, and onDestroyView
     * disposes it.
     */
    private Disposable loopDisposable;

    /**
     * Request codes 2 to 7 equal the type values listed above, so load() uses the request code
     * with the same number as the type, e.g. type 3 sends GET_WAIT_ORDERS, which is 3.
     */
    private final int GET_ASSIGN_ORDERS = 2;
    private final int GET_WAIT_ORDERS = 3;
    private final int GET_SEND_ORDERS = 4;
    private final int GET_OVER_ORDERS = 5;
    private final int GET_REPEAL_ORDERS = 6;
    private final int GET_HISTORY_ORDERS = 7;
    /**
     * Codes 8 to 10 are order actions; their success branches in onHttpRequest reload the list and
     * lock actions until it arrives.
     */
    private final int GRAB_ORDER = 8;
    private final int ACCEPT_ORDER = 9;
    private final int DENY_ORDER = 10;

    /**
     * Starts false, so clicks before the first list response only show a toast. onHttpRequest sets
     * it true for every list response, even a null or failed one, because that happens before the
     * checks; successful actions set it false right after calling onRefresh, which blocks further
     * actions until the reload answers.
     */
    boolean isLoadedComplete = false;//判断数据是否请求完整

    @Override
    protected void initViews(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_orders, container, false);
        // Paired with unregister in onDestroy; while registered, pushRefresh receives MessageEvent
        // posts on the main thread.
        EventBus.getDefault().register(this);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        llNoOrder = view.findViewById(R.id.ll_no_order);
        // The empty placeholder is clickable; onClick reloads the list when it is tapped.
        llNoOrder.setOnClickListener(this);
        llResting = view.findViewById(R.id.ll_resting);

        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(mActivity));
        mRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW);
        mRefreshLayout.measure(0, 0);

        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initVariables() {
        // Reads the list type from the fragment arguments, so the fragment must be created with a
        // Bundle. Bundle.getInt gives 0 when "type" is missing, and 0 matches no case in load(),
        // so nothing would be requested.
        type = getArguments().getInt("type");
        orderAdapter = new OrderAdapter(orders, mActivity);
        orderAdapter.setOnOrderViewsClick(this);
        adapter = new LoadMoreWrapper(orderAdapter);
        mRecyclerView.setAdapter(adapter);

        // Endless scroll: when the end of the list is reached, the next page is requested unless
        // an earlier page came back empty or a page request is still pending.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (!isNoMore && !isLoading) {
                    //底部显示加载更多
                    adapter.setLoadState(1);
                    // isRefresh false makes onHttpRequest append this page instead of clearing the
                    // list.
                    isRefresh = false;
                    load();
                    isLoading = true;
                }
            }
        });
    }

    @Override
    protected void fetchData() {
        // Only the countdown timer starts here; the list itself is first loaded from
        // onVisibleToUserChanged.
        countDown();
    }

    @Override
    protected void showProgressDialog() {
        // One loading dialog is created lazily and reused. It cannot be cancelled by touch or
        // back, so it stays until a response or error path calls dismissProgressDialog.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mActivity, R.style.loading_dialog);
        }
        loadingDialog.show();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
    }

    // 为 false 时，下次可见不刷新列表
    boolean isVisibleRefresh = true;

    /**
     * isVisibleRefresh, declared just above, is cleared by image-browser and picture-proof
     * callbacks so that coming back from those screens keeps the list as it is. The first visible
     * event always refreshes; later ones refresh only for types below 5 (assigned, waiting,
     * delivering) and only while isVisibleRefresh is true, e.g. the delivered tab (type 5) loads
     * only the first time it is shown.
     */
    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        super.onVisibleToUserChanged(isVisibleToUser, invokeInResumeOrPause);
        if (isVisibleToUser) {
            if (!isLoadedFirstly) {
                onRefresh();
                isLoadedFirstly = true;
            } else if (type < 5 && isVisibleRefresh) {
                onRefresh();
            }
            // A skipped refresh is a one-time skip: the flag is set back to true so the next
            // visibility reloads again.
            if (!isVisibleRefresh) {
                isVisibleRefresh = true;
            }
        }
    }

    /**
     * 定时刷新订单倒计时
     */
    private void countDown() {
        // Ticks once a second on the main thread for the life of the fragment. It changes the
        // Order objects in place and then redraws their rows with a payload, so the adapter can
        // update only the time views.
        Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Kept so onDestroy can stop the timer; without it the subscription would
                        // keep running after the fragment is gone.
                        countDownDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        // TreeSet keeps each position once and in ascending order, even though
                        // both loops may add the same index.
                        Set<Integer> changedItemPositions = new TreeSet<>();
                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            // count_down only goes down while positive, so it stops at 0; e.g. 3
                            // becomes 2 after one tick and 0 stays 0.
                            if (order.getCount_down() > 0) {
                                order.setCount_down(order.getCount_down() - 1);
                                changedItemPositions.add(i);
                            }
                        }

                        // out_time_type 1 adds a second to out_times and -1 takes one away; any
                        // other value leaves it unchanged. Either way every row is marked as
                        // changed, so each tick notifies every row, e.g. type 1 with out_times 10
                        // shows 11 after one tick.
                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            int out_time_type = order.getOut_time_type();
                            if (out_time_type != -1) {
                                if (out_time_type == 1) {//超时时间增加
                                    order.setOut_times(order.getOut_times() + 1);
                                }
                            } else {//超时时间减少
                                order.setOut_times(order.getOut_times() - 1);
                            }
                            changedItemPositions.add(i);
                        }
                        for (Integer id : changedItemPositions) {
                            // The "TimeChange" payload is passed to the adapter with the row
                            // position, so it can rebind part of the row instead of the whole
                            // item.
                            adapter.notifyItemChanged(id, "TimeChange");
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

    @Override
    protected void onHttpRequest(int requestCode, JSONObject jsonObject) {
        // Runs for every request code, so the loading dialog and the pull-to-refresh spinner are
        // cleared before any checks or early returns.
        dismissProgressDialog();
        mRefreshLayout.setRefreshing(false);
        // Set before the null check, so a failed or empty list load still unlocks the actions.
        if (requestCode == GET_ASSIGN_ORDERS || requestCode == GET_WAIT_ORDERS ||
                requestCode == GET_SEND_ORDERS || requestCode == GET_OVER_ORDERS
                || requestCode == GET_REPEAL_ORDERS || requestCode == GET_HISTORY_ORDERS) {
            isLoadedComplete = true;
        }
        if (jsonObject == null) {
            CommonUtils.toast("网络异常");
            return;
        }

        // Any code other than 200 shows the server's message and leaves the list unchanged.
        if (jsonObject.getIntValue("code") != 200) {
            CommonUtils.toast(jsonObject.getString("message"));
            return;
        }

        switch (requestCode) {
            case GET_HISTORY_ORDERS:
            case GET_ASSIGN_ORDERS://指派中订单
            case GET_WAIT_ORDERS://待取餐
            case GET_SEND_ORDERS://配送中
            case GET_OVER_ORDERS://已送达
            case GET_REPEAL_ORDERS://已撤销
                isLoading = false;
                // The data object holds "order_stat", an array of counts for the tab badges, and
                // "orders", the page of orders parsed into Order.
                JSONObject object = JSON.parseObject(jsonObject.getString("data"));
                JSONArray stats = JSON.parseArray(object.getString("order_stat"));
                // Assigned orders post count index 1 to OpenOrdersFragment's second badge; waiting
                // and delivering orders post indexes 0 and 1 to MyOrdersFragment's two badges;
                // delivered, revoked and history post nothing.
                switch (requestCode) {
                    case GET_ASSIGN_ORDERS:
                        EventBus.getDefault().post(new MessageEvent("OpenOrdersFragment.changeDot1", stats.getString(1)));
                        break;
                    case GET_WAIT_ORDERS:
                    case GET_SEND_ORDERS:
                        EventBus.getDefault().post(new MessageEvent("MyOrdersFragment.changeDot0", stats.getString(0)));
                        EventBus.getDefault().post(new MessageEvent("MyOrdersFragment.changeDot1", stats.getString(1)));
                        break;

                    case GET_OVER_ORDERS:
                        break;
                }
                List<Order> orderList = JSON.parseArray(object.getString("orders"), Order.class);
                // On a refresh the old list is cleared first, so even an empty page 1 removes the
                // rows shown before.
                if (isRefresh) {
                    orders.clear();
                    adapter.notifyDataSetChanged();
                }
                // An empty first page shows the placeholder and returns early, leaving the footer
                // state, mPage and isNoMore as they were.
                if (isRefresh && orderList.size() == 0) {
                    llNoOrder.setVisibility(View.VISIBLE);
                    return;
                } else {
                    llNoOrder.setVisibility(View.GONE);
                }
                // An empty later page means paging has ended: the footer shows its end state and
                // onLoadMore stops asking.
                if (orderList.size() == 0) {
                    // 没有更多数据
                    adapter.setLoadState(3);
                    isNoMore = true;
                    return;
                }

                // removeAll compares with Order.equals, so orders already listed that match the
                // new page are taken out and added again at the end, with no duplicates; e.g. list
                // A,B plus page B,C gives A,B,C.
                orders.removeAll(orderList);
                orders.addAll(orderList);
                adapter.notifyDataSetChanged();
                // 加载完成
                adapter.setLoadState(2);
                // mPage grows only after a non-empty page, so the next load-more asks for the page
                // after this one.
                mPage++;
                isNoMore = false;
                break;

            case GRAB_ORDER:
                // A grab may come from the detail dialog, so it is closed before the list is
                // reloaded.
                if (orderDialog != null && orderDialog.isVisible()) {
                    orderDialog.dismiss();
                }
                CommonUtils.toast("抢单成功");
                onRefresh();
                // Cleared after onRefresh starts the reload, so further actions wait for the new
                // list response.
                isLoadedComplete = false;
                break;

            case ACCEPT_ORDER:
                if (orderDialog != null && orderDialog.isVisible()) {
                    orderDialog.dismiss();
                }
                CommonUtils.toast("收单成功");
                onRefresh();
                isLoadedComplete = false;
                break;
            case DENY_ORDER:
                // Deny does not open the detail dialog, so there is nothing to dismiss here.
                CommonUtils.toast("拒单成功");
                onRefresh();
                isLoadedComplete = false;
                break;
        }
    }

    /**
     * Builds the GET for the current page and type. Type 2 also sends the courier position as
     * "longitude,latitude"; the other types send only the page. A type outside 2 to 7 sends
     * nothing.
     */
    private void load() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPage));
        switch (type) {
            case 2:
                params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                        "," + GlobalVariables.INSTANCE.getLatitude());
                doHttp(GET_ASSIGN_ORDERS, HttpMethod.GET, UrlConstants.GET_ASSIGN_ORDERS, params, OrdersFragment.class);
                break;
            case 3:
                doHttp(GET_WAIT_ORDERS, HttpMethod.GET, UrlConstants.GET_WAIT_ORDERS_TRANS, params, OrdersFragment.class);
                break;
            case 4:
                doHttp(GET_SEND_ORDERS, HttpMethod.GET, UrlConstants.GET_SEND_ORDERS, params, OrdersFragment.class);
                break;
            case 5:
                doHttp(GET_OVER_ORDERS, HttpMethod.GET, UrlConstants.GET_OVER_ORDERS, params, OrdersFragment.class);
                break;
            case 6:
                doHttp(GET_REPEAL_ORDERS, HttpMethod.GET, UrlConstants.GET_REPEAL_ORDERS, params, OrdersFragment.class);
                break;
            case 7:
                doHttp(GET_HISTORY_ORDERS, HttpMethod.GET, UrlConstants.GET_HISTORY_ORDERS, params, OrdersFragment.class);
                break;

        }

    }

    @Override
    public void onRefresh() {
        // For the assigned tab (type 2), any saved "state" other than "0" shows the resting panel
        // instead of a list. In that case the list is emptied, both OpenOrdersFragment badges are
        // set to "0", the spinner stops and no request is sent.
        if (!"0".equals(SharedPreferenceUtil.getString("state")) && type == 2) {
            orders.clear();
            // adapter is created in initVariables, so it is checked before being notified.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            llResting.setVisibility(View.VISIBLE);
            llNoOrder.setVisibility(View.GONE);
            EventBus.getDefault().post(new MessageEvent("OpenOrdersFragment.changeDot0", "0"));
            EventBus.getDefault().post(new MessageEvent("OpenOrdersFragment.changeDot1", "0"));
            mRefreshLayout.setRefreshing(false);
            return;
        }
        llResting.setVisibility(View.GONE);
        //调接口
        mRefreshLayout.setRefreshing(true);
        // Starts over from page 1 and marks the response as a replacement, so onHttpRequest clears
        // the old rows first.
        mPage = 1;
        isRefresh = true;
        load();
    }

    @Override
    public void onClickContent(int position) {
        // Same guard as most row actions: nothing runs until a list response has arrived after the
        // last change.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        // A position past the end means the row is out of date, e.g. 3 orders and position 3 gives
        // 2 < 3, so the list is reloaded instead of opening anything.
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        // Opens the detail dialog with a copy of the order in its arguments. A delay chosen in the
        // dialog is written back to the list item at the same position; the catch covers a list
        // that has shrunk in the meantime.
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
        orderDialog.show(getChildFragmentManager(), "OrderDetailsDialog");
    }

    @Override
    public void onGrabOrder(int position) {
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        // Compares the user's delayed_grab_order setting with the order's delayTime. When they are
        // equal the grab is sent at once with the courier position; otherwise the detail dialog
        // opens as in onClickContent, where delayTime can be changed through the callback.
        if (GlobalVariables.INSTANCE.getUser().getDelayed_grab_order() == orders.get(position).getDelayTime()) {
            showProgressDialog();
            HashMap<String, String> params = new HashMap<>();
            params.put("order_id", orders.get(position).getOrder_id());
            params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                    "," + GlobalVariables.INSTANCE.getLatitude());
            doHttp(GRAB_ORDER, HttpMethod.POST, UrlConstants.GRAB_ORDER, params, OrdersFragment.class);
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
            orderDialog.show(getChildFragmentManager(), "OrderDetailsDialog");
        }
    }

    @Override
    public void onAcceptOrder(int position) {
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        // Accept sends the order id and the courier position; the reply is handled under
        // ACCEPT_ORDER in onHttpRequest.
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orders.get(position).getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(ACCEPT_ORDER, HttpMethod.POST, UrlConstants.ACCEPT_ORDER, params, OrdersFragment.class);
    }

    @Override
    public void onDenyOrder(int position) {
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orders.get(position).getOrder_id());
        // Deny sends only the order id, without the courier position.
        doHttp(DENY_ORDER, HttpMethod.POST, UrlConstants.DENY_ORDER, params, OrdersFragment.class);
    }

    //到店
    @Override
    public void onArriveOrder(int position) {
        // Marks arrival at the pickup point after the usual guards; the first attempt is never
        // forced.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        arriveOrder(position, false);
    }

    /**
     * Posts arrival with the order id, position and is_force_arrive. It is tagged with the class,
     * so onDestroy's cancelTag cancels it if pending. Code 214 opens a confirm dialog, and "继续"
     * sends the same request again with isForce true; success reloads the list and locks actions
     * until it arrives.
     */
    final void arriveOrder(int position, boolean isForce) {
        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.ARRIVE_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .addParams("order_id", orders.get(position).getOrder_id())
                .addParams("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                        "," + GlobalVariables.INSTANCE.getLatitude())
                .addParams("is_force_arrive", isForce ? "1" : "0")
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
                            CommonUtils.toast("到店成功");
                            onRefresh();
                            isLoadedComplete = false;
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("提示")
                                    .setMessage("未在确认到店范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", (dialog, which) -> {
                                        arriveOrder(position, true);
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("取消", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }

    //离店
    @Override
    public void onLeaveSendOrder(int position) {
        // Marks leaving after the usual guards; the first attempt is never forced.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        leaveSendOrder(position, false);
    }

    /**
     * Same flow as arriveOrder, but posts to LEAVE_SEND_ORDER with is_force_leave, and the 214
     * dialog text differs. A confirmed retry calls this method again with isForce true.
     */
    final void leaveSendOrder(int position, boolean isForce) {
        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.LEAVE_SEND_ORDER)
                .headers(CommonUtils.getHeader())
                .tag(OrdersFragment.class)
                .addParams("order_id", orders.get(position).getOrder_id())
                .addParams("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                        "," + GlobalVariables.INSTANCE.getLatitude())
                .addParams("is_force_leave", isForce ? "1" : "0")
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
                            CommonUtils.toast("离店成功");
                            onRefresh();
                            isLoadedComplete = false;
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("提示")
                                    .setMessage("未在子餐柜附近内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", (dialog, which) -> {
                                        leaveSendOrder(position, true);
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("取消", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }

    @Override
    public void onOverOrder(Order order) {
        // Receives the Order itself instead of a position, so there is no bounds check, only the
        // loading guard.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        // The confirm text depends on abnormal_status: a value of 2 uses the warning that the
        // order is already marked abnormal.
        String message = order.getAbnormal_status() == 2 ? "订单已标记异常，请确认是否已送达指定位置？" : "请确认是否已送达指定位置？";
        new AlertDialog.Builder(mActivity)
                .setTitle("确认送达")
                .setMessage(message)
                .setPositiveButton("确认", (dialog, which) -> {
                    dialog.dismiss();
                    // When need_calc_status is "1", confirming opens AddOrderInfoActivity with the
                    // id and price and sends no delivery request here.
                    if ("1".equals(order.getNeed_calc_status())) {//需要订单改价
                        Intent intent = new Intent(mActivity, AddOrderInfoActivity.class);
                        intent.putExtra("order_id", order.getOrder_id());
                        intent.putExtra("order_price", order.getOrder_price());
                        startActivity(intent);
                        return;
                    }
                    // A nonzero picture_proof setting requires a photo first: the dialog calls
                    // sendOrder after its upload, and navigating elsewhere from it clears
                    // isVisibleRefresh so the return does not reload the list.
                    if (GlobalVariables.INSTANCE.getUser().getPicture_proof() != 0) {
                        Bundle arguments = new Bundle();
                        arguments.putString("order_id", order.getOrder_id());
                        picCertificateDialog = PicCertificateDialog.newInstance(arguments);
                        picCertificateDialog.setIPicCertificate(new PicCertificateDialog.IPicCertificate() {
                            @Override
                            public void onUploadOver() {
                                sendOrder(order, false);
                            }

                            @Override
                            public void goToOtherPage() {
                                isVisibleRefresh = false;
                            }
                        });
                        picCertificateDialog.show(getChildFragmentManager(), "PicCertificateDialog");
                    } else {
                        sendOrder(order, false);
                    }


                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Posts delivery to OVER_ORDER with the order id, position and is_force_over. 200 reloads the
     * list; 202 opens the receipt-code dialog, whose confirm and voice buttons call onConfirm and
     * onSendVoice with the same order; 214 asks to continue and sends again with the force flag;
     * other codes show the server message.
     */
    final void sendOrder(Order order, boolean is_force) {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                "," + GlobalVariables.INSTANCE.getLatitude());
        params.put("is_force_over", is_force ? "1" : "0");
        OkHttpUtils.post().url(UrlConstants.OVER_ORDER)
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
                            onRefresh();
                            isLoadedComplete = false;
                        } else if (response.getIntValue("code") == 202) {
                            Bundle arguments = new Bundle();
                            // The receipt-code dialog gets an empty arguments Bundle; the order is
                            // kept by the callbacks below instead.
                            receiptCodeDialog = ReceiptCodeDialog.newInstance(arguments);
                            receiptCodeDialog.setIReceiptClick(new ReceiptCodeDialog.IReceiptCodeClick() {
                                @Override
                                public void onConfirm(String code) {
                                    OrdersFragment.this.onConfirm(order, code);
                                }

                                @Override
                                public void onSendVoice() {
                                    OrdersFragment.this.onSendVoice(order);
                                }
                            });
                            receiptCodeDialog.show(getChildFragmentManager(), "ReceiptCodeDialog");
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("提示")
                                    .setMessage("未在确认送达范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", (dialog, which) -> {
                                        sendOrder(order, true);
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("取消", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            CommonUtils.toast(response.getString("message"));
                        }
                    }
                });
    }


    public void onConfirm(Order order, String code) {
        // Guarded like the other actions, then sends the entered code without force.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        receiptCodeConfirm(order, code, false);
    }

    /**
     * Sends delivery to the same OVER_ORDER endpoint, this time with receive_code. Success
     * dismisses the receipt-code dialog and reloads; 214 asks to continue and repeats with
     * is_force_over "1"; other errors are shown inside the dialog so the courier can type the code
     * again.
     */
    final void receiptCodeConfirm(Order order, String code, boolean is_force) {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("receive_code", code);
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                "," + GlobalVariables.INSTANCE.getLatitude());
        params.put("is_force_over", is_force ? "1" : "0");
        OkHttpUtils.post().url(UrlConstants.OVER_ORDER)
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
                            receiptCodeDialog.dismiss();
                            onRefresh();
                            isLoadedComplete = false;
                        } else if (response.getIntValue("code") == 214) {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("提示")
                                    .setMessage("未在确认送达范围内，继续操作将标记异常订单")
                                    .setPositiveButton("继续", (dialog, which) -> {
                                        receiptCodeConfirm(order, code, true);
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("取消", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        } else {
                            receiptCodeDialog.setErrorMessage(response.getString("message"));
                        }
                    }
                });
    }

    /**
     * Asks the server to send the receive code by voice for this order. The reply is a plain
     * string parsed here, and a JSONException falls back to the network toast.
     */
    public void onSendVoice(Order order) {
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.SEND_RECEIVE_CODE_VOICE)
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
                            JSONObject object = JSON.parseObject(response);
                            if (object.getIntValue("code") == 200) {
                                CommonUtils.toast("发送成功");
                            } else {
                                CommonUtils.toast(object.getString("message"));
                            }
                        } catch (JSONException e) {
                            CommonUtils.toast("网络异常");
                        }

                    }
                });
    }

    @Override
    public void onLookAddress(int position) {
        // Same guards as other row actions, then passes the whole order as an extra to the address
        // screen.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        Intent intent = new Intent(mActivity, LookAddressActivity.class);
        intent.putExtra("order", orders.get(position));
        startActivity(intent);
    }

    //开始导航
    @Override
    public void onNavigateStart(Order order) {
        // get_tag is read as "first,second" and the parts go to the "lo" and "ln" extras as
        // doubles, e.g. "120.1,30.2" gives 120.1 and 30.2; when it is null or empty, the screen
        // opens without coordinates. isgetorder 1 marks the pickup leg.
        String get_tag = order.getGet_tag();
        Intent intent = new Intent(mActivity, DaoHangActivity.class);
        if (get_tag != null && !get_tag.isEmpty()) {
            intent.putExtra("lo", Double.parseDouble(get_tag.split(",")[0]));
            intent.putExtra("ln", Double.parseDouble(get_tag.split(",")[1]));
        }
        intent.putExtra("isgetorder", 1);
        intent.putExtra("address", order.getGet_address());
        startActivity(intent);
    }

    //结束导航
    @Override
    public void onNavigateEnd(Order order) {
        // Unlike the pickup leg, a missing customer_tag stops here with a toast. Otherwise it is
        // split the same way and isgetorder 2 marks the delivery leg.
        String customer_tag = order.getCustomer_tag();
        if (TextUtils.isEmpty(customer_tag)) {
            CommonUtils.toast("没有送达坐标，没法导航");
            return;
        }
        Intent intent = new Intent(mActivity, DaoHangActivity.class);
        intent.putExtra("lo", Double.parseDouble(customer_tag.split(",")[0]));
        intent.putExtra("ln", Double.parseDouble(customer_tag.split(",")[1]));
        intent.putExtra("isgetorder", 2);
        intent.putExtra("address", order.getCustomer_address());
        startActivity(intent);
    }

    //显示二维码
    @Override
    public void onShowReceiptMoneyQR(Order order) {
        // Only the order id is passed to the QR dialog; no loading guard is applied.
        Bundle arguments = new Bundle();
        arguments.putString("order_id", order.getOrder_id());
        ReceiptMoneyQRDialog.newInstance(arguments)
                .show(getChildFragmentManager(), "ReceiptMoneyQRDialog");
    }

    //发送信息
    @Override
    public void onSendMessage(int position) {
        // Has the bounds check but no loading guard. The dialog is added through a transaction
        // with commitAllowingStateLoss, so adding it after the state has been saved does not
        // throw.
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable("order", orders.get(position));
        sendMessageNorDialog = SendMessageNorDialog.newInstance(arguments);
        sendMessageNorDialog.setOnClick(this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(sendMessageNorDialog, "SendMessageNorDialog");
        ft.commitAllowingStateLoss();
    }

    //详情抢单
    @Override
    public void onDialogGrab(Order order) {
        // Grab from inside the detail dialog: it uses the dialog's Order directly, so there is no
        // bounds check. The GRAB_ORDER response then dismisses the dialog.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(GRAB_ORDER, HttpMethod.POST, UrlConstants.GRAB_ORDER, params, OrdersFragment.class);
    }

    //详情收单
    @Override
    public void onDialogAccept(Order order) {
        // Accept from inside the detail dialog; the ACCEPT_ORDER branch of onHttpRequest dismisses
        // the dialog and reloads.
        if (!isLoadedComplete) {
            CommonUtils.toast("正在加载订单中");
            return;
        }
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", order.getOrder_id());
        params.put("courier_tag", GlobalVariables.INSTANCE.getLongitude() +
                "," + GlobalVariables.INSTANCE.getLatitude());
        doHttp(ACCEPT_ORDER, HttpMethod.POST, UrlConstants.ACCEPT_ORDER, params, OrdersFragment.class);
    }

    /**
     * Offers a call chooser built from the order's merchant (get_tel) and customer (customer_tel)
     * numbers. No loading guard is applied, only the bounds check.
     */
    @Override
    public void onContact(int position) {
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        // The branches depend on which of the two phone numbers is empty. With both empty only the
        // toast is shown. In each dialog "取消" is the last item, at index 2 or 1, and tels line up
        // with channels without it.
        if (orders.get(position).getCustomer_tel().isEmpty() &&
                orders.get(position).getGet_tel().isEmpty()) {
            CommonUtils.toast("没有商户和客户电话号码");
        }
        if (!orders.get(position).getCustomer_tel().isEmpty() &&
                !orders.get(position).getGet_tel().isEmpty()) {
            String[] channels = new String[]{
                    "商户电话：" + orders.get(position).getGet_tel(),
                    "客户电话：" + orders.get(position).getCustomer_tel(),
                    "取消"
            };
            String[] tels = new String[]{
                    orders.get(position).getGet_tel(),
                    orders.get(position).getCustomer_tel(),
            };
            new AlertDialog.Builder(mActivity)
                    .setTitle("拨打电话")
                    .setItems(channels, (dialog, which) -> {
                        // With both numbers, which 0 calls tels[0], the merchant, 1 calls tels[1],
                        // the customer, and 2 is the cancel item.
                        if (which == 2) {
                            dialog.dismiss();
                            return;
                        }
                        CommonUtils.call(mActivity, tels[which]);
                        dialog.dismiss();
                    })
                    .show();
        }
        if (orders.get(position).getCustomer_tel().isEmpty() &&
                !orders.get(position).getGet_tel().isEmpty()) {
            String[] channels = new String[]{
                    "商户电话：" + orders.get(position).getGet_tel(),
                    "取消"
            };
            String[] tels = new String[]{
                    orders.get(position).getGet_tel(),
            };
            new AlertDialog.Builder(mActivity)
                    .setTitle("拨打电话")
                    .setItems(channels, (dialog, which) -> {
                        // With a single number, index 0 is that number and index 1 is cancel, so
                        // tels needs only one entry.
                        if (which == 1) {
                            dialog.dismiss();
                            return;
                        }
                        CommonUtils.call(mActivity, tels[which]);
                        dialog.dismiss();
                    })
                    .show();
        }
        if (!orders.get(position).getCustomer_tel().isEmpty() &&
                orders.get(position).getGet_tel().isEmpty()) {
            String[] channels = new String[]{
                    "客户电话：" + orders.get(position).getCustomer_tel(),
                    "取消"
            };
            String[] tels = new String[]{
                    orders.get(position).getCustomer_tel()
            };
            new AlertDialog.Builder(mActivity)
                    .setTitle("拨打电话")
                    .setItems(channels, (dialog, which) -> {
                        if (which == 1) {
                            dialog.dismiss();
                            return;
                        }
                        CommonUtils.call(mActivity, tels[which]);
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * Opens the detail screen with the order's status and id. It starts the activity through
     * mActivity instead of the fragment, so the result is not routed back to this fragment.
     */
    @Override
    public void onIntoOrderDetails(int position) {
        if ((orders.size() - 1) < position) {
            onRefresh();
            return;
        }
        Intent intent = new Intent(mActivity, OrderDetailNorActivity.class);
        intent.putExtra("status", orders.get(position).getStatus());
        intent.putExtra("order_id", orders.get(position).getOrder_id());
        mActivity.startActivity(intent);
    }

    /**
     * 存餐柜
     */
    @Override
    public void onPutMeal(Order order) {
        // Opens the locker list with the id under the key "orderId", unlike the "order_id" key
        // used by the other screens here.
        Intent intent = new Intent(mActivity, MealBoxListActivity.class);
        intent.putExtra("orderId", order.getOrder_id());
        startActivity(intent);
    }

    /**
     * 取消打开餐柜
     */
    @Override
    public void onCancelPutMeal(Order order) {
        // Asks for confirmation first; only "确认" sends the cancel request.
        new AlertDialog.Builder(mActivity)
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
                })
                .show();
    }

    /**
     * 取消放餐
     */
    private void cancelPutMeal(String orderId) {
        // The loading dialog is left up on success, because loopCheckResult keeps polling for the
        // locker result and dismisses it when polling ends. This request has no tag, so
        // onDestroy's cancelTag does not cancel it.
        showProgressDialog();
        OkHttpUtils.post().url(UrlConstants.CANCEL_PUT_MEAL)
                .headers(CommonUtils.getHeader())
                .addParams("order_id", orderId)
                .build().execute(new JSONCallBack() {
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
                } else if (response.getIntValue("code") != 200) {
                    CommonUtils.toast(response.getString("message"));
                    dismissProgressDialog();
                } else {
                    JSONObject data = response.getJSONObject("data");
                    loopCheckResult(data.getString("cupboard_order_id"));
                }
            }
        });
    }

    /**
     * 轮询检查结果
     */
    private void loopCheckResult(String cupboard_order_id) {
        // Polls at once and then every 3 seconds. Each tick sends a new request without waiting
        // for the previous one. operate_result "1" reloads the list and stops polling; "0" reports
        // failure and stops. Any other value keeps polling with the progress dialog still up.
        // Network errors and non-200 codes dismiss the dialog and stop polling too. A new loop
        // stops the one before it.
        Observable.interval(0, 3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                if (loopDisposable != null) loopDisposable.dispose();
                loopDisposable = d;
            }

            @Override
            public void onNext(@NonNull Long aLong) {
                // Polling requests carry no tag; they stop only through the disposable, which also
                // cuts ticks that have not fired yet.
                OkHttpUtils.post().url(UrlConstants.GET_OPEN_BOX_RESULT).headers(CommonUtils.getHeader()).addParams("cupboard_order_id",
                        cupboard_order_id).build().execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        CommonUtils.toast("网络异常");
                        if (loopDisposable != null) loopDisposable.dispose();
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        if (response == null) {
                            dismissProgressDialog();
                            CommonUtils.toast("网络异常");
                            if (loopDisposable != null) loopDisposable.dispose();
                        } else if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                            dismissProgressDialog();
                            if (loopDisposable != null) loopDisposable.dispose();
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            String result = data.getString("operate_result");
                            // "1" and "0" are checked one after the other; any other value does
                            // neither, so the next tick asks again.
                            if (result.equals("1")) {
                                //重新加载数据
                                dismissProgressDialog();
                                OrdersFragment.this.onRefresh();
                                if (loopDisposable != null) loopDisposable.dispose();
                            }
                            if (result.equals("0")) {
                                CommonUtils.toast("打开柜门失败，请重试");
                                dismissProgressDialog();
                                if (loopDisposable != null) loopDisposable.dispose();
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

    /**
     * Called by the detail dialog's close action; it dismisses the dialog that this fragment last
     * created.
     */
    @Override
    public void onClose() {
        orderDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Stops the one-second countdown, cancels every pending request tagged with this class and
        // ends the EventBus registration from initViews. The locker poll is stopped separately in
        // onDestroyView.
        if (countDownDisposable != null) countDownDisposable.dispose();

        OkHttpUtils.getInstance().cancelTag(OrdersFragment.class);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the empty placeholder uses this listener; tapping it reloads the list.
        switch (v.getId()) {
            case R.id.ll_no_order:
                onRefresh();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pushRefresh(MessageEvent event) {
        // Reloads only when the action matches, the fragment is visible and it shows assigned
        // orders (type 2). It also sets isVisibleRefresh back to true, so a pending skip does not
        // hide a reload on the next visibility.
        if (event.action.equals("OrdersFragment.pushRefresh") &&
                isVisibleToUser() && type == 2) {
            onRefresh();
            isVisibleRefresh = true;
        }
    }

    //=========发送信息==========
    @Override
    public void sendMessage(String orderId, String tel, String templateId) {
        showProgressDialog();
        // Only the first number is sent: text before the first "_" or, failing that, before the
        // first ",", e.g. "123_4" sends "123" and "12,34" sends "12".
        if (tel.contains("_")) {
            tel = tel.split("_")[0];
        } else if (tel.contains(",")) {
            tel = tel.split(",")[0];
        }
        OkHttpUtils.post().url(UrlConstants.SEND_VOICE_NOTICE)
                .headers(CommonUtils.getHeader())
                .addParams("tel", tel)
                .addParams("template_id", templateId)
                .addParams("order_id", orderId)
                .tag(OrdersFragment.class)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                CommonUtils.toast("网络异常");
                dismissProgressDialog();
            }

            @Override
            public void onResponse(String response, int id) {
                dismissProgressDialog();
                try {
                    JSONObject object = JSON.parseObject(response);
                    if (object.getIntValue("code") == 200) {
                        CommonUtils.toast("发送成功");
                        // On success the message dialog is closed with state loss allowed, since
                        // the reply may arrive after the fragment's state has been saved.
                        sendMessageNorDialog.dismissAllowingStateLoss();
                    } else {
                        CommonUtils.toast(object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonUtils.toast("网络异常");
                }
            }
        });
    }

    //跳转页面
    @Override
    public void onImageBrowser() {
        // Opening the image browser from a row clears isVisibleRefresh, so coming back from it
        // does not reload the list.
        isVisibleRefresh = false;
    }

    @Override
    public void onDialogImageBrowser() {
        // Same as onImageBrowser, for the image browser opened from the detail dialog.
        isVisibleRefresh = false;
    }

    @Override
    public void onDestroyView() {
        // Stops the locker poll together with the views, since its callbacks dismiss the dialog
        // and reload the list.
        if (loopDisposable != null) {
            loopDisposable.dispose();
        }
        super.onDestroyView();
    }
}
