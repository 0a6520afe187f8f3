// Stand-in for the JPush SDK (cn.jpush.android): the base of the app's push receiver.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;

/**
 * The app names its subclass as a receiver in the manifest; JPushInterface.init finds it there and
 * calls these methods on the main thread.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * Unused: the stand-in calls the methods below directly.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }
}
