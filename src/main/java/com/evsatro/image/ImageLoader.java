/*
 * Downloads an image over HTTP on OkHttp's threads and shows it in an ImageView on the main
 * thread. The view's tag is used to drop replies that arrive after the view has moved on to
 * another url.
 */
package com.evsatro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageLoader {
    /**
     * One client and one main-thread handler serve every load.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the placeholder, then the downloaded image if the fragment is still added and the
     * view was not asked for another url meanwhile. A bad url or a failed download leaves the
     * placeholder.
     */
    public static void loadImageFromHttp(Fragment fragment, String url, int placeholder, ImageView view) {
        view.setImageResource(placeholder);
        // The tag records the url this view wants now. A null or unparsable url still replaces the
        // old tag, so an earlier download for this view is ignored.
        view.setTag(url);
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        client.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap;
                // try-with-resources closes the body once it is decoded; decodeStream yields null
                // for data that is no image.
                try (ResponseBody body = response.body()) {
                    bitmap = BitmapFactory.decodeStream(body.byteStream());
                }
                if (bitmap == null) {
                    return;
                }
                handler.post(() -> {
                    // Runs on the main thread; a detached fragment or a changed tag means the
                    // result is stale.
                    if (fragment.isAdded() && url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
