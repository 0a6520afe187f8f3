/*
 * Shows three group-order options as tappable rows, marks the current one with a check image, and
 * changes the setting on the server. The current value comes from the user held in
 * GlobalVariables. A row tap calls setGroupOrder with "0", "1" or "2", which posts the value. Only
 * after a code-200 reply does it update the stored user, post a "getUserInfo" event and move the
 * check mark. The check images are the only selection state on screen, so they show the last
 * confirmed value, not the last tap.
 */
package com.evsatro.activity;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageButton;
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

public class GroupOrderSettingActivity extends BaseActivity implements View.OnClickListener {
  private ImageButton btnBack;
  private TextView tvTitle;

  private ConstraintLayout cl0, cl1, cl2;
  private TextView tv1Title, tv1Sub, tv0Title, tv0Sub, tv2Title, tv2Sub;
  private ImageView iv1Check, iv0Check, iv2Check;

  @Override
  protected void initView() {
    setContentView(R.layout.activity_group_order_setting);
    btnBack = findViewById(R.id.btn_back);
    tvTitle = findViewById(R.id.tv_title);
    cl1 = findViewById(R.id.cl_1);
    tv1Title = findViewById(R.id.tv_1_title);
    tv1Sub = findViewById(R.id.tv_1_sub);
    iv1Check = findViewById(R.id.iv_1_check);
    cl0 = findViewById(R.id.cl_0);
    tv0Title = findViewById(R.id.tv_0_title);
    tv0Sub = findViewById(R.id.tv_0_sub);
    iv0Check = findViewById(R.id.iv_0_check);
    cl2 = findViewById(R.id.cl_2);
    tv2Title = findViewById(R.id.tv_2_title);
    tv2Sub = findViewById(R.id.tv_2_sub);
    iv2Check = findViewById(R.id.iv_2_check);

    // The back button shares this listener, and onClick tells the views apart by id.
    cl0.setOnClickListener(this);
    cl1.setOnClickListener(this);
    cl2.setOnClickListener(this);
    tvTitle.setText("抢单群订单顺序");
    btnBack.setOnClickListener(this);
  }

  @Override
  protected void initVariables() {
  }

  @Override
  protected void fetchData() {
    loadGroupOrder();
  }

  private void loadGroupOrder() {
    // All three marks are hidden first so that exactly one ends up visible; any value other than
    // "1" or "2" falls back to marking option 0.
    iv0Check.setVisibility(View.GONE);
    iv1Check.setVisibility(View.GONE);
    iv2Check.setVisibility(View.GONE);
    switch (GlobalVariables.INSTANCE.getUser().getGroup_order()) {
      case "0":
        iv0Check.setVisibility(View.VISIBLE);
        break;
      case "1":
        iv1Check.setVisibility(View.VISIBLE);
        break;
      case "2":
        iv2Check.setVisibility(View.VISIBLE);
        break;
      default:
        iv0Check.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void setGroupOrder(final String group_order) {
    // A request is sent on every tap, even on the row that is already checked. The tag marks the
    // request with this class so okhttputils can cancel it by tag.
    OkHttpUtils.post()
      .url(UrlConstants.SET_COURIER_CONFIG)
      .headers(CommonUtils.getHeader())
      .addParams("group_order", group_order)
      .tag(GroupOrderSettingActivity.class)
      .build()
      .execute(new JSONCallBack() {

        @Override
        public void onBefore(Request request, int id) {
          // The progress dialog is shown before the request is sent and dismissed in onAfter.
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
          // A non-200 code shows the server's message and leaves the stored value and the check
          // marks unchanged.
          if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
          } else {
            CommonUtils.toast("修改成功");
            // The in-memory user is updated so that loadGroupOrder reads the new value if it runs
            // again, and the event asks subscribers to refresh the user info.
            GlobalVariables.INSTANCE.getUser().setGroup_order(group_order);
            EventBus.getDefault().post(new MessageEvent("getUserInfo"));
            // This applies the same mapping as loadGroupOrder, but to the confirmed value. For
            // example, tapping cl_2 and getting code 200 leaves only iv2Check visible.
            iv0Check.setVisibility(View.GONE);
            iv1Check.setVisibility(View.GONE);
            iv2Check.setVisibility(View.GONE);
            switch (group_order) {
              case "0":
                iv0Check.setVisibility(View.VISIBLE);
                break;
              case "1":
                iv1Check.setVisibility(View.VISIBLE);
                break;
              case "2":
                iv2Check.setVisibility(View.VISIBLE);
                break;
              default:
                iv0Check.setVisibility(View.VISIBLE);
                break;
            }
          }
        }
      });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:              //返回按钮
        finish();
        break;
      // Each row id maps to the string value sent to the server; ids not listed here are ignored.
      case R.id.cl_0:
        setGroupOrder("0");
        break;
      case R.id.cl_1:
        setGroupOrder("1");
        break;
      case R.id.cl_2:
        setGroupOrder("2");
        break;
    }
  }
}
