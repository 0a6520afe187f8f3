/*
 * Runs the courier's main screen: a ViewPager with one OrdersFragment for each order type in
 * TYPES, tab labels kept in step with the pager, four count badges fed by EventBus messages, and a
 * duty switch backed by the stored "state" preference. Switch clicks and "getUserInfo" events go
 * through doHttp. onHttpRequest writes the server's answer to preferences and the global user
 * before setting the switch, so after each reply the switch shows the stored state. A successful
 * state change posts a refresh event for the fragments.
 */
package com.evsatro.normalMode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivono.LocationService;
import com.example.runfastpeisong.R;
import com.evsatro.activity.MsgRingSettingActivity;
import com.evsatro.activity.OrderSettingActivity;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.MessageEvent;
import com.evsatro.model.User;
import com.evsatro.normalMode.fragments.OrdersFragment;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.PushHelper;
import com.evsatro.util.SharedPreferenceUtil;
import com.evsatro.views.DepositDialog;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen after login: one OrdersFragment per order type in a pager, tabs with the
 * counts the fragments post, and the on/off-duty switch.
 */
public class NormalModeActivity extends BaseActivity {
    /**
     * The order type handed to the fragment at each pager position; TAB_IDS must list the tab
     * views in the same order and length, since both are indexed by position.
     */
    private static final int[] TYPES = {2, 3, 4, 5, 6, 7};
    private static final int[] TAB_IDS = {R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4,
            R.id.tv_tab_5, R.id.tv_tab_6, R.id.tv_tab_7};

    /**
     * Request codes that tell the two doHttp replies apart in onHttpRequest.
     */
    private final int GET_COURIER_INFO = 1;
    private final int SET_WORK_STATE = 2;

