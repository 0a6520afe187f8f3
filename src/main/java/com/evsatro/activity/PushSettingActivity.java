package com.evsatro.activity;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;

/**
 * Shows the push alias and whether notifications are on, and opens the system's notification
 * settings of this app.
 */
public class PushSettingActivity extends BaseActivity {
    private TextView tvPushAlias;
    private TextView tvPushStatus;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_push_setting);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("推送设置");
        tvPushAlias = findViewById(R.id.tv_push_alias);
        tvPushStatus = findViewById(R.id.tv_push_status);
        findViewById(R.id.btn_open_setting).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        });
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
    }

    /**
     * Read on every resume, since the courier may come back from the system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String alias = GlobalVariables.INSTANCE.getAlias();
        tvPushAlias.setText("推送别名：" + (alias == null ? "无" : alias));
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        tvPushStatus.setText(enabled ? "通知：已开启" : "通知：未开启");
    }
}
