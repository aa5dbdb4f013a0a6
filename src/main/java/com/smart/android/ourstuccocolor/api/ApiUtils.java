/*
 * Sends JSON requests to the server on a background pool and hands each reply back on the main
 * thread. Every request overload only builds the path and body, then calls send. send builds the
 * URL from the server_url string, "api/" and the path, serializes the body with fastjson and runs
 * the HTTP call on executor. It turns the reply into an ApiResult, and mainHandler posts that to
 * success or failure. Requests run at the same time, so callbacks for separate calls can arrive in
 * any order.
 */
package com.smart.android.ourstuccocolor.api;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公司服务器接口：地址为字符串资源 server_url，地址/api/表名[/动作]，
 * 返回 {Errno, Errmsg, Data}，回调在主线程执行
 */
public class ApiUtils {
    private static ApiUtils instance;
    /**
     * A cached pool makes threads as needed, so requests in flight do not wait for one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum RequestMethod {
        POST, PUT
    }

    public interface ApiCallBack {
        void success(ApiResult result);

        void failure(ApiResult result);
    }

    /**
     * Synchronized lazy creation, so two first calls on different threads still share one object.
     */
    public static synchronized ApiUtils getInstance() {
        if (instance == null) {
            instance = new ApiUtils();
        }
        return instance;
    }

    /**
     * 新增(POST)或修改(PUT)表的一行
     */
    public void request(RequestMethod method, String table, JSONObject body, ApiCallBack callBack) {
        send(method, table, body, callBack);
    }

    /**
     * 调用表的动作
     */
    public void request(RequestMethod method, String table, String action, JSONObject body, ApiCallBack callBack) {
        send(method, table + "/" + action, body, callBack);
    }

    /**
     * 按条件分页查询（表的动作）
     */
    public void request(String table, String action, PagerFilter filter, ApiCallBack callBack) {
        send(RequestMethod.POST, table + "/" + action, filter, callBack);
    }

    /**
     * 按条件分页查询表
     */
    public void request(String table, PagerFilter filter, ApiCallBack callBack) {
        send(RequestMethod.POST, table + "/List", filter, callBack);
    }

    /**
     * Example: request("App_Device", filter, cb) arrives here with path "App_Device/List".
     */
    private void send(RequestMethod method, String path, Object body, ApiCallBack callBack) {
        final String url = BaseApplication.getInstance().getString(R.string.server_url) + "api/" + path;
        // A null body is sent as an empty JSON object, not as JSON null.
        final String json = body == null ? "{}" : JSON.toJSONString(body);
        executor.execute(() -> {
            ApiResult result = new ApiResult();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(method.name());
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Status 400 and above reads the error stream, which can be null; the text then
                // stays empty and is treated as a non-JSON reply below.
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    is.close();
                }
                conn.disconnect();
                String text = bos.toString("UTF-8");
                // Only text starting with "{" is parsed; such text that fails to parse throws and
                // ends in the catch as a network failure.
                JSONObject reply = text.startsWith("{") ? JSON.parseObject(text) : null;
                if (reply == null) {
                    // Example: a 500 with an HTML page gives Errno 500, while a 200 with non-JSON
                    // text gives -1.
                    result.Errno = code == HttpURLConnection.HTTP_OK ? -1 : code;
                    result.Errmsg = "服务器返回错误(" + code + ")";
                } else {
                    // getIntValue yields 0 when Errno is absent, so a JSON reply without Errno
                    // counts as success.
                    result.Errno = reply.getIntValue("Errno");
                    result.Errmsg = reply.getString("Errmsg");
                    Object data = reply.get("Data");
                    // Data may be a string or a nested object or array; the latter is serialized
                    // again so callers always parse a JSON string.
                    result.Data = data == null ? null : (data instanceof String ? (String) data : JSON.toJSONString(data));
                }
            } catch (Exception e) {
                // Any exception, including the 10 s connect and 30 s read timeouts, becomes Errno
                // -1.
                result.Errno = -1;
                result.Errmsg = "网络连接失败，请检查网络！";
            }
            if (callBack != null) {
                // Running on the main looper lets callbacks touch views; only Errno 0 counts as
                // success.
                mainHandler.post(() -> {
                    if (result.Errno == 0) {
                        callBack.success(result);
                    } else {
                        callBack.failure(result);
                    }
                });
            }
        });
    }
}
