/*
 * Shows the company's service-support page, where the taglines dial the tech or sales number, open
 * the company website, or act as a hidden switch for screen casting. Tapping the intro text 9
 * times within one timer interval saves "isEnabLeboScreen" = "yes" to shared preferences and
 * offers to close the app so the setting takes effect. startTimer runs an NSTimer of interval 10,
 * and its task posts to a main-thread Handler. The Handler zeroes the tap count and starts the
 * next interval, so taps only count if they fall inside one window. onResume starts the timer and
 * onStop cancels it.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.WebViewActivity;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.NSTimer;
import com.smart.android.ourstuccocolor.modules.ToastUtility;

import java.util.TimerTask;

public class AboutMeActivity extends BaseActivity {

    private NSTimer nsTimer;
    /**
     * Static, so the count is shared by every instance and survives the activity being recreated.
     * Only the Handler resets it to 0.
     */
    private static int pressTimes;
    /**
     * Copy of the saved "isEnabLeboScreen" flag. startTimer refreshes it on each resume and reset,
     * and the click handler stops counting once it is true.
     */
    private boolean isEnabLeboScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutme);

        setTitle("服务支持");
        showBackwardView("返回", true);

        initView();
    }

    private void initView() {
        final TextView textcontent = findViewById(R.id.textcontent);
        final TextView texttech = findViewById(R.id.texttech);
        final TextView textbusi = findViewById(R.id.textbusi);
        final TextView textwebsite = findViewById(R.id.textwebsite);

        // The leading spaces indent the first line of the intro paragraph.
        textcontent.setText("       " + getString(R.string.corp_intro));
        // The intro text is the hidden tap target for enabling screen casting (see mClicked).
        textcontent.setOnClickListener(mClicked);

        texttech.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                callPhone(getString(R.string.corp_tech_tel));
            }
        });
        textbusi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                callPhone(getString(R.string.corp_sales_tel));
            }
        });

        textwebsite.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this, WebViewActivity.class);
                intent.putExtra("vrUrl", getString(R.string.corp_url));
                intent.putExtra("title", getString(R.string.app_name));
                startActivity(intent);
            }
        });
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user still presses
     * call.
     */
    public void callPhone(final String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + tel);
        intent.setData(data);
        startActivity(intent);
    }

    private void enableFunction() {
        // The flag is saved before the dialog appears, so it is kept even if the user taps 取消.
        ClassFun.getInstance().saveSharedPre(this, "isEnabLeboScreen", "yes");
        new MyAlertDialog(this)
                .builder()
                .setTitle("重启生效")
                .setMsg("投屏功能将在重启App后生效，是否现在就关闭App，然后在桌面上重新打开!")
                .setCancelable(false)
                .setPositiveButton("确定", view -> MyApp.getInstance().finishActivity())
                .setNegativeButton("取消", view -> {}).show();
    }

    private final View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Android 10 (Q) on, taps are ignored and the feature cannot be unlocked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return;
            }
            if (isEnabLeboScreen) return;
            // Example: the 5th tap shows a toast saying 9 - 5 = 4 more presses, and the 9th tap
            // enables the function, as long as no timer reset comes between them.
            pressTimes++;
            if (pressTimes == 5) {
                ToastUtility.showShort(String.format("还需要按多 %s 次，可以启用投屏功能",
                        9 - pressTimes));
            }
            if (pressTimes == 9) {
                // The timer is stopped so its Handler does not reset the count and start a new
                // timer after the unlock.
                if (nsTimer != null) {
                    nsTimer.invalidate();
                    nsTimer = null;
                }
                enableFunction();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        startTimer();
    }

    /**
     * Created on the main thread with no Looper argument, so handleMessage runs on the main thread
     * even though the TimerTask posts from the timer. Each message opens a fresh counting window.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            pressTimes = 0;
            super.handleMessage(msg);
            startTimer();
        }
    };

    private void startTimer() {
        // Re-read the saved flag each time. Once it is "yes", no timer is started and the click
        // handler stops counting. A timer still pending is stopped first, so only one runs.
        if (nsTimer != null) {
            nsTimer.invalidate();
        }
        isEnabLeboScreen = "yes".equals(
                ClassFun.getInstance().readSharedPre(this,
                        "isEnabLeboScreen"));
        if (!isEnabLeboScreen) {
            nsTimer = NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No resets happen while the page is hidden, and onResume starts a new timer. pressTimes
        // itself is not cleared here.
        if (nsTimer != null) {
            nsTimer.invalidate();
            nsTimer = null;
        }
    }
}
