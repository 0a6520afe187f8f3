/*
 * A static help screen: it only inflates its layout, sets the title and wires the back button, so
 * initVariables and fetchData stay empty.
 */
package com.evsatro.activity;

import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;

/**
 * Static text telling what the voice switches of MsgRingSettingActivity announce.
 */
public class SpeakInfoActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_speak_info);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("语音播报说明");
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
    }
}
