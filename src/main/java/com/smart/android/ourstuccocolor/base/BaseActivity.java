/*
 * Activity base that wraps each page's layout in a shared title-bar layout. setContentView
 * inflates activity_base, puts the page layout into base_content and binds the title, back and
 * right-hand views. The show methods therefore work only after setContentView. The back button and
 * the system back key both go to onBackward, which closes the page through BaseApplication.
 */
package com.smart.android.ourstuccocolor.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.smart.android.ourstuccocolor.R;

/**
 * Activity基类：页面上方的标题栏（返回、标题、右侧按钮 btn_share）
 */
public class BaseActivity extends AppCompatActivity {
    private TextView textTitle;
    private TextView btnBackward;
    private TextView btnShare;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        ViewGroup content = findViewById(R.id.base_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        textTitle = findViewById(R.id.text_title);
        btnBackward = findViewById(R.id.btn_backward);
        btnShare = findViewById(R.id.btn_share);
        // A title set before setContentView is picked up here, because onTitleChanged skipped the
        // view while it was still null.
        textTitle.setText(getTitle());
        btnBackward.setOnClickListener(v -> onBackward());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (textTitle != null) {
            textTitle.setText(title);
        }
    }

    /**
     * 左上角返回按钮
     */
    public void showBackwardView(String text, boolean show) {
        btnBackward.setText(text);
        btnBackward.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 右上角按钮（文字）
     */
    public void showShareView(String text, boolean show) {
        btnShare.setText(text);
        // Clearing the drawable keeps an icon from an earlier icon call from showing next to the
        // text.
        btnShare.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnShare.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 右上角按钮（图标）
     */
    public void showShareView(int iconRes, boolean show) {
        btnShare.setText("");
        btnShare.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        btnShare.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 返回：关闭页面
     */
    protected void onBackward() {
        BaseApplication.getInstance().finishActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Sending the system back key here means that overriding onBackward changes both ways of
        // going back.
        onBackward();
    }
}
