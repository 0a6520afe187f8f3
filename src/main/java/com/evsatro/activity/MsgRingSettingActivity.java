/*
 * Shows the courier's push-notification and voice settings as eleven switches and keeps them in
 * step with the server. fetchData loads the config with getPushConfig, which sets every switch
 * through loadSwitchStatus and caches the raw data in GlobalVariables and SharedPreferences under
 * "pushConfig". Each switch click waits 700 ms. Then setPushConfig posts the state of all eleven
 * switches at once and reloads the config when the request ends, so the switches end up showing
 * what the server returned. A push-status label is updated from "setPushState" events received
 * through EventBus while the activity is registered, from initVariables until onDestroy.
 */
package com.evsatro.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.google.common.base.Objects;
import com.evsatro.application.RunFastApplication;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.jpush.TagAliasOperatorHelper;
import com.evsatro.model.MessageEvent;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.PushHelper;
import com.evsatro.util.SharedPreferenceUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MsgRingSettingActivity extends BaseActivity {
    private ImageButton btnBack;
    private TextView tvTitle;
    private TextView tvPushTitle;
    /**
     * Its text also serves as state: goToPushSetting refuses to open the push screen while the
     * text contains "检测", and setPushState overwrites it with a normal or abnormal label.
     */
    private TextView tvPushStatus;
    private ImageView ivPushArrow;
    private Switch switchGroupSpeak;
    private Switch switchZhipaiSpeak;
    private Switch switchGroupVoice;
    private Switch switchAcceptVoice;
    /**
     * The switchC* fields map to server keys by their position in setPushConfig and
     * loadSwitchStatus, for example switchC11 to auto_send_courier and switchC21 to chat_notice.
     */
    private Switch switchC11;
    private Switch switchC2c7;
    private Switch switchC17;
    private Switch switchC18;
    private Switch switchC10;
    private Switch switchC3;
    private Switch switchC21;
    private ConstraintLayout clPushSetting;
    private TextView tvSpeakInfo;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_msg_ring_setting);

        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvPushTitle = findViewById(R.id.tv_push_title);
        tvPushStatus = findViewById(R.id.tv_push_status);
        ivPushArrow = findViewById(R.id.iv_push_arrow);
        switchGroupSpeak = findViewById(R.id.switch_group_speak);
        switchZhipaiSpeak = findViewById(R.id.switch_zhipai_speak);
        switchGroupVoice = findViewById(R.id.switch_group_voice);
        switchAcceptVoice = findViewById(R.id.switch_accept_voice);
        switchC11 = findViewById(R.id.switch_c11);
        switchC2c7 = findViewById(R.id.switch_c2c7);
        switchC17 = findViewById(R.id.switch_c17);
        switchC18 = findViewById(R.id.switch_c18);
        switchC10 = findViewById(R.id.switch_c10);
        switchC3 = findViewById(R.id.switch_c3);
        switchC21 = findViewById(R.id.switch_c21);
        clPushSetting = findViewById(R.id.cl_push_setting);

        tvTitle.setText("消息与铃声设置");

        btnBack.setOnClickListener((view) -> {
            this.finish();
        });
        clPushSetting.setOnClickListener((view) -> {
            goToPushSetting();
        });

        tvSpeakInfo = findViewById(R.id.tv_speak_info);
        tvSpeakInfo.setOnClickListener((view) ->{
            startActivity(new Intent(MsgRingSettingActivity.this,SpeakInfoActivity.class));
        });


    }

    @Override
    protected void initVariables() {
        // Registration here pairs with the unregister in onDestroy; without it setPushState never
        // receives events and the status text keeps whatever it was last set to.
        EventBus.getDefault().register(this);

        // addListeners reads the switches found in initView, so initView must already have run or
        // the switch fields are still null.
        addListeners();
    }

    @Override
    protected void fetchData() {
        // The two calls are independent: getAllTags hands its work to the push helper, while
        // getPushConfig fills the switches when its response arrives.
        getAllTags();
        getPushConfig();
    }

    private void goToPushSetting() {
        // A status containing "检测" means no result has been reported yet, so the user gets a toast
        // instead of the push settings screen; once setPushState writes 正常 or 异常, the screen
        // opens.
        if (tvPushStatus.getText().toString().contains("检测")) {
            CommonUtils.toast("正在检测中...");
        } else {
            startActivity(new Intent(MsgRingSettingActivity.this, PushSettingActivity.class));
        }
    }

    private void getAllTags() {
        // Asks the push helper for the current alias (ACTION_GET with isAliasAction true) under
        // sequence 100; this method takes no result back.
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_GET;
        tagAliasBean.isAliasAction = true;
        TagAliasOperatorHelper.getInstance().handleAction(RunFastApplication.getAppInstance(), 100, tagAliasBean);
    }

    private void getPushConfig() {
        GetBuilder builder = OkHttpUtils.get().url(UrlConstants.GET_COURIER_PUSH_CONFIG);
        // The request is tagged with the activity class, which OkHttpUtils can use to cancel
        // requests by tag; the progress dialog spans the call through onBefore and onAfter.
        builder.headers(CommonUtils.getHeader()).tag(MsgRingSettingActivity.class).build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onBefore(Request request, int i) {
                        super.onBefore(request, i);
                        showProgressDialog();
                    }

                    @Override
                    public void onAfter(int i) {
                        super.onAfter(i);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject, int i) {
                        // A null body and a transport error both end in the same network-error
                        // toast; any code other than 200 shows the server's own message and leaves
                        // the switches unchanged.
                        if (jsonObject == null) {
                            CommonUtils.toast("网络异常");
                        } else {
                            if (jsonObject.getIntValue("code") != 200) {
                                CommonUtils.toast(jsonObject.getString("message"));
                            } else {
                                // The same data object first drives the switches and is then
                                // serialized for the two caches below.
                                loadSwitchStatus(jsonObject.getJSONObject("data"));

                                //存储在GlobalVariables配置中
                                GlobalVariables.INSTANCE.setPushConfig(jsonObject.getJSONObject("data").toJSONString());
                                //存储在本地配置中
                                SharedPreferenceUtil.putString("pushConfig",jsonObject.getJSONObject("data").toJSONString());
                            }
                        }
                    }
                });
    }

    /**
     * Sends the full set of eleven flags, not just the one that changed, reading each switch's
     * checked state at the moment of the call; setTag asks for push tags to be set again once the
     * request ends.
     */
    private void setPushConfig(boolean setTag) {
        String group_voice_type;
        // Each switch becomes "1" when checked and "0" otherwise, the same encoding
        // loadSwitchStatus compares against; e.g. switchGroupVoice on and switchC3 off send
        // group_voice=1 and transfer_deny=0.
        if (switchGroupSpeak.isChecked()) {
            group_voice_type = "1";
        } else {
            group_voice_type = "0";
        }
        String accept_voice_type;
        if (switchZhipaiSpeak.isChecked()) {
            accept_voice_type = "1";
        } else {
            accept_voice_type = "0";
        }
        String group_voice;
        if (switchGroupVoice.isChecked()) {
            group_voice = "1";
        } else {
            group_voice = "0";
        }
        String accept_voice;
        if (switchAcceptVoice.isChecked()) {
            accept_voice = "1";
        } else {
            accept_voice = "0";
        }
        String auto_send_courier;
        if (switchC11.isChecked()) {
            auto_send_courier = "1";
        } else {
            auto_send_courier = "0";
        }
        String team_cancel_order;
        if (switchC2c7.isChecked()) {
            team_cancel_order = "1";
        } else {
            team_cancel_order = "0";
        }
        String arrive_timeout_notice;
        if (switchC17.isChecked()) {
            arrive_timeout_notice = "1";
        } else {
            arrive_timeout_notice = "0";
        }
        String over_timeout_notice;
        if (switchC18.isChecked()) {
            over_timeout_notice = "1";
        } else {
            over_timeout_notice = "0";
        }
        String transfer_order;
        if (switchC10.isChecked()) {
            transfer_order = "1";
        } else {
            transfer_order = "0";
        }
        String transfer_deny;
        if (switchC3.isChecked()) {
            transfer_deny = "1";
        } else {
            transfer_deny = "0";
        }
        String chat_notice;
        if (switchC21.isChecked()) {
            chat_notice = "1";
        } else {
            chat_notice = "0";
        }

        // Keys must match the ones read in loadSwitchStatus, or a saved value would not come back
        // onto its switch after the reload.
        Map<String, String> params = new HashMap<>();
        params.put("group_voice_type", group_voice_type);
        params.put("accept_voice_type", accept_voice_type);
        params.put("group_voice", group_voice);
        params.put("accept_voice", accept_voice);
        params.put("auto_send_courier", auto_send_courier);
        params.put("team_cancel_order", team_cancel_order);
        params.put("arrive_timeout_notice", arrive_timeout_notice);
        params.put("over_timeout_notice", over_timeout_notice);
        params.put("transfer_order", transfer_order);
        params.put("transfer_deny", transfer_deny);
        params.put("chat_notice", chat_notice);

        PostFormBuilder builder = OkHttpUtils.post().url(UrlConstants.SET_COURIER_PUSH_CONFIG);
        builder.headers(CommonUtils.getHeader()).params(params).tag(MsgRingSettingActivity.class).build()
                .execute(new JSONCallBack() {
                    // onAfter runs after success and failure alike, so the config is fetched again
                    // either way and a rejected change flips the switch back to the server's
                    // value. That fetch ends with dismissProgressDialog, the only dismiss on this
                    // path after the click's showProgressDialog.
                    @Override
                    public void onAfter(int i) {
                        super.onAfter(i);
                        //重新获取推送配置
                        getPushConfig();
                        //group_voice开关变更时重新设置标签
                        if(setTag)
                            PushHelper.INSTANCE.setTags();
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        CommonUtils.toast("网络异常");
                    }

                    // Only reports the outcome; switch states are corrected by the new fetch in
                    // onAfter, not here.
                    @Override
                    public void onResponse(JSONObject jsonObject, int i) {
                        if (jsonObject == null) {
                            CommonUtils.toast("网络异常");
                        } else {
                            if (jsonObject.getIntValue("code") != 200) {
                                CommonUtils.toast(jsonObject.getString("message"));
                            } else {
                                CommonUtils.toast("修改成功");
                            }
                        }
                    }
                });
    }

    private void addListeners() {
        // Each listener carries its switch's view id, which SwitchClickListener uses only to tell
        // whether the group-voice switch was clicked.
        switchGroupSpeak.setOnClickListener(new SwitchClickListener(switchGroupSpeak.getId()));
        switchZhipaiSpeak.setOnClickListener(new SwitchClickListener(switchZhipaiSpeak.getId()));
        switchGroupVoice.setOnClickListener(new SwitchClickListener(switchGroupVoice.getId()));
        switchAcceptVoice.setOnClickListener(new SwitchClickListener(switchAcceptVoice.getId()));
        switchC11.setOnClickListener(new SwitchClickListener(switchC11.getId()));
        switchC2c7.setOnClickListener(new SwitchClickListener(switchC2c7.getId()));
        switchC17.setOnClickListener(new SwitchClickListener(switchC17.getId()));
        switchC18.setOnClickListener(new SwitchClickListener(switchC18.getId()));
        switchC10.setOnClickListener(new SwitchClickListener(switchC10.getId()));
        switchC3.setOnClickListener(new SwitchClickListener(switchC3.getId()));
        switchC21.setOnClickListener(new SwitchClickListener(switchC21.getId()));
    }

    /**
     * Handles a click on any of the eleven switches, after the switch has already toggled: it
     * shows a progress dialog and runs the save 700 ms later on the main thread's looper.
     */
    private class SwitchClickListener implements View.OnClickListener {
        private final int id;

        private SwitchClickListener(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            showProgressDialog();
            // The delayed save reads all switches when it runs, so toggles made within the 700 ms
            // go into the same request; every click posts its own save, so two quick taps send two
            // requests.
            new Handler().postDelayed(() -> {
                // setTag is true only for the group_voice switch: clicking switchGroupVoice passes
                // true, while clicking switchC21 passes false.
                MsgRingSettingActivity.this.setPushConfig(id==R.id.switch_group_voice);
            }, 700);
        }
    }

    /**
     * Guava's Objects.equal tolerates null, so a key missing from data (fastjson getString returns
     * null) leaves that switch unchecked instead of throwing; only the exact string "1" turns a
     * switch on.
     */
    private void loadSwitchStatus(JSONObject jsonObject) {
        switchGroupSpeak.setChecked(Objects.equal(jsonObject.getString("group_voice_type"), "1"));
        switchZhipaiSpeak.setChecked(Objects.equal(jsonObject.getString("accept_voice_type"), "1"));
        switchGroupVoice.setChecked(Objects.equal(jsonObject.getString("group_voice"), "1"));
        switchAcceptVoice.setChecked(Objects.equal(jsonObject.getString("accept_voice"), "1"));
        switchC11.setChecked(Objects.equal(jsonObject.getString("auto_send_courier"), "1"));
        switchC2c7.setChecked(Objects.equal(jsonObject.getString("team_cancel_order"), "1"));
        switchC17.setChecked(Objects.equal(jsonObject.getString("arrive_timeout_notice"), "1"));
        switchC18.setChecked(Objects.equal(jsonObject.getString("over_timeout_notice"), "1"));
        switchC10.setChecked(Objects.equal(jsonObject.getString("transfer_order"), "1"));
        switchC3.setChecked(Objects.equal(jsonObject.getString("transfer_deny"), "1"));
        switchC21.setChecked(Objects.equal(jsonObject.getString("chat_notice"), "1"));
    }

    /**
     * Runs on the main thread because it touches views. Events with any other action string are
     * ignored, and b chooses between the green normal label and the red abnormal label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setPushState(MessageEvent event) {
        if (event.action.equals("setPushState")) {
            if (event.b) {
                tvPushStatus.setText("正常");
                tvPushStatus.setTextColor(getResources().getColor(R.color.text_green));
            } else {
                tvPushStatus.setText("异常");
                tvPushStatus.setTextColor(getResources().getColor(R.color.text_red));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no later event reaches the views of a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
