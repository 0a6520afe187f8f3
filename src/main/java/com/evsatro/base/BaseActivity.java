package com.evsatro.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.example.runfastpeisong.R;
import com.evsatro.http.HttpMethod;
import com.evsatro.http.JSONCallBack;
import com.evsatro.util.CommonUtils;
import com.evsatro.views.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;

/**
 * onCreate runs initView, initVariables and fetchData in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initVariables();
        fetchData();
    }

    protected abstract void initView();

    protected abstract void initVariables();

    protected abstract void fetchData();

    protected void showProgressDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        }
        loadingDialog.show();
    }

    protected void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Sends a request with the login headers; the reply, or null on a network error or a body that
     * is no JSON, goes to onHttpRequest with the same requestCode. params may be null.
     */
    protected void doHttp(int requestCode, HttpMethod method, String url, Map<String, String> params, Object tag) {
        send(method, url, params, tag, response -> onHttpRequest(requestCode, response));
    }

    /**
     * The request of doHttp, shared with BaseFragment: the reply, or null, goes to handler.
     */
    static void send(HttpMethod method, String url, Map<String, String> params, Object tag, Consumer<JSONObject> handler) {
        OkHttpRequestBuilder<?> builder = method == HttpMethod.GET ? OkHttpUtils.get() : OkHttpUtils.post();
        builder.url(url)
                .headers(CommonUtils.getHeader())
                .params(params == null ? Collections.<String, String>emptyMap() : params)
                .tag(tag)
                .build()
                .execute(new JSONCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        handler.accept(null);
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        handler.accept(response);
                    }
                });
    }

    protected void onHttpRequest(int requestCode, JSONObject response) {
    }
}
