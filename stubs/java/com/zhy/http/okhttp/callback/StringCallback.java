// Stand-in for the okhttputils library (com.zhy.http.okhttp): a callback of the body text.
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

/**
 * Gives the reply body as a String.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
