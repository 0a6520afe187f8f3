/*
 * Static helpers shared across the app: screen-unit conversion, toasts, logging, request headers,
 * device and app info, dialing, the clipboard and the logout flow. Most methods read the static
 * mContext, so init must run before them or they throw a NullPointerException. getHeader links to
 * the network layer: it combines the token from GlobalVariables, falling back to
 * SharedPreferenceUtil, with app identity values. reLogin runs SharedPreferenceUtil,
 * GlobalVariables and PushHelper cleanup before opening the login screen.
 */
package com.evsatro.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.example.runfastpeisong.R;
import com.evsatro.activity.LoginActivity;
import com.evsatro.application.RunFastApplication;
import com.evsatro.global.GlobalVariables;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CommonUtils {
    public static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private CommonUtils() {
        throw new AssertionError();
    }

    /**
     * Builds the full list of installed package names, then tests for an exact match; a null list
     * from the PackageManager gives false.
     */
    public static boolean isAvailable(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();

        // 判断系统中安装的所有APP包名
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String packName = packages.get(i).packageName;
                packageNames.add(packName);
            }
        }

        // 判断packageName是否存在于packageNames中
        return packageNames.contains(packageName);
    }

    public static void tag(String msg) {
        tag("TAG_DEFAULT", msg);
    }

    /**
     * Logcat truncates long entries, so messages over 3072 characters are logged in 3072-character
     * chunks. A 7000-character message becomes entries of 3072, 3072 and 856 characters. A null or
     * empty tag or message logs nothing.
     */
    public static void tag(String tag, String msg) {
        if (msg == null || msg.length() == 0 || tag == null || tag.length() == 0)
            return;
        int segmentSize = 3 * 1024;
        long length = msg.length();
        if (length <= segmentSize) {
            Log.d(tag, msg);
        } else {
            while (msg.length() > segmentSize) {
                String logContent = msg.substring(0, segmentSize);
                msg = msg.substring(segmentSize);
                Log.d(tag, logContent);
            }
            Log.d(tag, msg);
        }
    }

    public static HashMap<String, String> getHeader() {
        HashMap<String, String> map = new HashMap<String, String>();
        // When the in-memory token is null or empty it is reloaded from preferences. If none is
        // stored, getString yields "" and the header is just "Bearer ".
        if (GlobalVariables.INSTANCE.getToken() == null || GlobalVariables.INSTANCE.getToken().equals("")) {
            GlobalVariables.INSTANCE.setToken(SharedPreferenceUtil.getString("token"));
        }
        map.put("Authorization", "Bearer " + GlobalVariables.INSTANCE.getToken());
        map.put("Device", "Android");

        map.put("Version", getVerName());
        map.put("OEM", RunFastApplication.getAppInstance().getResources().getString(R.string.oem));
        map.put("PackageName", getPackageName());
        return map;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getVerName() {
        String verName = "";
        try {
            verName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static String getPackageName() {
        return mContext.getPackageName();
    }

    public static String getAppFlag() {
        return "keloop.distributor";

    }

    public static void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    public static void centerToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Strips trailing zeros and then a trailing dot, but only when a dot appears after the first
     * character. "12.500" becomes "12.5" and "12.00" becomes "12", while "100" and ".50" are
     * unchanged.
     */
    public static String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");
            s = s.replaceAll("[.]$", "");
        }
        return s;
    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted, when the id is null or when the lookup
     * throws, so callers never get null.
     */
    public static String getDeviceId() {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return deviceId;

            }
            deviceId = tm.getDeviceId();
            if (deviceId == null)
                deviceId = "";
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "";
        }

        return deviceId;
    }

    public static String getPhoneVersion() {
        String result = android.os.Build.MANUFACTURER;
        result += "\t" + android.os.Build.MODEL;
        result += "\t" + android.os.Build.VERSION.RELEASE;
        return result;
    }

    public static String getAppInfo() {
        String result = "";
        result += mContext.getString(org.litepal.R.string.app_name);
        result += "\t" + getVerName();
        return result;
    }

    /**
     * A new formatter is built on each call and formats the current time in the default time zone
     * and locale, as year-month-day and 24-hour time.
     */
    public static String getTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static String getDate() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Rounds to the nearest pixel. 30 dp at density 1.5 gives 45 + 0.5 = 45.5, truncated to 45; at
     * density 2.75 it gives 82.5 + 0.5 = 83.
     */
    public static int dp2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dp(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(float spValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline, and trim strips its trailing NUL padding.
     * Returns null when the file can't be read, and the reader is closed in every case.
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/"
                    + "cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Scans the running processes in order for an exact name match.
     */
    public static boolean isAPPALive(String processName) {
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        boolean flag = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (processName.equals(appProcess.processName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * A string counts only if BigDecimal parses it and its canonical form matches an optional
     * minus, digits and an optional fraction. "007" becomes "7" and passes; "1e3" becomes "1E+3"
     * and fails.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {
            BigDecimal bigDecimal = new BigDecimal(str);
            str = bigDecimal.toString();
        } catch (Exception e) {
            return false;
        }
        return pattern.matcher(str).matches();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    public static void call(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        context.startActivity(intent);
    }

    /**
     * Clears stored and in-memory session state and push bindings, then starts the login screen
     * with the flag "reLogin". NEW_TASK lets this start from the non-Activity context kept by
     * init, and CLEAR_TOP drops activities above an existing login screen.
     */
    public static void reLogin() {
        SharedPreferenceUtil.logout();
        GlobalVariables.INSTANCE.logout();
        PushHelper.INSTANCE.aliyunUnbindTag();
        PushHelper.INSTANCE.deleteAlias();
        Intent loginIntent = new Intent(mContext, LoginActivity.class);
        loginIntent.putExtra("flag", "reLogin");
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(loginIntent);
    }

    /**
     * The clip is set only when the clipboard service exists, and the toast reports success or
     * failure by that check alone.
     */
    public static void copy(String content) {
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", content);
        if (cmb != null) {
            cmb.setPrimaryClip(clip);
            CommonUtils.toast("复制成功");
        } else {
            CommonUtils.toast("复制失败");
        }
    }
}
