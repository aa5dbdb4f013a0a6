/*
 * Activity base whose exit closes every activity tracked by BaseApplication at once.
 */
package com.smart.android.ourstuccocolor.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 主界面的基类
 */
public class BaseUpdateActivity extends AppCompatActivity {

    /**
     * 退出应用：关闭全部页面
     */
    protected void exit() {
        BaseApplication.getInstance().finishActivity();
    }
}
