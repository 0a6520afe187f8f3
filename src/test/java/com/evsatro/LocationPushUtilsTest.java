/*
 * Robolectric tests covering several areas: the location service, the one-shot location helper,
 * and the push alias and tag binding done after login. They also cover the CommonUtils helpers for
 * headers, logging, numbers, device info and unit conversion. Tests that need a logged-in courier
 * go through AppTestBase's login and the main screen, then drive the location manager shadow and
 * the main looper by hand. Results are read back from the server's courier record,
 * GlobalVariables, preferences, the app's database file, and the log and toast shadows. JPush's
 * private alias field is reached by reflection to read and reset it.
 */
package com.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.amap.api.location.AMapLocationClient;
import com.brivono.LocationService;
import com.evsatro.global.GlobalVariables;
import com.evsatro.normalMode.activities.NormalModeActivity;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.PushHelper;
import com.evsatro.util.SharedPreferenceUtil;
import com.evsatro.util.location.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.jpush.android.api.JPushInterface;

/**
 * Location service and helper, push binding, and the shared CommonUtils helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPushUtilsTest extends AppTestBase {
    @Test
    public void locationServiceLogsFailureUploadsFixAndStops() throws Exception {
        // The main screen starts the service; a failed fix is logged, a good one stored and uploaded.
        Application app = RuntimeEnvironment.getApplication();
        // Zero longitude means no fix yet; the failure step below checks that it stays zero.
        GlobalVariables.INSTANCE.setLongitude(0);
        // Level 40 on a scale of 50 is stored as 80 percent in the failure log row.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        NormalModeActivity main = launch(NormalModeActivity.class, login("13800000003", "123456"));
        // Waiting for the alias lets the main screen finish its after-login start-up before the
        // started service is checked.
        waitUntil(() -> "courier_4".equals(GlobalVariables.INSTANCE.getAlias()));
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned off before the service starts; the later assert shows the service leaves
        // it off.
        wifi.setWifiEnabled(false);

        ServiceController<LocationService> controller =
                Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        // Running the main looper delivers the failed attempt, which writes the LogEvent row read
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is read straight from the app's database file, opened read-only.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("litepal.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT userTel, topics, appFlag, appInfo, phoneBattery, event FROM LogEvent", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("13800000003", row.getString(0));
            assertEquals("courier_4", row.getString(1));
            assertEquals("keloop.distributor", row.getString(2));
            // App info is the app name and version joined by a tab, as getAppInfo returns in a
            // later test.
            assertEquals("跑腿配送\t1.0", row.getString(3));
            assertEquals(80, row.getInt(4));
            // The event column starts with the callback name followed by a tab.
            assertTrue(row.getString(5).startsWith("onLocationChanged\t"));
        }
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0.0, GlobalVariables.INSTANCE.getLongitude(), 0);

        Location fix = fix(120.17, 30.28);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Advances the main looper clock by 20 seconds so any delayed upload runs; the server then
        // holds the position as longitude,latitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitUntil(() -> "120.17,30.28".equals(server.courier("13800000003").getString("position")));
        assertEquals(30.28, GlobalVariables.INSTANCE.getLatitude(), 1e-9);
        LocationService service = controller.get();
        // A foreground notification is posted while the service is running.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        controller.destroy();
        // Destroying the service ends its foreground state; a fix after that must not change the
        // stored position.
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(121.0, 31.0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Still the first fix's longitude, since the destroyed service no longer updates
        // GlobalVariables.
        assertEquals(120.17, GlobalVariables.INSTANCE.getLongitude(), 1e-9);
    }

    @Test
    public void locationUtilGivesOneFixOrZeros() {
        // One answer per call, "0.0,0.0" without a fix, then "longitude,latitude"; the enum's client is re-made on this test's app.
        Application app = RuntimeEnvironment.getApplication();
        // A fresh client on this test's application, with the enum's existing option, so the
        // simulated fix reaches it.
        LocationUtil.INSTANCE.mLocationClient = new AMapLocationClient(app);
        LocationUtil.INSTANCE.mLocationClient.setLocationOption(LocationUtil.INSTANCE.mLocationOption);
        List<String> answers = new ArrayList<>();
        // The first call comes before any fix and is answered with "0.0,0.0".
        LocationUtil.INSTANCE.location(answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(120.17, 30.28));
        LocationUtil.INSTANCE.location(answers::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Exactly two answers shows each call is answered once, and the later fix does not answer
        // the first call again.
        assertEquals(Arrays.asList("0.0,0.0", "120.17,30.28"), answers);
    }

    @Test
    public void pushTagsBoundAfterLoginAndUndone() throws Exception {
        // setTags after login stores and sets the alias and binds ali tags and aliases; the undo calls clear them.
        jpushAlias().set(null, null);
        launch(NormalModeActivity.class, login("13800000003", "123456"));
        // The tags team_1 and group_1 from the courier's data are bound in one call and logged
        // comma-joined after a tab.
        waitUntil(() -> logs().contains("Aliyun bindTag success\tteam_1,group_1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("courier_4", GlobalVariables.INSTANCE.getAlias());
        assertEquals("courier_4", SharedPreferenceUtil.getString("alias"));
        // Reads the alias back from JPushInterface's static field.
        assertEquals("courier_4", jpushAlias().get(null));
        assertTrue(logs().contains("Aliyun addAlias success\tcourier_4"));

        // The three undo calls clear the tags, the cloud tags and both aliases.
        PushHelper.INSTANCE.cleanTag();
        PushHelper.INSTANCE.aliyunUnbindTag();
        PushHelper.INSTANCE.deleteAlias();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jpushAlias().get(null));
        assertTrue(logs().contains("Aliyun removeAlias success\tnull"));
        String[] left = new String[1];
        // listTags reports the device's remaining tags through the callback; an empty string means
        // none are left.
        PushServiceFactory.getCloudPushService().listTags(CloudPushService.DEVICE_TARGET, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                left[0] = response;
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", left[0]);
    }

    @Test
    public void headerLogAndNumberRules() {
        // Header token fallback and OEM, log splitting, trailing zeros, numeric check.
        SharedPreferenceUtil.putString("token", "stored");
        // With no live token, the header falls back to the token stored in preferences; OEM is
        // "0".
        Map<String, String> header = CommonUtils.getHeader();
        assertEquals("Bearer stored", header.get("Authorization"));
        assertEquals("0", header.get("OEM"));
        // A token set on GlobalVariables takes precedence over the stored one.
        GlobalVariables.INSTANCE.setToken("live");
        assertEquals("Bearer live", CommonUtils.getHeader().get("Authorization"));

        ShadowLog.reset();
        // tag logs in chunks of at most 3072 characters. 7000 characters give 3072, 3072 and 856;
        // the empty string logs nothing; exactly 3072 gives one line.
        CommonUtils.tag(new String(new char[7000]).replace('\0', 'x'));
        CommonUtils.tag("");
        CommonUtils.tag(new String(new char[3072]).replace('\0', 'y'));
        assertEquals(Arrays.asList(3072, 3072, 856, 3072),
                logs().stream().map(String::length).collect(Collectors.toList()));

        // subZeroAndDot drops trailing zeros and then a bare dot; a value with no digit before the
        // dot, such as ".50", comes back unchanged.
        assertEquals("12.5", CommonUtils.subZeroAndDot("12.500"));
        assertEquals("100", CommonUtils.subZeroAndDot("100.00"));
        assertEquals("100", CommonUtils.subZeroAndDot("100"));
        assertEquals(".50", CommonUtils.subZeroAndDot(".50"));
        // Leading signs are accepted; exponents, letters and the empty string are rejected.
        assertTrue(CommonUtils.isNumeric("-3.5") && CommonUtils.isNumeric("+5"));
        assertFalse(CommonUtils.isNumeric("1e3") || CommonUtils.isNumeric("12a") || CommonUtils.isNumeric(""));
    }

    @Test
    public void deviceAndAppHelpers() {
        // Clipboard, dialer, device id by permission, app info, running process and installed package checks.
        Application app = RuntimeEnvironment.getApplication();
        // copy puts the text on the clipboard and shows a toast.
        CommonUtils.copy("1005");
        assertEquals("1005", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtils.call(activity, "13800000003");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000003", dial.getDataString());

        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("866000");
        // Without READ_PHONE_STATE the device id is the empty string rather than the
        // TelephonyManager value.
        assertEquals("", CommonUtils.getDeviceId());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("866000", CommonUtils.getDeviceId());

        assertEquals("跑腿配送\t1.0", CommonUtils.getAppInfo());
        // The uppercase name fails, so isAPPALive compares process names case-sensitively.
        assertTrue(CommonUtils.isAPPALive(app.getPackageName()));
        assertFalse(CommonUtils.isAPPALive(app.getPackageName().toUpperCase()));
        // isAvailable asks the package manager, so installing the package turns the answer to
        // true.
        assertFalse(CommonUtils.isAvailable("com.autonavi.minimap"));
        PackageInfo map = new PackageInfo();
        map.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(map);
        assertTrue(CommonUtils.isAvailable("com.autonavi.minimap"));

        // The JVM's own pid gives a name containing java with no trailing NUL; pid -1 gives null.
        String name = CommonUtils.getProcessName((int) ProcessHandle.current().pid());
        assertTrue(name.contains("java") && !name.endsWith("\0"));
        assertNull(CommonUtils.getProcessName(-1));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void unitConversionsRound() {
        // dp/px/sp conversions round to the nearest pixel at density 2.625.
        assertEquals(79, CommonUtils.dp2px(30));
        assertEquals(31, CommonUtils.px2dp(81));
        assertEquals(29, CommonUtils.sp2px(11));
    }

    /**
     * A GPS-provider Location with only longitude and latitude set, for the location manager
     * shadow to deliver.
     */
    private static Location fix(double longitude, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        return fix;
    }

    /**
     * Messages logged under TAG_DEFAULT, in logging order and at every level.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag("TAG_DEFAULT").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * JPush's private static alias field, opened for access; get and set use null as the target
     * because the field is static.
     */
    private static Field jpushAlias() throws Exception {
        Field alias = JPushInterface.class.getDeclaredField("alias");
        alias.setAccessible(true);
        return alias;
    }
}
