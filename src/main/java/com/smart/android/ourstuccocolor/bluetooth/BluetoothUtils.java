/*
 * Owns the colour-reader driver and passes its events to three delegate slots: connect,
 * calibration and measure. The driver is created with this object as its listener, so its
 * callbacks arrive in the on* methods here. Each setter replaces the previous delegate, and events
 * for a null slot are dropped. A calibration flag is cleared on every successful connect and set
 * on a successful calibration, and needsCalibration combines it with the calibration setting.
 */
package com.smart.android.ourstuccocolor.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.canran.DCICaranLib;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;

/**
 * 取色笔（ColorReader）连接管理：持有设备驱动，把设备的应答转给各个代理
 */
public class BluetoothUtils implements DCICaranLib.Listener {
    private static BluetoothUtils instance;

    /**
     * Created once with this object as listener; getDciCaranLib gives callers the same instance.
     */
    private final DCICaranLib dciCaranLib = new DCICaranLib(this);
    private BluetoothMeasureDelegate measureDelegate;
    private BluetoothConnectDelegate connectDelegate;
    private BluetoothCalibrationDelegate calibrationDelegate;
    // 设备本次连接后是否已经校准
    private boolean calibrated;

    public static synchronized BluetoothUtils getInstance() {
        if (instance == null) {
            instance = new BluetoothUtils();
        }
        return instance;
    }

    public DCICaranLib getDciCaranLib() {
        return dciCaranLib;
    }

    public void setBluetoothMeasureDelegate(BluetoothMeasureDelegate delegate) {
        measureDelegate = delegate;
    }

    public void setBluetoothConnectDelegate(BluetoothConnectDelegate delegate) {
        connectDelegate = delegate;
    }

    public void setBluetoothCalibrationDelegate(BluetoothCalibrationDelegate delegate) {
        calibrationDelegate = delegate;
    }

    public boolean isConnectedToDevice() {
        return dciCaranLib.isConnected();
    }

    /**
     * 设置中未跳过校准，且设备未校准
     */
    public boolean needsCalibration() {
        // Example: with the setting on, a fresh connection gives true, and after
        // onCalibrated(true) it gives false until the next connection. With the setting off it
        // always gives false.
        return StaticVariable.getNeedsCalibration() && !calibrated;
    }

    @Override
    public void onVisibleDevices(ArrayList<BluetoothDevice> devices) {
        if (connectDelegate != null) {
            connectDelegate.getVisibleDevices(devices);
        }
    }

    @Override
    public void onConnected(boolean success, BluetoothDevice device) {
        if (success) {
            // The flag is reset and the device name is saved under deviceModel before any delegate
            // runs, so delegates see the new state.
            calibrated = false;
            ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(),
                    "deviceModel", Utility.myConvertToString(device.getName()));
        }
        if (connectDelegate != null) {
            connectDelegate.connetected(success, device);
        }
        if (success && calibrationDelegate != null) {
            // The warning is sent only after a successful connect and uses the flag that was just
            // reset.
            calibrationDelegate.hasWarning(needsCalibration());
        }
    }

    @Override
    public void onDisconnected() {
        if (connectDelegate != null) {
            // Always reports true; calibrated is not reset here but at the next successful
            // connection.
            connectDelegate.disConnetected(true);
        }
    }

    @Override
    public void onCalibrated(boolean success) {
        // A failed calibration leaves the flag as it was, so an earlier success on this connection
        // still counts.
        if (success) {
            calibrated = true;
        }
        if (calibrationDelegate != null) {
            calibrationDelegate.result(success);
        }
    }

    @Override
    public void onMeasured(double l, double a, double b) {
        if (measureDelegate != null) {
            // The three values are wrapped in a LAB with the shared illuminant from
            // ColorSpaceHelper.
            measureDelegate.result(new LAB(ColorSpaceHelper.illuminant, l, a, b));
        }
    }

    public interface BluetoothMeasureDelegate {
        void result(LAB lab);
    }

    public interface BluetoothConnectDelegate {
        void getVisibleDevices(ArrayList<BluetoothDevice> devices);

        void connetected(boolean isConnected, BluetoothDevice device);

        void disConnetected(boolean disconnected);
    }

    public interface BluetoothCalibrationDelegate {
        void result(boolean success);

        void hasWarning(boolean hasWarning);
    }
}
