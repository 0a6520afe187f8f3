/*
 * Loads the list of teams, shows one clickable row for each team, and posts the chosen team_id
 * when a row is tapped. Both requests arrive in onHttpRequest, which tells them apart by
 * GET_TEAM_LIST and SELECT_TEAM. A successful selection returns the courier as a JSON string. That
 * string is parsed into the global User and saved under the preference "user", and then
 * NormalModeActivity opens and this screen closes.
 */
package com.evsatro.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.User;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.SharedPreferenceUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The courier picks a team; the courier the server returns is stored and the main screen opens.
 */
public class CooperationTeamActivity extends BaseActivity {
    /**
     * Request codes passed to doHttp and handed back unchanged to onHttpRequest.
     */
    private static final int GET_TEAM_LIST = 1;
    private static final int SELECT_TEAM = 2;

    private LinearLayout llTeams;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_cooperation_team);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("选择合作团队");
        llTeams = findViewById(R.id.ll_teams);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        showProgressDialog();
        doHttp(GET_TEAM_LIST, HttpMethod.GET, UrlConstants.GET_TEAM_LIST, null, CooperationTeamActivity.class);
    }

    private void selectTeam(String teamId) {
        Map<String, String> map = new HashMap<>();
        map.put("team_id", teamId);
        showProgressDialog();
        doHttp(SELECT_TEAM, HttpMethod.POST, UrlConstants.SELECT_TEAM, map, CooperationTeamActivity.class);
    }

    @Override
    protected void onHttpRequest(int requestCode, JSONObject response) {
        dismissProgressDialog();
        if (response == null) {
            CommonUtils.toast("网络异常");
        } else if (response.getIntValue("code") != 200) {
            CommonUtils.toast(response.getString("message"));
        } else if (requestCode == GET_TEAM_LIST) {
            JSONArray teams = response.getJSONArray("data");
            for (int i = 0; teams != null && i < teams.size(); i++) {
                JSONObject team = teams.getJSONObject(i);
                TextView tv = new TextView(this);
                tv.setPadding(32, 32, 32, 32);
                tv.setText(team.getString("team_name"));
                // Each lambda captures the team object of its own iteration, so tapping a row
                // sends that row's team_id.
                tv.setOnClickListener(v -> selectTeam(team.getString("team_id")));
                llTeams.addView(tv);
            }
        } else {
            // Any successful reply that is not the team list is treated as the SELECT_TEAM reply.
            // The raw string is stored in preferences and also parsed into the in-memory user.
            String courier = response.getString("data");
            GlobalVariables.INSTANCE.setUser(JSON.parseObject(courier, User.class));
            SharedPreferenceUtil.putString("user", courier);
            startActivity(new Intent(this, NormalModeActivity.class));
            // finish removes this screen from the back stack, so pressing back from the main
            // screen does not return here.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending team requests tagged with this class when the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(CooperationTeamActivity.class);
    }
}
