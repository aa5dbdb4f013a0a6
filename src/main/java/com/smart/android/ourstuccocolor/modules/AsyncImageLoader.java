/*
 * Fetches a bitmap over HTTP on a new thread for each call and delivers the result, or null on
 * failure, through a Handler bound to the main looper. A static map shared by all loader instances
 * keeps decoded bitmaps by URL for callers that opt in with useCache. Both lookup and insert lock
 * on that map, because download threads write to it.
 */
package com.smart.android.ourstuccocolor.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步下载图片：在后台线程下载，在主线程回调（失败时回调 null）
 */
public class AsyncImageLoader {
    // 需要缓存的图片（效果图等），头像不缓存
    private static final Map<String, Bitmap> cache = new HashMap<>();

    private final Handler handler;

    public interface ImageCallBack {
        void imageLoaded(Bitmap bitmap, int position);
    }

    public AsyncImageLoader(Context context) {
        // Binding to the main looper is what lets callbacks touch views, whichever thread calls
        // downloadImage.
        handler = new Handler(context.getMainLooper());
    }

    /**
     * @param url      图片地址
     * @param position 回调时带回的序号
     * @param useCache 是否使用/保存缓存
     */
    public void downloadImage(String url, int position, boolean useCache, ImageCallBack callBack) {
        synchronized (cache) {
            if (useCache && cache.containsKey(url)) {
                Bitmap bitmap = cache.get(url);
                // Even a cache hit is posted instead of called directly, so the callback never
                // runs inside downloadImage itself.
                handler.post(() -> callBack.imageLoaded(bitmap, position));
                return;
            }
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Any status other than 200 leaves bitmap null, and decodeStream also returns null
                // for data it cannot decode.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                bitmap = null;
            }
            // Failed downloads are not cached, so a later call with useCache tries the network
            // again.
            if (useCache && bitmap != null) {
                synchronized (cache) {
                    cache.put(url, bitmap);
                }
            }
            Bitmap result = bitmap;
            handler.post(() -> callBack.imageLoaded(result, position));
        }).start();
    }
}
