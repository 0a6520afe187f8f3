/*
 * Lets the courier choose between two online-chat entry settings with a radio group, showing a
 * preview image for the choice. The current value comes from the cached user in GlobalVariables.
 * Saving posts open_chat_func to the server; only on success does it write the value back to that
 * cached user, post a "getUserInfo" event and close the screen.
 */
package com.evsatro.activity;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class OpenChatSettingActivity extends BaseActivity {
    private ImageButton btnBack;
    private TextView tvTitle;
    private Button btnSave;
    private RadioGroup rgSetting;
    private ImageView imageView;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_open_chat_setting);

        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener((view) -> {
            this.finish();
        });

        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("在线聊天入口");

        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener((view) -> {
            save();
        });

        rgSetting = findViewById(R.id.rg_setting);
        imageView = findViewById(R.id.image_view);
    }

    @Override
    protected void initVariables() {
        // Swaps the preview image for each of the two radio buttons. check() calls made by
        // loadOpenChat after this listener is attached fire it too, so the first preview follows
        // the stored value.
        rgSetting.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_open_chat_0:
                    imageView.setImageResource(R.drawable.open_chat_0);
                    break;
                case R.id.rb_open_chat_1:
                    imageView.setImageResource(R.drawable.open_chat_1);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void fetchData() {
        loadOpenChat();
    }

    private void loadOpenChat(){
        // Any value other than 1, including 0 or an unexpected number, selects the first option.
        if (GlobalVariables.INSTANCE.getUser().getOpen_chat_func() == 1) {
            rgSetting.check(R.id.rb_open_chat_1);
        } else {
            rgSetting.check(R.id.rb_open_chat_0);
        }
    }

    private void save(){
        int open_chat_func;
        // Everything except the first button maps to 1, including no selection, where
        // getCheckedRadioButtonId returns -1 and so sends 1.
        if (rgSetting.getCheckedRadioButtonId()==R.id.rb_open_chat_0) {
            open_chat_func = 0;
        } else {
            open_chat_func = 1;
        }

        PostFormBuilder builder = OkHttpUtils.post().url(UrlConstants.SET_COURIER_CONFIG);
        builder.headers(CommonUtils.getHeader())
                .addParams("open_chat_func", String.valueOf(open_chat_func))
                .build()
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
                        // A failed request leaves the screen open and the cached user unchanged,
                        // so the user can try again.
                        CommonUtils.toast("网络异常");
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject, int i) {
                        if (jsonObject == null) {
                            CommonUtils.toast("网络异常");
                        } else {
                            if (jsonObject.getIntValue("code") != 200) {
                                CommonUtils.toast(jsonObject.getString("message"));
                            } else {
                                CommonUtils.toast("修改成功");
                                // The cache is updated only after the server accepts the change,
                                // so the open-chat label in OrderSettingActivity, reloaded in its
                                // onResume, shows the new value once this screen finishes.
                                GlobalVariables.INSTANCE.getUser().setOpen_chat_func(open_chat_func);
                                EventBus.getDefault().post(new MessageEvent("getUserInfo"));
                                OpenChatSettingActivity.this.finish();
                            }
                        }
                    }
                });
    }
}
