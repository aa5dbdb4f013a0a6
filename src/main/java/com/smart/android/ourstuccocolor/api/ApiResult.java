package com.smart.android.ourstuccocolor.api;

/**
 * 服务器返回结果：Errno 0 为成功，Data 为 JSON 文本
 */
public class ApiResult {
    public int Errno;
    public String Errmsg;
    public String Data;
}
