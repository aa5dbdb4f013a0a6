/*
 * Base callback for list queries. Subclasses implement onList and may override isShowing, while
 * success and failure handle the progress dialog and the toasts.
 */
package com.smart.android.ourstuccocolor.api;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.modules.ToastUtility;

import java.util.List;

/**
 * 列表查询的回调：关闭等待框，把返回的 recordList 交给 onList，没有记录时提示 emptyTip，出错时提示 errorTip
 */
public abstract class RecordListCallBack implements ApiUtils.ApiCallBack {
    private final KProgressHUD hud;
    private final String emptyTip;
    private final String errorTip;

    public RecordListCallBack(KProgressHUD hud, String emptyTip, String errorTip) {
        this.hud = hud;
        this.emptyTip = emptyTip;
        this.errorTip = errorTip;
    }

    /**
     * 返回时页面是否还在显示，不在则不再处理结果
     */
    protected boolean isShowing() {
        return true;
    }

    public abstract void onList(List<JSONObject> list);

    @Override
    public void success(ApiResult result) {
        // The dialog is closed before the isShowing check, so it goes away even when the page is
        // gone.
        hud.dismiss();
        if (!isShowing())
            return;
        // Data is expected to hold a JSON object with a recordList array; each element becomes a
        // JSONObject.
        List<JSONObject> list = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
        // An empty list still reaches onList after the toast, so the page can clear its view.
        if (list.size() == 0)
            ToastUtility.showShort(emptyTip);
        onList(list);
    }

    @Override
    public void failure(ApiResult result) {
        hud.dismiss();
        ToastUtility.showShort(errorTip);
    }
}
