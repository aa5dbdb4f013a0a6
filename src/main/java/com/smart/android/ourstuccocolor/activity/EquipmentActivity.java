/*
 * Shows the connected colour reader and lets the user calibrate or disconnect it. The screen
 * registers itself as the calibration delegate of BluetoothUtils. Pressing calibrate shows a HUD
 * and starts calibration in the device library. The delegate's result callback hides the HUD,
 * toasts the outcome and refreshes the status line. The device name comes from the deviceModel
 * preference and the registration code from the user info in StaticVariable.
 */
package com.smart.android.ourstuccocolor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

/**
 * 设备管理：已连接的设备、校准、断开
 */
public class EquipmentActivity extends BaseActivity implements BluetoothUtils.BluetoothCalibrationDelegate {
    private KProgressHUD hud;
    private TextView textstatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment);
        setTitle("设备管理");
        showBackwardView("返回", true);
        // Registered in onCreate so a calibration started from this screen reports back here.
        BluetoothUtils.getInstance().setBluetoothCalibrationDelegate(this);
        // Built once and reused by every calibration; show and dismiss only toggle it.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在校准设备中...");

        ((TextView) findViewById(R.id.textname)).setText(String.format("设备：%s", ClassFun.getInstance().readSharedPre(this, "deviceModel")));
        ((TextView) findViewById(R.id.textnumber)).setText(String.format("注册码：%s",
                Utility.myConvertToString(StaticVariable.getUserInfo().getString("registrationCode"))));
        textstatus = findViewById(R.id.textconnectstatus);
        // Status is read now and read again after each calibration result.
        showStatus();

        findViewById(R.id.btn_calibrate).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // With no connection, calibration is not started and the HUD is not shown, so
                // nothing waits for a result.
                if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
                    ToastUtility.showShort("设备未连接");
                    return;
                }
                hud.show();
                // The outcome arrives asynchronously through result(boolean), which dismisses the
                // HUD shown just before.
                BluetoothUtils.getInstance().getDciCaranLib().calibrate();
            }
        });
        findViewById(R.id.btn_disconnect).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                new MyAlertDialog(EquipmentActivity.this).builder().setTitle("断开设备")
                        .setMsg("是否确定断开ColorReader？")
                        .setPositiveButton("确定", view -> {
                            // Disconnect is requested, reported and followed by closing the
                            // screen, without waiting for any answer from the device.
                            BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
                            ToastUtility.showShort("设备已断开");
                            MyApp.getInstance().finishActivity(EquipmentActivity.this);
                        })
                        .setNegativeButton("取消", view -> {}).show();
            }
        });
    }

    /**
     * Connection is checked first, so an unconnected device shows not connected whatever the
     * calibration flag says.
     */
    private void showStatus() {
        if (!BluetoothUtils.getInstance().isConnectedToDevice())
            textstatus.setText("设备未连接");
        else if (BluetoothUtils.getInstance().needsCalibration())
            textstatus.setText("设备已连接，需要校正（请盖上镜头盖后校准）");
        else
            textstatus.setText("设备已连接");
    }

    /**
     * Called through the delegate when calibration ends; the failure message suggests covering the
     * lens or restarting the pen.
     */
    @Override
    public void result(boolean success) {
        hud.dismiss();
        ToastUtility.showShort(success ? "校准设备成功" : "设备校正失败, 请盖上镜头盖或重启取色笔再试");
        showStatus();
    }

    /**
     * Warnings are ignored on this screen.
     */
    @Override
    public void hasWarning(boolean hasWarning) {
    }

    /**
     * Hides the HUD when the screen stops, so it is not left spinning if the result comes late or
     * never.
     */
    @Override
    protected void onStop() {
        hud.dismiss();
        super.onStop();
    }
}
