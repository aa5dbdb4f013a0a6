// Stand-in for the Bluetooth colorimeter's SDK (a device, not rebuilt). It finds devices through
// Android's BluetoothAdapter (the bonded ones), "connects" to a bonded device, and answers a
// measurement with the Lab of the sample under it, which a run or test sets with setSample.
// Calibration succeeds when the sample under the lens is the white calibration cap.
// Answers arrive on the main thread through the Listener (BluetoothUtils).
package com.smart.android.ourstuccocolor.canran;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

@SuppressLint("MissingPermission")
public class DCICaranLib {
    public interface Listener {
        void onVisibleDevices(ArrayList<BluetoothDevice> devices);

        void onConnected(boolean success, BluetoothDevice device);

        void onDisconnected();

        void onCalibrated(boolean success);

        void onMeasured(double l, double a, double b);
    }

    private static double[] sample;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;

    public DCICaranLib(Listener listener) {
        this.listener = listener;
    }

    /** The surface under the device's lens (null: nothing to read). */
    public static void setSample(double[] lab) {
        sample = lab;
    }

    public void getListOfVisibleDevices() {
        ArrayList<BluetoothDevice> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBondedDevices() != null) {
            list.addAll(adapter.getBondedDevices());
        }
        handler.post(() -> listener.onVisibleDevices(list));
    }

    public void connectToDevice(BluetoothDevice bluetoothDevice) {
        boolean ok = bluetoothDevice != null
                && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        if (ok) {
            device = bluetoothDevice;
        }
        handler.post(() -> listener.onConnected(ok, bluetoothDevice));
    }

    public void disconnectFromDevice() {
        if (device == null) {
            return;
        }
        device = null;
        handler.post(listener::onDisconnected);
    }

    public boolean isConnected() {
        return device != null;
    }

    public void calibrate() {
        double[] lab = sample;
        boolean ok = device != null && lab != null && lab[0] >= 90
                && Math.hypot(lab[1], lab[2]) < 5;
        handler.post(() -> listener.onCalibrated(ok));
    }

    /** No answer comes when nothing is connected or nothing is under the lens. */
    public void takeMeasurement() {
        double[] lab = sample;
        if (device == null || lab == null) {
            return;
        }
        handler.post(() -> listener.onMeasured(lab[0], lab[1], lab[2]));
    }
}
