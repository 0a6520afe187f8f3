package com.evsatro.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evsatro.util.CommonUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

/**
 * Parses the reply body as a JSON object, or gives null when it is none. A reply with code 401
 * (token unknown) sends the courier back to login, and is still delivered.
 */
public abstract class JSONCallBack extends Callback<JSONObject> {

    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
        JSONObject json;
        try {
            json = JSON.parseObject(response.body().string());
            if (json != null && json.getIntValue("code") == 401) {
                new Handler(Looper.getMainLooper()).post(CommonUtils::reLogin);
            }
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
        return json;
    }
}
