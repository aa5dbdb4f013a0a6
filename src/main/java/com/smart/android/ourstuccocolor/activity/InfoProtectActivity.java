/*
 * Shows a full-screen privacy prompt with three buttons. One opens the privacy policy in
 * WebViewActivity, passing its address and title as the "vrUrl" and "title" extras. One calls
 * MyApp's no-argument finishActivity. The third sets RESULT_OK before finishing this activity, so
 * a caller that started it for a result can tell acceptance apart from the other exits.
 */
package com.smart.android.ourstuccocolor.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.WebViewActivity;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;

/**
 * 隐私弹窗
 */
public class InfoProtectActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置沉浸式状态栏
        setTranslucentStatus();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoprotect);
        // Hides the toolbar view found in the inflated hierarchy, so the prompt covers the whole
        // screen.
        findViewById(R.id.top_toolbar).setVisibility(View.GONE);
        initView();
    }

    /**
     * 使状态栏透明
     * 兼容到4.4
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();// 隐藏action bar
        }
        // IMMERSIVE together with HIDE_NAVIGATION keeps the navigation bar hidden while the user
        // taps the prompt; without IMMERSIVE the first touch would bring the bar back.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void initView() {
        findViewById(R.id.btn_privacy).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(InfoProtectActivity.this, WebViewActivity.class);
                intent.putExtra("vrUrl", "http://www.app-host.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity();
            }
        });
        findViewById(R.id.btn_continute).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The result is set before finishing so the caller receives it; the exit button
                // and back navigation leave the default RESULT_CANCELED.
                setResult(RESULT_OK);
                MyApp.getInstance().finishActivity(InfoProtectActivity.this);
            }
        });
    }

}
