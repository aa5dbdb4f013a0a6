/*
 * Launch screen that routes to MainActivity, first showing the privacy agreement screen when MyApp
 * reports a first launch. Only a RESULT_OK from that screen stores "agreeContact" as "yes" and
 * opens MainActivity; the splash finishes in either case, so declining leaves the app without
 * entering it.
 */
package com.smart.android.ourstuccocolor;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.smart.android.ourstuccocolor.activity.InfoProtectActivity;
import com.smart.android.ourstuccocolor.modules.ClassFun;

public class SplashAdvActivity extends AppCompatActivity {

    // 首次启动：同意隐私政策后记录并进入主界面
    private final ActivityResultLauncher<Intent> infoProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            ClassFun.getInstance().saveSharedPre(this, "agreeContact", "yes");
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashadv);
        if (((MyApp) MyApp.getInstance()).firstLogin) {
            infoProtect.launch(new Intent(this, InfoProtectActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }



}
