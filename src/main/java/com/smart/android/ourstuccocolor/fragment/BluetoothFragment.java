/*
 * Shows the colour reader's connection and registration state, with buttons that lead to the
 * connect, register and device-management pages. init wires the three buttons. reload runs on
 * every onResume: it reads the live connection from BluetoothUtils and the registration code from
 * the stored user info, then sets the device image, the status text and which buttons are visible.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.BluetoothConnectActivity;
import com.smart.android.ourstuccocolor.activity.EquipmentActivity;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.bluetooth.GetDeviceListActivity;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.Utility;

/**
 * 仪器（ColorReader）状态：连接、注册、设备管理
 */
public class BluetoothFragment extends BaseFragment {
    protected int layoutId() {
        return R.layout.fragment_bluetooth;
    }

    /**
     * Each button only starts an activity; the buttons' visibility is left entirely to reload.
     */
    protected void init() {
        setTitle("ColorReader");
        getView().findViewById(R.id.btn_connect).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startActivity(new Intent(context, BluetoothConnectActivity.class));
            }
        });
        getView().findViewById(R.id.btn_register).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startActivity(new Intent(context, GetDeviceListActivity.class));
            }
        });
        getView().findViewById(R.id.btn_equipment).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startActivity(new Intent(context, EquipmentActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void reload() {
        // reload is public and may be called when no view exists; returning early avoids calling
        // findViewById on a null view.
        if (getView() == null)
            return;
        boolean connected = BluetoothUtils.getInstance().isConnectedToDevice();
        // Registration counts only when Utility.isObjectNull rejects the stored registrationCode.
        // getString is called on the user info directly, so that object must be present.
        boolean registed = !Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"));
        ((ImageView) getView().findViewById(R.id.imagedevice)).setImageResource(connected ? R.mipmap.colorreader : R.mipmap.colorrederarrow);
        // The status text is built in a fixed order: connection, registration, then calibration.
        // For a connected, unregistered reader that needs calibration it reads 设备已连接，设备未注册，需要校正.
        // Calibration is only queried while connected.
        String status = connected ? "设备已连接" : "设备未连接";
        status += registed ? "，设备已注册" : "，设备未注册";
        if (connected && BluetoothUtils.getInstance().needsCalibration())
            status += "，需要校正";
        ((TextView) getView().findViewById(R.id.textconnectstatus)).setText(status);
        // Connect shows only while disconnected, register only while unregistered, and equipment
        // management only while connected.
        getView().findViewById(R.id.btn_connect).setVisibility(connected ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.btn_register).setVisibility(registed ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.btn_equipment).setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /**
     * This page makes no navigation calls on the host.
     */
    public interface BluetoothFragmentDelegate {
    }
}
