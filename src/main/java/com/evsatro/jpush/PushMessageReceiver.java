package com.evsatro.jpush;

import android.content.Context;

import com.evsatro.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * The app's jpush receiver: the result of an alias query reports the push state, and a custom
 * message makes the order list reload.
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        if (TagAliasOperatorHelper.getInstance().takeAliasAction() == TagAliasOperatorHelper.ACTION_GET) {
            EventBus.getDefault().post(new MessageEvent("setPushState", message.getErrorCode() == 0));
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        EventBus.getDefault().post(new MessageEvent("OrdersFragment.pushRefresh"));
    }
}
