/*
 * Lets the courier choose one of two group-order layout modes, previews each with an image, and
 * saves the choice on the server. fetchData selects the radio button from the user's
 * hand_refresh_group_order, and the group's listener swaps the preview. save posts the selected
 * value. Only on a code-200 reply does it update the stored user, post a "getUserInfo" event and
 * close the screen.
 */
package com.evsatro.activity;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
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

public class HandRefreshSettingActivity extends BaseActivity {
  private ImageButton btnBack;
  private TextView tvTitle;
  private Button btnSave;
  private RadioGroup rgSetting;
  private RadioButton rbHandRefresh1, rbHandRefresh0;
  private ImageView imageView;

  @Override
  protected void initView() {
    setContentView(R.layout.activity_hand_refresh_setting);
    btnBack = findViewById(R.id.btn_back);
    btnBack.setOnClickListener(view -> finish());
    tvTitle = findViewById(R.id.tv_title);
    tvTitle.setText("群抢单排版模式");
    btnSave = findViewById(R.id.btn_save);
    btnSave.setOnClickListener(view -> save());
    rgSetting = findViewById(R.id.rg_setting);
    rbHandRefresh1 = findViewById(R.id.rb_hand_refresh_1);
    rbHandRefresh0 = findViewById(R.id.rb_hand_refresh_0);
    imageView = findViewById(R.id.image_view);
  }

  @Override
  protected void initVariables() {
    // Also runs when loadHandRefreshStatus calls check, so the preview matches the loaded value
    // once this listener is set.
    rgSetting.setOnCheckedChangeListener((group, checkedId) -> {
      switch (checkedId) {
        case R.id.rb_hand_refresh_0:
          imageView.setImageResource(R.drawable.hand_refresh_0);
          break;
        case R.id.rb_hand_refresh_1:
          imageView.setImageResource(R.drawable.hand_refresh_1);
          break;
        default:
          break;
      }
    });
  }

  @Override
  protected void fetchData() {
    loadHandRefreshStatus();
  }

  private void loadHandRefreshStatus() {
    // Only a stored 1 selects option 1; 0 or any other number selects option 0.
    if (GlobalVariables.INSTANCE.getUser().getHand_refresh_group_order() == 1) {
      rgSetting.check(R.id.rb_hand_refresh_1);
    } else {
      rgSetting.check(R.id.rb_hand_refresh_0);
    }
  }

  private void save() {
    // Option 0 gives 0 and everything else gives 1, so with no selection (id -1) the value 1 is
    // sent. The variable is final so the callback can store the same value it posted.
    final int hand_refresh_group_order = rgSetting.getCheckedRadioButtonId() == R.id.rb_hand_refresh_0 ? 0 : 1;
    OkHttpUtils.post()
      .url(UrlConstants.SET_REFRESH_GROUP_ORDER)
      .headers(CommonUtils.getHeader())
      .addParams("hand_refresh_group_order", String.valueOf(hand_refresh_group_order))
      .build()
      .execute(new JSONCallBack() {
        @Override
        public void onBefore(Request request, int id) {
          // The progress dialog covers the request from just before sending until onAfter
          // dismisses it.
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
          if (response == null) {
            CommonUtils.toast("网络异常");
            return;
          }
          // On a non-200 code the server's message is shown and the screen stays open with the old
          // stored value, so the user can pick again and retry.
          if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
          } else {
            CommonUtils.toast("修改成功");
            // The local user changes only after the server confirms, which keeps it in step with
            // the server. The screen closes only on this success path.
            GlobalVariables.INSTANCE.getUser().setHand_refresh_group_order(hand_refresh_group_order);
            EventBus.getDefault().post(new MessageEvent("getUserInfo"));
            finish();
          }
        }
      });
  }
}
