// Stand-in for the JPush SDK (cn.jpush.android): a push-service stand-in that keeps the device's alias
// in memory and gives each result to the app's receiver (a JPushMessageReceiver named in the manifest).
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Alias and tag calls answer on the main thread after they return; nothing is delivered before init.
 */
public class JPushInterface {
    private static final int ERROR_INVALID_ALIAS = 1;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Context appContext;
    private static JPushMessageReceiver receiver;
    private static String alias;

    /**
     * Finds the app's receiver among the manifest's receivers.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        try {
            ActivityInfo[] infos = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (ActivityInfo info : infos == null ? new ActivityInfo[0] : infos) {
                Class<?> type = Class.forName(info.name);
                if (JPushMessageReceiver.class.isAssignableFrom(type)) {
                    receiver = (JPushMessageReceiver) type.getDeclaredConstructor().newInstance();
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            receiver = null;
        }
    }

    public static void setAlias(Context context, int sequence, String alias) {
        if (alias == null || alias.isEmpty()) {
            aliasResult(new JPushMessage(sequence, ERROR_INVALID_ALIAS, JPushInterface.alias));
            return;
        }
        JPushInterface.alias = alias;
        aliasResult(new JPushMessage(sequence, 0, alias));
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        aliasResult(new JPushMessage(sequence, 0, null));
    }

    public static void getAlias(Context context, int sequence) {
        aliasResult(new JPushMessage(sequence, 0, alias));
    }

    /**
     * The stand-in binds no tags, so there are none to clean; it answers success.
     */
    public static void cleanTags(Context context, int sequence) {
        JPushMessage result = new JPushMessage(sequence, 0, alias);
        deliver(() -> receiver.onTagOperatorResult(appContext, result));
    }

    /**
     * The push service's side, not an app call: sends a custom message to the app's receiver.
     */
    public static void deliverCustomMessage(String message) {
        CustomMessage custom = new CustomMessage(message);
        deliver(() -> receiver.onMessage(appContext, custom));
    }

    private static void aliasResult(JPushMessage result) {
        deliver(() -> receiver.onAliasOperatorResult(appContext, result));
    }

    private static void deliver(Runnable call) {
        if (receiver != null) {
            handler.post(call);
        }
    }
}
