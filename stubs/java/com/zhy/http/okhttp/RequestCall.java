// Stand-in for the okhttputils library (com.zhy.http.okhttp): a built request, run by okhttp3.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one request, either asynchronously with a callback (id 0) or synchronously.
 */
public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * Blocks until the reply arrives; the caller closes it.
     */
    public Response execute() throws IOException {
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute();
    }

    /**
     * Calls onBefore on the main thread, then sends the request; the result comes back on the main thread.
     */
    public <T> void execute(final Callback<T> callback) {
        Runnable send = () -> {
            callback.onBefore(request, 0);
            OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(call, callback, () -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        T result = callback.parseNetworkResponse(response, 0);
                        deliver(call, callback, () -> callback.onResponse(result, 0));
                    } catch (Exception e) {
                        deliver(call, callback, () -> callback.onError(call, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            OkHttpUtils.getInstance().getDelivery().post(send);
        }
    }

    private static void deliver(Call call, Callback<?> callback, Runnable result) {
        Handler delivery = OkHttpUtils.getInstance().getDelivery();
        delivery.post(() -> {
            if (call.isCanceled()) {
                return;
            }
            result.run();
            callback.onAfter(0);
        });
    }
}
