/*
 * Callback contract that gives either a result map on success or an error message on failure.
 */
package com.smart.android.ourstuccocolor.api;

import java.util.Map;

public interface IMapCallBack {
    void success(Map<String, Object> map);

    void failure(String message);
}
