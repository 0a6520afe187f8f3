/*
 * Shows a menu of order-related settings; each row displays its current value and opens its own
 * settings screen when clicked. Every label is refreshed in onResume, from the cached user in
 * GlobalVariables, from the grab-button flag in GlobalVariables or, for the list style, from
 * SharedPreferences. Changes made on a sub-screen therefore appear on return. Nothing is fetched
 * from the network here, and initVariables and fetchData are left empty.
 */
package com.evsatro.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.util.SharedPreferenceUtil;

/**
 * Acts as the click listener for all seven rows and dispatches on the view id in onClick.
 */
public class OrderSettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btnBack;
    private TextView tvTitle;
    private LinearLayout llHandRefresh;
    private TextView tvHandRefreshStatus;
    private LinearLayout llSetGroupListStyle;
    private TextView tvGroupListStyle;
    private LinearLayout llSetGrabButtonStyle;
    private TextView tvGrabButtonStyle;
    private LinearLayout llGroupOrder;
    private TextView tvGroupOrder;
    private LinearLayout llCourierOrder;
    private TextView tvCourierOrder;
    private LinearLayout llShowOrderNote;
    private TextView tvShowOrderNote;
    private LinearLayout llOpenChat;
    private TextView tvOpenChat;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_setting);

        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        llHandRefresh = findViewById(R.id.ll_hand_refresh);
        tvHandRefreshStatus = findViewById(R.id.tv_hand_refresh_status);
        llSetGroupListStyle = findViewById(R.id.ll_set_group_list_style);
        tvGroupListStyle = findViewById(R.id.tv_group_list_style);
        llSetGrabButtonStyle = findViewById(R.id.ll_set_grab_button_style);
        tvGrabButtonStyle = findViewById(R.id.tv_grab_button_style);
        llGroupOrder = findViewById(R.id.ll_group_order);
        tvGroupOrder = findViewById(R.id.tv_group_order);
        llCourierOrder = findViewById(R.id.ll_courier_order);
        tvCourierOrder = findViewById(R.id.tv_courier_order);
        llShowOrderNote = findViewById(R.id.ll_show_order_note);
        tvShowOrderNote = findViewById(R.id.tv_show_order_note);
        llOpenChat = findViewById(R.id.ll_open_chat);
        tvOpenChat = findViewById(R.id.tv_open_chat);

        tvTitle.setText("订单相关设置");

        btnBack.setOnClickListener((view) -> {
            this.finish();
        });
        llSetGroupListStyle.setOnClickListener(this);
        llSetGrabButtonStyle.setOnClickListener(this);
        llHandRefresh.setOnClickListener(this);
        llGroupOrder.setOnClickListener(this);
        llCourierOrder.setOnClickListener(this);
        llShowOrderNote.setOnClickListener(this);
        llOpenChat.setOnClickListener(this);
    }

    @Override
    protected void initVariables() {

    }

    @Override
    protected void fetchData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHandRefreshStatus();
        loadGroupListStyle();
        loadGrabSwipeButton();
        loadGroupOrder();
        loadCourierOrder();
        loadShowOrderNote();
        loadOpenChat();
    }

    private void loadHandRefreshStatus() {
        // Only 1 counts as shown; any other value displays 不显示.
        if (GlobalVariables.INSTANCE.getUser().getHand_refresh_group_order() == 1) {
            tvHandRefreshStatus.setText("显示");
        } else {
            tvHandRefreshStatus.setText("不显示");
        }
    }

    private void loadGroupListStyle() {
        // Defaults to 0 when nothing is stored; a stored value other than 0 or 1 leaves the
        // label's previous text in place.
        int group_list_style = SharedPreferenceUtil.getInt("group_list_style",0);
        if (group_list_style == 0) {
            tvGroupListStyle.setText("按单显示");
        } else if (group_list_style == 1) {
            tvGroupListStyle.setText("按群显示");
        }
    }

    private void loadGrabSwipeButton() {
        if (GlobalVariables.INSTANCE.isGrabSwipeButton()) {
            tvGrabButtonStyle.setText("滑动抢单");
        } else {
            tvGrabButtonStyle.setText("点击抢单");
        }
    }

    private void loadGroupOrder(){
        // Codes arrive as strings; "0" and any unknown code both show 最新优先, so the default branch
        // mirrors case "0".
        switch (GlobalVariables.INSTANCE.getUser().getGroup_order()) {
            case "0":
                tvGroupOrder.setText("最新优先");
                break;
            case "1":
                tvGroupOrder.setText("最早优先");
                break;
            case "2":
                tvGroupOrder.setText("最近优先");
                break;
            default:
                tvGroupOrder.setText("最新优先");
                break;
        }
    }

    private void loadCourierOrder() {
        // This list has four codes, against three for group order; "0" and any unknown code both
        // show 状态最新优先.
        switch (GlobalVariables.INSTANCE.getUser().getCourier_order()){
            case "0":
                tvCourierOrder.setText("状态最新优先");
                break;
            case "1":
                tvCourierOrder.setText("最新优先");
                break;
            case "2":
                tvCourierOrder.setText("最早优先");
                break;
            case "3":
                tvCourierOrder.setText("最近优先");
                break;
            default:
                tvCourierOrder.setText("状态最新优先");
                break;
        }
    }

    private void loadShowOrderNote() {
        // Follows the same rule as the hand-refresh label: only 1 shows 显示.
        if (GlobalVariables.INSTANCE.getUser().getIs_show_order_note() == 1) {
            tvShowOrderNote.setText("显示");
        } else {
            tvShowOrderNote.setText("不显示");
        }
    }

    private void loadOpenChat() {
        // Reads the value that OpenChatSettingActivity writes back after a successful save.
        if (GlobalVariables.INSTANCE.getUser().getOpen_chat_func() == 1) {
            tvOpenChat.setText("显示");
        } else {
            tvOpenChat.setText("不显示");
        }
    }

    @Override
    public void onClick(View view) {
        // The back button has its own listener, so only the seven rows reach this switch; the
        // default branch ignores any other id.
        switch (view.getId()) {
            case R.id.ll_set_group_list_style:
                startActivity(new Intent(OrderSettingActivity.this, SetGroupListStyleActivity.class));
                break;
            case R.id.ll_set_grab_button_style:
                startActivity(new Intent(OrderSettingActivity.this, GrabSwipeButtonSettingActivity.class));
                break;
            case R.id.ll_hand_refresh:
                startActivity(new Intent(OrderSettingActivity.this, HandRefreshSettingActivity.class));
                break;
            case R.id.ll_group_order:
                startActivity(new Intent(OrderSettingActivity.this, GroupOrderSettingActivity.class));
                break;
            case R.id.ll_courier_order:
                startActivity(new Intent(OrderSettingActivity.this, CourierOrderSettingActivity.class));
                break;
            case R.id.ll_show_order_note:
                startActivity(new Intent(OrderSettingActivity.this, ShowOrderNoteSettingActivity.class));
                break;
            case R.id.ll_open_chat:
                startActivity(new Intent(OrderSettingActivity.this, OpenChatSettingActivity.class));
                break;
            default:
                break;
        }
    }
}
