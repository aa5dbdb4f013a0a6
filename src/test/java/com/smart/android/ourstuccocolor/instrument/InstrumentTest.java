/*
 * Robolectric tests for the colour reader over Bluetooth: connecting through
 * BluetoothConnectActivity to shadow bonded devices, calibrating against a sample fed to
 * DCICaranLib, registering a device through GetDeviceListActivity and the backend, and measuring
 * with MainActivity's instrument button. BluetoothUtils, DCICaranLib and StaticVariable keep
 * static state across tests, so setUp and tearDown both disconnect, clear the sample and mark
 * calibration as needed. setUp also grants the Bluetooth and location permissions, enables the
 * adapter and logs in client C000001 from the backend. After each action the tests advance the
 * main looper by whole seconds so delayed callbacks run.
 */
package com.smart.android.ourstuccocolor.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.BluetoothConnectActivity;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.bluetooth.GetDeviceListActivity;
import com.smart.android.ourstuccocolor.canran.DCICaranLib;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.fragment.BluetoothFragment;
import com.smart.android.ourstuccocolor.fragment.FragmentTabs;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.fragment.QCModelFragment;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Connect, calibrate and register the ColorReader, and measure with the instrument button. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {
    /**
     * A LAB reading that calibration accepts; the reading {50, 20, 10} in the failing case is
     * refused.
     */
    static final double[] WHITE_CAP = {95, 0.2, -0.5};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.startFor(app);
        Backend.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
        DCICaranLib.setSample(null);
        StaticVariable.setNeedsCalibration(true);
        StaticVariable.setLoginState(true);
        // get(0) throws if the reset backend has no client C000001.
        StaticVariable.setUserInfo(Backend.rows("select * from Gy_Client where Number = ?", "C000001").get(0));
        idle(0);
    }

    @After
    public void tearDown() {
        BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
        DCICaranLib.setSample(null);
        StaticVariable.setNeedsCalibration(true);
        idle(0);
    }

    /**
     * Advances the looper clock by the given seconds, then runs anything posted along the way;
     * idle(0) only runs what is already due.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        // Bonded devices get BOND_BONDED and others BOND_NONE; the refusal test uses an unbonded
        // one.
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return d;
    }

    private BluetoothConnectActivity connectWith(BluetoothDevice... devices) {
        // The bonded set has to be in place before the activity is built; one second of idling
        // lets its search and connection run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
        BluetoothConnectActivity activity = Robolectric.buildActivity(BluetoothConnectActivity.class).setup().get();
        idle(1);
        return activity;
    }

    private static String status(BluetoothConnectActivity a) {
        return ((TextView) a.findViewById(R.id.textconnectstatus)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(1);
    }

    @Test
    public void connectsTheOnlyDeviceThenCalibrates() {
        BluetoothConnectActivity a = connectWith(device("00:11:22:33:44:01", "ColorReader A", true));
        // With exactly one bonded device the activity connects without asking, reports that
        // calibration is needed and stores the device name as deviceModel.
        assertTrue(BluetoothUtils.getInstance().isConnectedToDevice());
        assertEquals("您的ColorReader需要校正", status(a));
        assertEquals("ColorReader A", ClassFun.getInstance().readSharedPre(app, "deviceModel"));

        DCICaranLib.setSample(WHITE_CAP);
        // Tapping this area starts calibration; with the white sample it succeeds, clears the flag
        // and closes the activity.
        a.findViewById(R.id.linenodevice).performClick();
        idle(1);
        assertFalse(BluetoothUtils.getInstance().needsCalibration());
        assertTrue(a.isFinishing());
    }

    @Test
    public void picksOneOfTwoDevices() {
        connectWith(device("00:11:22:33:44:01", "ColorReader A", true), device("00:11:22:33:44:02", "ColorReader B", true));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        // The devices come from a HashSet, so the list order is not fixed; the index of
        // ColorReader B is looked up first.
        int b = "ColorReader B".equals(list.getAdapter().getItem(1)) ? 1 : 0;
        list.performItemClick(list.getAdapter().getView(b, null, list), b, b);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothUtils.getInstance().isConnectedToDevice());
        assertEquals("ColorReader B", ClassFun.getInstance().readSharedPre(app, "deviceModel"));
    }

    @Test
    public void noDeviceThenRefused() {
        BluetoothConnectActivity a = connectWith();
        assertEquals("没有搜索到附近设备", status(a));

        // This time an unbonded device is offered and the connect button is pressed again; the
        // looper is advanced 11 seconds before the refusal is checked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:03", "ColorReader C", false))));
        a.findViewById(R.id.btn_connect).performClick();
        idle(11);
        assertFalse(BluetoothUtils.getInstance().isConnectedToDevice());
        assertEquals("设备拒绝连接", status(a));
    }

    @Test
    public void connectAsksAgainForARefusedPermission() {
        // With scan and connect permissions denied nothing connects; once they are granted, the
        // connect button asks again and succeeds.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothConnectActivity a = connectWith(device("00:11:22:33:44:01", "ColorReader A", true));
        assertFalse(BluetoothUtils.getInstance().isConnectedToDevice());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        a.findViewById(R.id.btn_connect).performClick();
        idle(1);
        assertTrue(BluetoothUtils.getInstance().isConnectedToDevice());
    }

    @Test
    public void failedCalibrationOffersRetryAndSkip() {
        BluetoothConnectActivity a = connectWith(device("00:11:22:33:44:01", "ColorReader A", true));
        // A reading far from white makes calibration fail and shows a dialog; its positive button
        // retries, here with the white sample.
        DCICaranLib.setSample(new double[]{50, 20, 10});
        a.findViewById(R.id.linenodevice).performClick();
        idle(1);
        assertEquals("设备校正失败, 请重启取色笔再试", status(a));

        DCICaranLib.setSample(WHITE_CAP);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(BluetoothUtils.getInstance().needsCalibration());
        assertTrue(a.isFinishing());

        // Second round: no sample is set, so calibration fails again, and the negative button
        // skips it and stores "no" under needCalibration.
        BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
        DCICaranLib.setSample(null);
        a = connectWith(device("00:11:22:33:44:01", "ColorReader A", true));
        a.findViewById(R.id.linenodevice).performClick();
        idle(1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("no", ClassFun.getInstance().readSharedPre(app, "needCalibration"));
        assertFalse(BluetoothUtils.getInstance().needsCalibration());
        assertTrue(a.isFinishing());
    }

    @Test
    public void registersADevice() throws Exception {
        GetDeviceListActivity a = Robolectric.buildActivity(GetDeviceListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // The device list loads asynchronously, so the test waits until its adapter holds exactly
        // one entry.
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        // Confirming the first device registers it, and the code is written to both the in-memory
        // user info and the backend client row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(a::isFinishing));
        assertEquals("CR20240001", StaticVariable.getUserInfo().getString("registrationCode"));
        JSONObject row = Backend.rows("select * from Gy_Client where Number = ?", "C000001").get(0);
        assertEquals("CR20240001", row.getString("registrationCode"));
    }

    private MainActivity pressInstrumentButton(MainActivity main) throws InterruptedException {
        // Builds a MainActivity only when none is passed in, then sleeps in real time past the 800
        // ms guard, idling before and after the tap.
        if (main == null)
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(900); // the button ignores a second tap within 800 ms
        idle(1);
        main.findViewById(R.id.bluetooth_btn).performClick();
        idle(1);
        return main;
    }

    private static androidx.fragment.app.Fragment top(MainActivity main) {
        // Last fragment of the selected tab's stack, or null when that stack is empty.
        List<androidx.fragment.app.Fragment> stack = main.tabFragments.get(main.selectedTabIndex);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @Test
    public void instrumentButtonMeasuresIntoHistoryAndMatchingOrQc() throws InterruptedException {
        // A registered code, a connected device, no pending calibration and a sample reading are
        // all set before the press, so the button measures at once.
        StaticVariable.getUserInfo().put("registrationCode", "CR20240001");
        BluetoothUtils.getInstance().getDciCaranLib().connectToDevice(device("00:11:22:33:44:01", "ColorReader A", true));
        StaticVariable.setNeedsCalibration(false);
        DCICaranLib.setSample(new double[]{60, 5, 20});
        int before = SqlLiteHelper.getInstance(app).getHistoryList().size();

        // The first press adds one history row and puts a MeasureFragment on top of the current
        // tab.
        MainActivity main = pressInstrumentButton(null);
        assertEquals(before + 1, SqlLiteHelper.getInstance(app).getHistoryList().size());
        assertTrue(top(main) instanceof MeasureFragment);

        // With QC open for a standard one unit of b away from the sample, the next press feeds the
        // reading into QC's list instead of opening another page.
        ColorCard standard = new ColorCard();
        standard.setLab(new LAB(ColorSpaceHelper.illuminant, 60, 5, 21));
        main.openQCModelFragment(standard);
        idle(1);
        pressInstrumentButton(main);
        assertTrue(top(main) instanceof QCModelFragment);
        ListView readings = top(main).getView().findViewById(R.id.listview);
        assertEquals(1, readings.getAdapter().getCount());
    }

    @Test
    public void tabContainerStartsBeforeAnyTabIsAdded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabs tabs = new FragmentTabs();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        tabs.reloadActiveTab();
        assertTrue(tabs.isResumed());
    }

    @Test
    public void instrumentButtonWithoutADeviceOpensTab2() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no device connected, the button switches to tab 2, whose status reports neither a
        // connection nor a registration.
        StaticVariable.setIsColorCardReady(true);
        pressInstrumentButton(main);
        assertEquals(2, main.selectedTabIndex);
        BluetoothFragment page = (BluetoothFragment) main.tabsInstance[2];
        assertEquals("设备未连接，设备未注册", ((TextView) page.getView().findViewById(R.id.textconnectstatus)).getText().toString());
        // The register button there starts GetDeviceListActivity.
        page.getView().findViewById(R.id.btn_register).performClick();
        assertEquals(GetDeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