    private ViewPager viewPager;
    private TextView[] tvTabs = new TextView[TYPES.length];
    /**
     * Badges for the counts the fragments post; each one is driven by a single event action in
     * onMessageEvent.
     */
    private TextView tvOpenDot, tvDot2, tvDot3, tvDot4;
    private Switch swWork;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_normal_mode);
        viewPager = findViewById(R.id.view_pager);
        tvOpenDot = findViewById(R.id.tv_open_dot);
        tvDot2 = findViewById(R.id.tv_dot_2);
        tvDot3 = findViewById(R.id.tv_dot_3);
        tvDot4 = findViewById(R.id.tv_dot_4);
        swWork = findViewById(R.id.sw_work);
        for (int i = 0; i < TYPES.length; i++) {
            // A final copy of the index, so each tab's click lambda jumps to its own page.
            final int index = i;
            tvTabs[i] = findViewById(TAB_IDS[i]);
            tvTabs[i].setOnClickListener(v -> viewPager.setCurrentItem(index));
        }
        findViewById(R.id.tv_search).setOnClickListener(v ->
                startActivity(new Intent(this, SearchOrderActivity.class)));
        findViewById(R.id.tv_order_setting).setOnClickListener(v ->
                startActivity(new Intent(this, OrderSettingActivity.class)));
        findViewById(R.id.tv_msg_setting).setOnClickListener(v ->
                startActivity(new Intent(this, MsgRingSettingActivity.class)));
        // A click has already flipped the switch; the request asks for the new state, and a
        // refusal flips it back. setChecked from code does not come through here.
        swWork.setOnClickListener(v -> setWorkState(swWork.isChecked() ? "0" : "1"));
    }

    @Override
    protected void initVariables() {
        EventBus.getDefault().register(this);
        // Checked means on duty, which is stored as "0"; any other or missing value shows the
        // switch as resting.
        swWork.setChecked("0".equals(SharedPreferenceUtil.getString("state")));
        // The default adapter behaviour drives setUserVisibleHint, which OrdersFragment follows.
        // Every page is kept alive, so no fragment view is torn down and made again.
        viewPager.setOffscreenPageLimit(TYPES.length - 1);
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for a
        // position, so the type argument is set once per page.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                OrdersFragment fragment = new OrdersFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", TYPES[position]);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return TYPES.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and tab clicks both end here, so the tab colours follow the page
                // whichever way it changed.
                selectTab(position);
            }
        });
        // onPageSelected does not fire for the first page, so the first tab's colour is set by
        // hand.
        selectTab(0);
    }

    @Override
    protected void fetchData() {
        // Location tracking and push tags begin once the main screen is created.
        startService(new Intent(this, LocationService.class));
        PushHelper.INSTANCE.setTags();
    }

    private void selectTab(int position) {
        for (int i = 0; i < tvTabs.length; i++) {
            // Only the selected tab is blue; all the others are reset, so no earlier selection
            // stays coloured.
            tvTabs[i].setTextColor(getResources().getColor(i == position ? R.color.text_blue : R.color.text_black));
        }
    }

    /**
     * state "0" is on duty, "1" resting.
     */
    private void setWorkState(String state) {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        // The new state is stored only after the server confirms it in onHttpRequest, and the
        // progress dialog stays up until that reply.
        params.put("state", state);
        doHttp(SET_WORK_STATE, HttpMethod.POST, UrlConstants.SET_WORK_STATE, params, NormalModeActivity.class);
    }

    /**
     * An empty count or "0" hides the badge.
     */
    private void setDot(TextView tvDot, String count) {
        // TextUtils.isEmpty also covers null, so a missing message hides the badge too.
        if (TextUtils.isEmpty(count) || "0".equals(count)) {
            tvDot.setVisibility(View.GONE);
        } else {
            tvDot.setText(count);
            tvDot.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Actions not listed here are ignored; for the badge cases the event's message carries the
        // count text.
        switch (event.action) {
            case "getUserInfo":
                // Refreshes the courier; the reply updates the global user, the stored user JSON
                // and the switch.
                doHttp(GET_COURIER_INFO, HttpMethod.GET, UrlConstants.GET_COURIER_INFO, null, NormalModeActivity.class);
                break;
            case "OpenOrdersFragment.changeDot0":
                setDot(tvOpenDot, event.message);
                break;
            case "OpenOrdersFragment.changeDot1":
                setDot(tvDot2, event.message);
                break;
            case "MyOrdersFragment.changeDot0":
                setDot(tvDot3, event.message);
                break;
            case "MyOrdersFragment.changeDot1":
                setDot(tvDot4, event.message);
                break;
        }
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        // Dismissed for every reply, including getUserInfo requests that never showed the dialog.
        dismissProgressDialog();
        if (response == null || response.getIntValue("code") != 200) {
            // A failed or refused change leaves the stored state, so the switch goes back to it.
            swWork.setChecked("0".equals(SharedPreferenceUtil.getString("state")));
            if (response == null) {
                CommonUtils.toast("网络异常");
            } else if (requestCode == SET_WORK_STATE && response.getIntValue("code") == 215) {
                // 215: the deposit is unpaid.
                new DepositDialog().show(getSupportFragmentManager(), "DepositDialog");
            } else {
                CommonUtils.toast(response.getString("message"));
            }
            return;
        }
        switch (requestCode) {
            case GET_COURIER_INFO:
                // The raw data JSON is stored as "user" and also parsed into the global User, so
                // both hold the same fields.
                String courier = response.getString("data");
                User user = JSON.parseObject(courier, User.class);
                GlobalVariables.INSTANCE.setUser(user);
                SharedPreferenceUtil.putString("user", courier);
                SharedPreferenceUtil.putString("state", user.getState());
                swWork.setChecked("0".equals(user.getState()));
                break;
            case SET_WORK_STATE:
                // The state the server sends back is stored, not the value that was sent; for
                // example, sending "1" and getting "1" back stores "1" and unchecks the switch.
                String state = response.getJSONObject("data").getString("state");
                SharedPreferenceUtil.putString("state", state);
                GlobalVariables.INSTANCE.getUser().setState(state);
                swWork.setChecked("0".equals(state));
                // The assigned list empties when resting and loads again when on duty.
                EventBus.getDefault().post(new MessageEvent("OrdersFragment.pushRefresh"));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels requests still in flight so their replies do not reach a destroyed screen;
        // unregistering stops further badge and user events.
        OkHttpUtils.getInstance().cancelTag(NormalModeActivity.class);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
