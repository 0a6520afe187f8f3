/*
 * Shows whether order rows display the order's note, and saves the choice on the server. fetchData
 * checks the radio button that matches the global user's is_show_order_note. save reads the
 * checked button and posts 0 or 1 to the courier config endpoint. On a 200 reply it updates the
 * global user, posts a "getUserInfo" event and closes.
 */
package com.evsatro.activity;

import android.widget.RadioGroup;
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
 * Whether order rows show the order's note, saved on the server as is_show_order_note 0 or 1.
 */
public class ShowOrderNoteSettingActivity extends BaseActivity {
    private RadioGroup rgSetting;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_show_order_note_setting);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("显示订单备注");
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        rgSetting = findViewById(R.id.rg_setting);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        // Any value other than 1 selects option 0.
        if (GlobalVariables.INSTANCE.getUser().getIs_show_order_note() == 1) {
            rgSetting.check(R.id.rb_show_order_note_1);
        } else {
            rgSetting.check(R.id.rb_show_order_note_0);
        }
    }

    private void save() {
        // Any state other than button 1 being checked saves 0.
        final int isShowOrderNote = rgSetting.getCheckedRadioButtonId() == R.id.rb_show_order_note_1 ? 1 : 0;
        // Uses its own callback instead of doHttp. onBefore and onAfter show and hide the progress
        // dialog around the request.
        OkHttpUtils.post()
                .url(UrlConstants.SET_COURIER_CONFIG)
                .headers(CommonUtils.getHeader())
                .addParams("is_show_order_note", String.valueOf(isShowOrderNote))
                .tag(ShowOrderNoteSettingActivity.class)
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
                        // On any failure the screen stays open, the choice is not saved and the
                        // global user is unchanged, so save can be tapped again.
                        if (response == null) {
                            CommonUtils.toast("网络异常");
                        } else if (response.getIntValue("code") != 200) {
                            CommonUtils.toast(response.getString("message"));
                        } else {
                            CommonUtils.toast("修改成功");
                            // The local user changes only after the server accepts the value, so
                            // fetchData shows the saved value the next time this screen opens.
                            GlobalVariables.INSTANCE.getUser().setIs_show_order_note(isShowOrderNote);
                            EventBus.getDefault().post(new MessageEvent("getUserInfo"));
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a save still in flight when the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(ShowOrderNoteSettingActivity.class);
    }
}
