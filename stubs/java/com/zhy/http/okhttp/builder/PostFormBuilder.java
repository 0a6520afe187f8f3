// Stand-in for the okhttputils library (com.zhy.http.okhttp): form POST request builder.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.RequestCall;

import java.util.Map;

import okhttp3.FormBody;

/**
 * A POST request; the params go into a form body (a missing value is sent empty).
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    @Override
    public RequestCall build() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        return new RequestCall(newRequest().url(url).post(form.build()).build());
    }
}
