/*
 * Runs as a sticky background service that keeps asking the AMap client for a fix every 20
 * seconds. Each good fix is written to GlobalVariables and posted to the server on a small thread
 * pool. Each failed fix is saved as a LogEvent holding device and user details. onStartCommand
 * sets up the wifi delegate, location and pool, and onDestroy tears them down. When the wifi
 * delegate reported itself useful at start, every result is also passed to it along with the
 * screen and network state.
 */
package com.brivono;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evsatro.application.RunFastApplication;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.UrlConstants;
import com.evsatro.model.LogEvent;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class LocationService extends NotiService {
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private int locationCount;
    /**
     * Runs the upload requests so the network call stays off the location callback; with two
     * threads and a fix every 20 s, uploads only queue when two earlier ones are still in flight.
     */
    private ExecutorService threadPool;

    private IWifiAutoCloseDelegate mWifiAutoCloseDelegate = new WifiAutoCloseDelegate();
    /**
     * Set only when the delegate is useful at start; the listener checks it before calling the
     * delegate at all.
     */
    private boolean mIsWifiCloseable = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.applyNotiKeepMech();

        //开启wifi后自动关闭wifi
        if (mWifiAutoCloseDelegate.isUseful(getApplicationContext())) {
            mIsWifiCloseable = true;
            mWifiAutoCloseDelegate.initOnServiceStarted(getApplicationContext());
        }

        this.startLocation();
        // A repeated start keeps the pool it already has.
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(2);
        }

        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onStartCommand again and restarts location.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.unApplyNotiKeepMech();

        // Location is stopped before the client is destroyed, and the client is destroyed only if
        // startLocation ever created it.
        this.stopLocation();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }

        // Any exception from shutdown is swallowed so that super.onDestroy still runs.
        try {
            threadPool.shutdown();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A non-zero error code marks a failed fix; it is saved as a log record instead of
            // being uploaded.
            if (location.getErrorCode() != 0) {
                try {
                    final LogEvent log = new LogEvent();
                    log.setPhoneVersion(CommonUtils.getPhoneVersion());
                    log.setPhoneBattery(RunFastApplication.batteryLevel);
                    log.setAppFlag(CommonUtils.getAppFlag());
                    log.setAppInfo(CommonUtils.getAppInfo());
                    log.setUserTel(GlobalVariables.INSTANCE.getUserTel());
                    log.setTopics(GlobalVariables.INSTANCE.getAlias());
                    log.setEvent("onLocationChanged\t" + location.toString());

                    log.setTime(CommonUtils.getTime());
                    log.setDate(CommonUtils.getDate());
                    // Exceptions while building or saving the record are swallowed, so the wifi
                    // handling below still runs.
                    log.save();
                } catch (Exception e) {
                }
            } else {
                GlobalVariables.INSTANCE.setLongitude(location.getLongitude());
                GlobalVariables.INSTANCE.setLatitude(location.getLatitude());
                CommonUtils.tag("longitude:" + location.getLongitude() + "\n"
                        + "latitude" + location.getLatitude() + "\n"
                        + "altitude" + location.getAltitude());

                // The upload sends longitude and latitude as form parameters in a blocking call on
                // a pool thread; the response is closed to release the connection, and an
                // IOException is only printed.
                Runnable runnable = () -> {
                    try {
                        Response response = OkHttpUtils.post()
                                .url(UrlConstants.UPLOAD_TAG)
                                .headers(CommonUtils.getHeader())
                                .addParams("longitude", String.valueOf(location.getLongitude()))
                                .addParams("latitude", String.valueOf(location.getLatitude()))
                                .build()
                                .execute();
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                };
                threadPool.execute(runnable);
            }

            // Without a useful wifi delegate, the result handling ends here.
            if (!mIsWifiCloseable) {
                return;
            }

            if (location.getErrorCode() == 0) {
                // Success passes screen state and mobile-network availability, while failure
                // passes the error code, screen state and whether wifi is connected.
                mWifiAutoCloseDelegate.onLocateSuccess(getApplicationContext(), PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
                        NetUtil.getInstance().isMobileAva(getApplicationContext()));
            } else {
                mWifiAutoCloseDelegate.onLocateFail(getApplicationContext(), location.getErrorCode(), PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
                        NetUtil.getInstance().isWifiCon(getApplicationContext()));
            }
        }
    };

    void startLocation() {
        // Stopping first lets a repeated onStartCommand restart the existing client with fresh
        // options instead of running two sessions.
        this.stopLocation();

        // 初始化定位
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        }

        // 初始化定位参数
        mLocationOption = new AMapLocationClientOption();

        mLocationOption.setMockEnable(false);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(false);               //设置为连续定位
        mLocationOption.setLocationCacheEnable(false);        //设置是否开启缓存(关闭)
        // 20000 ms means one fix about every 20 seconds, roughly three per minute.
        mLocationOption.setInterval(20000);                // 设置定位时间间隔20s/次
        mLocationOption.setNeedAddress(false);                //如果为ture则显示地址信息
        mLocationOption.setSensorEnable(true);                //设置是否使用传感器
        mLocationOption.setGpsFirst(true);                    //设置是否gps优先

        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // The listener is set on each start; results arrive on onLocationChanged above.
        mLocationClient.setLocationListener(locationListener);
        // 启动定位
        mLocationClient.startLocation();
    }

    void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }
}
