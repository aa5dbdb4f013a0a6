package com.smart.android.ourstuccocolor.modules;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.smart.android.ourstuccocolor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 对象存储：对象保存在公司服务器（server_url）的 oss/{bucket}/{key} 下，
 * 上传后从图片服务器的地址读回。回调在主线程执行
 */
public class OssObj {
    private static OssObj instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized OssObj getInstance() {
        if (instance == null) {
            instance = new OssObj();
        }
        return instance;
    }

    public interface OssCallBack {
        void onSuccess(InputStream data);

        void onFailure(String error);
    }

    public void uploadObjecctAsync(String bucket, String objectKey, byte[] data, String contentType, OssCallBack callBack) {
        request("PUT", bucket, objectKey, "", data, contentType, callBack);
    }

    public void deleteObject(String bucket, String objectKey, OssCallBack callBack) {
        request("DELETE", bucket, objectKey, "", null, null, callBack);
    }

    //删除该路径下的所有对象
    public void deleteObjectByPath(String bucket, String prefix, OssCallBack callBack) {
        request("DELETE", bucket, prefix, "?prefix=true", null, null, callBack);
    }

    public void copyObject(String srcBucket, String srcKey, String dstBucket, String dstKey, OssCallBack callBack) {
        request("PUT", dstBucket, dstKey, "?copyFrom=" + encode(srcBucket + "/" + srcKey), null, null, callBack);
    }

    private void request(final String method, final String bucket, final String objectKey, final String query,
                         final byte[] data, final String contentType, final OssCallBack callBack) {
        new Thread(() -> {
            String error;
            try {
                String serverUrl = Utils.getApp().getString(R.string.server_url);
                URL url = new URL(serverUrl + "oss/" + bucket + "/" + objectKey + query);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                if (data != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data);
                    }
                }

                int code = conn.getResponseCode();
                if (code / 100 == 2) {
                    conn.disconnect();
                    if (callBack != null) {
                        handler.post(() -> callBack.onSuccess(new ByteArrayInputStream(new byte[0])));
                    }
                    return;
                }
                error = "服务器返回 " + code;
                conn.disconnect();
            } catch (Exception ex) {
                error = ex.getMessage();
            }

            final String msg = error;
            if (callBack != null) {
                handler.post(() -> callBack.onFailure(msg));
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }
}
