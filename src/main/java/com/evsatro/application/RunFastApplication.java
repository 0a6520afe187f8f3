package com.evsatro.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.SharedPreferenceUtil;

import org.litepal.LitePal;

import cn.jpush.android.api.JPushInterface;

/**
 * Sets up the helpers every screen relies on and keeps the battery level for the location log.
 */
public class RunFastApplication extends Application {
    private static RunFastApplication appInstance;
    /**
     * Battery percentage from the last ACTION_BATTERY_CHANGED broadcast.
     */
    public static int batteryLevel;

    public static RunFastApplication getAppInstance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        CommonUtils.init(this);
        SharedPreferenceUtil.init(this);
        LitePal.initialize(this);
        PushServiceFactory.init(this);
        JPushInterface.init(this);

        // The battery broadcast is sticky, so the level is known right after registering.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryLevel = scale > 0 ? level * 100 / scale : level;
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
