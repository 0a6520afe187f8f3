// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push): a push-service stand-in that keeps
// the device's tags and aliases in memory and answers from them.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands out the one CloudPushService; it answers with a failure until init has run.
 */
public class PushServiceFactory {
    private static final DeviceService SERVICE = new DeviceService();

    public static void init(Context context) {
        SERVICE.initialised = true;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static class DeviceService implements CloudPushService {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Set<String> tags = new LinkedHashSet<>();
        private final Set<String> aliases = new LinkedHashSet<>();
        private boolean initialised;

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            if (check(target, callback)) {
                this.tags.addAll(Arrays.asList(tags));
                answer(callback, String.join(",", tags));
            }
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            if (check(target, callback)) {
                this.tags.removeAll(Arrays.asList(tags));
                answer(callback, String.join(",", tags));
            }
        }

        @Override
        public void listTags(int target, CommonCallback callback) {
            if (check(target, callback)) {
                answer(callback, String.join(",", tags));
            }
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            if (check(DEVICE_TARGET, callback)) {
                aliases.add(alias);
                answer(callback, alias);
            }
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            if (check(DEVICE_TARGET, callback)) {
                if (alias == null) {
                    aliases.clear();
                } else {
                    aliases.remove(alias);
                }
                answer(callback, alias);
            }
        }

        /**
         * True when the call can go ahead; otherwise answers the failure.
         */
        private boolean check(int target, CommonCallback callback) {
            if (!initialised) {
                handler.post(() -> callback.onFailed("not_initialised", "PushServiceFactory.init was not called"));
                return false;
            }
            // Only the device target is served here: any other target is answered with a failure,
            // while the Aliyun push SDK also binds tags to account and alias targets, the latter
            // named by the alias argument that this stub ignores.
            if (target != DEVICE_TARGET) {
                handler.post(() -> callback.onFailed("bad_target", "only DEVICE_TARGET is served"));
                return false;
            }
            return true;
        }

        private void answer(CommonCallback callback, String response) {
            handler.post(() -> callback.onSuccess(response));
        }
    }
}
