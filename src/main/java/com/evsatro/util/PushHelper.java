/*
 * Binds and unbinds this device's push-notification targets across two channels. setTags fetches
 * alias and tag settings from the server and saves the first alias of the "jpush" section to
 * preferences and GlobalVariables. It hands that alias to TagAliasOperatorHelper, then binds the
 * "ali" section's tags and adds each of its aliases through the cloud push service. deleteAlias
 * and cleanTag send delete and clean actions through the same helper, and aliyunUnbindTag reverses
 * the cloud bindings. All calls are asynchronous and report only through logs, so callers get no
 * result back.
 */
package com.evsatro.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evsatro.application.RunFastApplication;
import com.evsatro.global.GlobalVariables;
import com.evsatro.http.JSONCallBack;
import com.evsatro.http.UrlConstants;
import com.evsatro.jpush.TagAliasOperatorHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.List;

import okhttp3.Call;

/**
 * A single-constant enum, so INSTANCE is the one shared object.
 */
public enum PushHelper {
    INSTANCE;

    public void setTags() {
        OkHttpUtils.get()
                .url(UrlConstants.GET_COURIER_ALIAS_TOPIC)
                .headers(CommonUtils.getHeader())
                .build()
                .execute(new JSONCallBack() {
                    // Network errors are ignored, and nothing is bound.
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        // Any exception here is caught and silently ends the handler, so the later
                        // binding steps are skipped. Examples are a null response, a missing key
                        // or an empty alias list failing on get(0).
                        try {
                            if (response.getIntValue("code") == 200) {
                                JSONObject data = response.getJSONObject("data");
                                // The "alias" value is a JSON array held as a string and parsed
                                // again; only element 0 is used, both for storage and for the
                                // alias action.
                                List<String> aliases = JSON.parseArray(data.getJSONObject("jpush").getString("alias"), String.class);
                                SharedPreferenceUtil.putString("alias", aliases.get(0));
                                GlobalVariables.INSTANCE.setAlias(aliases.get(0));

                                TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
                                tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
                                tagAliasBean.alias = aliases.get(0);
                                tagAliasBean.isAliasAction = true;
                                TagAliasOperatorHelper.getInstance()
                                        .handleAction(RunFastApplication.getAppInstance(), 100, tagAliasBean);

                                // The "ali" section holds real JSON arrays, which are copied into
                                // String arrays because the push SDK calls take arrays.
                                JSONObject ali = data.getJSONObject("ali");
                                JSONArray selfAlias = ali.getJSONArray("alias");
                                JSONArray selfTags = ali.getJSONArray("tag");
                                String[] tags = new String[selfTags.size()];
                                for (int i = 0; i < selfTags.size(); i++) {
                                    tags[i] = selfTags.getString(i);
                                }

                                String[] aliAliases = new String[selfAlias.size()];
                                for (int i = 0; i < selfAlias.size(); i++) {
                                    aliAliases[i] = selfAlias.getString(i);
                                }
                                // All tags are bound in one call; on success the bound tag list is
                                // fetched only to log it.
                                PushServiceFactory.getCloudPushService().bindTag(CloudPushService.DEVICE_TARGET, tags, "tag to bind", new CommonCallback() {

                                    @Override
                                    public void onSuccess(String result) {
                                        CommonUtils.tag("Aliyun bindTag success" + "\t" + result);
                                        PushServiceFactory.getCloudPushService().listTags(CloudPushService.DEVICE_TARGET,
                                                new CommonCallback() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        CommonUtils.tag("Aliyun listTags" + "\t" + result);
                                                    }

                                                    @Override
                                                    public void onFailed(String errorCode, String errorMessage) {
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onFailed(String errorCode, String errorMessage) {
                                        CommonUtils.tag("Aliyun bindTag failed" + "\t" + errorCode + "\t" + errorMessage);
                                    }
                                });
                                // Each alias is added in its own call, issued without waiting for
                                // the tag binding to finish, so the order in which they complete
                                // is not fixed.
                                for (String alias : aliAliases) {
                                    PushServiceFactory.getCloudPushService().addAlias(alias, new CommonCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            CommonUtils.tag("Aliyun addAlias success" + "\t" + result);
                                        }

                                        @Override
                                        public void onFailed(String errorCode, String errorMessage) {
                                            CommonUtils.tag("Aliyun addAlias failed" + "\t" + errorCode + "\t" + errorMessage);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * Sends a delete alias action with no alias set, through the same helper and with the same
     * code 100 that setTags uses.
     */
    public void deleteAlias() {
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_DELETE;
        tagAliasBean.isAliasAction = true;
        TagAliasOperatorHelper.getInstance().handleAction(RunFastApplication.getAppInstance(), 100, tagAliasBean);
    }

    /**
     * Tag-side counterpart of deleteAlias: isAliasAction is false and the code is 101.
     */
    public void cleanTag() {
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_CLEAN;
        tagAliasBean.isAliasAction = false;
        TagAliasOperatorHelper.getInstance().handleAction(RunFastApplication.getAppInstance(), 101, tagAliasBean);
    }

    /**
     * Makes two independent requests. Tags are listed and then unbound from the result, while
     * removeAlias runs at once with a null alias rather than waiting for the unbind.
     */
    public void aliyunUnbindTag() {
        PushServiceFactory.getCloudPushService().listTags(CloudPushService.DEVICE_TARGET,
                new CommonCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The listTags result is a comma-separated string; for example, "a,b"
                        // splits into two tags to unbind.
                        String[] tags = result.split(",");
                        PushServiceFactory.getCloudPushService()
                                .unbindTag(CloudPushService.DEVICE_TARGET,
                                        tags,
                                        "tag to unbind",
                                        new CommonCallback() {
                                            @Override
                                            public void onSuccess(String result) {
                                                CommonUtils.tag("Aliyun unbindTag success" + "\t" + result);
                                            }

                                            @Override
                                            public void onFailed(String errorCode, String errorMessage) {
                                                CommonUtils.tag("Aliyun unbindTag failed" + "\t" + errorCode + "\t" + errorMessage);
                                            }
                                        });
                    }

                    // If listing fails, nothing is unbound.
                    @Override
                    public void onFailed(String errorCode, String errorMessage) {

                    }
                });
        PushServiceFactory.getCloudPushService().removeAlias(null, new CommonCallback() {
            @Override
            public void onSuccess(String result) {
                CommonUtils.tag("Aliyun removeAlias success" + "\t" + result);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                CommonUtils.tag("Aliyun removeAlias failed" + "\t" + errorCode + "\t" + errorMessage);
            }
        });
    }
}
