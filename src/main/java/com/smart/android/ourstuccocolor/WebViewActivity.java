/*
 * Shows the page passed in the "vrUrl" extra inside a WebView, titled by the "title" extra or
 * "用户协议" when that extra is absent. A progress dialog is shown before loading and dismissed by the
 * WebViewClient when a page finishes, while link navigations are loaded back into the same
 * WebView. Settings are applied before the client is attached and the URL loaded, and onDestroy
 * tears down the WebView and the dialog.
 */
package com.smart.android.ourstuccocolor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.Utility;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String vrUrl = intent.getStringExtra("vrUrl");
        String title = intent.getStringExtra("title");
        setContentView(R.layout.activity_webview);
        if (Utility.isObjectNull(title)){
            setTitle("用户协议");
        }else
        {
            setTitle(title);
        }
        showBackwardView("返回", true);
        webView = findViewById(R.id.webView);
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        iniWebSetting();

        webView.setWebViewClient(mClient);

        // With no URL nothing is loaded and the WebView stays blank.
        if (!Utility.isObjectNull(vrUrl)) {
            webView.loadUrl(vrUrl);
        }
    }

    private final WebViewClient mClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true marks the navigation as handled here, so every link opens in this
            // same WebView.
            webView.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hud.dismiss();
            super.onPageFinished(view, url);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            hud.dismiss();
            super.onUnhandledKeyEvent(view, event);
        }

    };

    private void hideVirtualButtons() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }




    /**
     * Requires webView to be assigned first, since it reads that view's settings.
     */
    public void iniWebSetting() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        //支持通过JS打开新的窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        // 设置可以支持缩放
        webSetting.setSupportZoom(true);
        //是否使用内置的缩放机制
        webSetting.setBuiltInZoomControls(true);
        // 自适应屏幕
        webSetting.setUseWideViewPort(true);

        // Together with the automatic window opening above, this lets scripts request new windows.
        webSetting.setSupportMultipleWindows(true);
        // 设置是否允许webview使用localStorage
        webSetting.setDomStorageEnabled(true);

        webSetting.setGeolocationEnabled(true);
        // Pages are always fetched from the network instead of the cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and dropped before the dialog is dismissed and the activity
        // torn down.
        webView.destroy();
        webView = null;
        hud.dismiss();
        super.onDestroy();
    }
}
