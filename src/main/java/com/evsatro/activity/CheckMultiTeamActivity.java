/*
 * Sends the "tel" intent extra to the server in one GET request and adds one text row for each
 * returned account, showing its team name and login name. fetchData starts the request behind a
 * progress dialog. onHttpRequest dismisses the dialog and then either toasts an error or builds
 * the rows. Requests are tagged with this class so that onDestroy can cancel them.
 */
package com.evsatro.activity;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the accounts (team and login name) that share the "tel" extra.
 */
public class CheckMultiTeamActivity extends BaseActivity {
    private LinearLayout llAccounts;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_check_multi_team);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("查找登录名");
        llAccounts = findViewById(R.id.ll_accounts);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        Map<String, String> map = new HashMap<>();
        map.put("tel", getIntent().getStringExtra("tel"));
        showProgressDialog();
        // This screen makes only one request, so onHttpRequest ignores request code 0.
        doHttp(0, HttpMethod.GET, UrlConstants.CHECK_MULTI_TEAM, map, CheckMultiTeamActivity.class);
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        dismissProgressDialog();
        // A null reply means the request failed or the body was not JSON. Any code other than 200
        // shows the server's message instead of the list.
        if (response == null) {
            CommonUtils.toast("网络异常");
        } else if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
        } else {
            JSONArray accounts = response.getJSONArray("data");
            // A missing "data" array leaves the list empty and raises no error.
            for (int i = 0; accounts != null && i < accounts.size(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                TextView tv = new TextView(this);
                tv.setPadding(32, 24, 32, 24);
                tv.setText("团队：" + account.getString("team_name") + "  登录名：" + account.getString("login_name"));
                llAccounts.addView(tv);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still running under this class's tag once the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(CheckMultiTeamActivity.class);
    }
}
