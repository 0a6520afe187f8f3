package com.evsatro.jpush;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;

import cn.jpush.android.api.JPushInterface;

/**
 * Sends alias and tag operations to the jpush service. Results come back through
 * PushMessageReceiver, in the order the alias operations were made.
 */
public class TagAliasOperatorHelper {
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;

    private static final TagAliasOperatorHelper INSTANCE = new TagAliasOperatorHelper();

    /**
     * Alias actions waiting for their result, oldest first.
     */
    private final Queue<Integer> pendingAliasActions = new ArrayDeque<>();

    public static TagAliasOperatorHelper getInstance() {
        return INSTANCE;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        switch (tagAliasBean.action) {
            case ACTION_SET:
                pendingAliasActions.add(ACTION_SET);
                JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
                break;
            case ACTION_DELETE:
                pendingAliasActions.add(ACTION_DELETE);
                JPushInterface.deleteAlias(context, sequence);
                break;
            case ACTION_GET:
                pendingAliasActions.add(ACTION_GET);
                JPushInterface.getAlias(context, sequence);
                break;
            case ACTION_CLEAN:
                JPushInterface.cleanTags(context, sequence);
                break;
        }
    }

    /**
     * The action of the oldest alias operation still waiting for its result, or 0 when none is.
     */
    int takeAliasAction() {
        Integer action = pendingAliasActions.poll();
        return action == null ? 0 : action;
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }
}
