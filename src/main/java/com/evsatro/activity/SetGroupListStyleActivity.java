package com.evsatro.activity;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.SharedPreferenceUtil;

/**
 * Lets the courier show the group orders one by one (0) or by group (1), kept in the preference
 * "group_list_style".
 */
public class SetGroupListStyleActivity extends BaseActivity {
    private RadioGroup rgSetting;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_set_group_list_style);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("抢单群列表显示方式");
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        rgSetting = findViewById(R.id.rg_setting);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        // Any stored value other than 1 selects the first option.
        if (SharedPreferenceUtil.getInt("group_list_style", 0) == 1) {
            rgSetting.check(R.id.rb_group_list_style_1);
        } else {
            rgSetting.check(R.id.rb_group_list_style_0);
        }
    }

    private void save() {
        int style = rgSetting.getCheckedRadioButtonId() == R.id.rb_group_list_style_1 ? 1 : 0;
        SharedPreferenceUtil.putInt("group_list_style", style);
        CommonUtils.toast("修改成功");
        finish();
    }
}
