/*
 * Walks the user through finding and connecting a Bluetooth color reader, then finishes with
 * RESULT_OK. onCreate requests runtime permissions: scan/connect on Android 12+, location below
 * that. A grant leads to optBluetooth, which registers this activity as the delegate of the shared
 * BluetoothUtils, then either asks to turn Bluetooth on or starts a search. Results come back
 * through the delegate callbacks: getVisibleDevices connects directly or offers a picker,
 * connetected/disConnetected update the view, and result reports calibration. setConnnectSatus is
 * the hub. It either closes the page, offers calibration, or shows the retry state. The single hud
 * field is replaced whenever a new spinner is shown, and every exit path dismisses it.
 */
package com.smart.android.ourstuccocolor.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.elasticviews.ElasticButton;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.canran.DCICaranLib;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.NSTimer;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class BluetoothConnectActivity extends BaseActivity implements
        BluetoothUtils.BluetoothConnectDelegate, BluetoothUtils.BluetoothCalibrationDelegate {

    /**
     * Holds the most recently created spinner. Each search, connect or calibration creates a new
     * one and overwrites this reference.
     */
    private KProgressHUD hud;
    private DCICaranLib dciCaranLib;
    /**
     * Stays null until optBluetooth runs, which only happens after the permissions are granted.
     * The button handler treats null as "ask for permission again".
     */
    private ArrayList<BluetoothDevice> peripheralList;

    private ImageView imagedevice;
    private TextView textconnectstatus;
    private ElasticButton btn_connect;
    private LinearLayout linenodevice, linebutton;

    /**
     * 启动 Intent，动态请求蓝牙权限
     */
    private final ActivityResultLauncher<String[]> bluetoothPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The result map can lack an entry, for example when the request is
                        // interrupted. Both entries must be present and granted; any other case
                        // goes to showPermissionsDialog.
                        if (result.get(Manifest.permission.BLUETOOTH_SCAN) != null &&
                                result.get(Manifest.permission.BLUETOOTH_CONNECT) != null) {
                            // 同意授权，权限通过
                            if (Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN))
                                    && Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                            // 蓝牙权限已被授权，可以使用蓝牙
                            optBluetooth();
                            } else {
                                // 蓝牙权限没有获取到授权
                                ClassFun.getInstance().showPermissionsDialog(
                                        BluetoothConnectActivity.this, "蓝牙");
                            }
                        } else {
                            // 蓝牙权限没有获取到授权
                            ClassFun.getInstance().showPermissionsDialog(
                                    BluetoothConnectActivity.this, "蓝牙");
                        }
                    });

    /**
     * 启动 Intent，动态请求位置权限
     */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    resultMap -> {
                        // Used below Android 12. A grant leads into the same optBluetooth path as
                        // the Bluetooth permissions.
                        if (resultMap.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null &&
                                resultMap.get(Manifest.permission.ACCESS_FINE_LOCATION) != null) {
                            // 同意授权，权限通过
                            if (Boolean.TRUE.equals(resultMap.get(Manifest.permission.ACCESS_COARSE_LOCATION))
                                    && Boolean.TRUE.equals(resultMap.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                                // 位置权限已被授权，后续可以获取蓝牙权限使用蓝牙
                                optBluetooth();
                            } else {
                                // 位置权限没有获取到授权
                                ClassFun.getInstance().showPermissionsDialog(
                                        BluetoothConnectActivity.this, "位置信息");
                            }
                        } else {
                            // 位置权限没有获取到授权
                            ClassFun.getInstance().showPermissionsDialog(
                                    BluetoothConnectActivity.this, "位置信息");
                        }
                    });

    /**
     * 启动 Intent，打开蓝牙
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // RESULT_OK from ACTION_REQUEST_ENABLE means the user turned Bluetooth on. Any
                // other result shows a dialog that cannot be cancelled and closes the page.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    searchNearDevice();
                } else {
                    // 没有给予蓝牙授权，提示用户
                    new MyAlertDialog(this)
                            .builder()
                            .setTitle("蓝牙功能")
                            .setMsg("必须开启蓝牙功能，才能正常连接设备!")
                            .setCancelable(false)
                            .setPositiveButton("确定",
                                    view -> MyApp.getInstance().finishActivity(this)).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connect);

        setTitle("连接设备");
        showBackwardView("返回", true);
        // Created but not shown, so hud is never null. onResume, which runs right after onCreate,
        // and onStop both call dismiss on it before any search has happened.
        hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在搜索附近设备...");

        initView();

        // Both branches end in optBluetooth when granted, or in a permissions dialog otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermission.launch(new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        } else {
            locationPermission.launch(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    /**
     * 蓝牙开启之后的操作（需要等待获取权限之后才能进行这个操作）
     */
    private void optBluetooth() {
        // The delegates are registered before any search, so the device list, connection and
        // calibration results are sent to this activity.
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        BluetoothUtils.getInstance().setBluetoothCalibrationDelegate(this);
        dciCaranLib = BluetoothUtils.getInstance().getDciCaranLib();
        // From here on the list is non-null, so the button searches or connects instead of asking
        // for permission again.
        peripheralList = new ArrayList<>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the phone has no Bluetooth. The dialog cannot be dismissed
        // and closes the page.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // 没有打开蓝牙功能
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                launcher.launch(enableBtIntent);
            } else {
                searchNearDevice();
            }
        } else {
            new MyAlertDialog(this)
                    .builder()
                    .setTitle("蓝牙功能")
                    .setMsg("您的手机不支持蓝牙功能，不能使用该App!")
                    .setCancelable(false)
                    .setPositiveButton("确定",
                            view -> MyApp.getInstance().finishActivity(this)).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This also runs right after onCreate, while the permission request may still be open.
        // When the user is logged in and a device is already connected, setConnnectSatus(true) can
        // close the page at once.
        if (!StaticVariable.getLoginState()) {
            setConnnectSatus(false);
            textconnectstatus.setText("未登录系统");
        } else {
            setConnnectSatus(BluetoothUtils.getInstance().isConnectedToDevice());
        }
    }

    @Override
    protected void onStop() {
        // Dismissing the current spinner here keeps a spinner from being left showing after the
        // page stops.
        hud.dismiss();

        super.onStop();
    }

    private void initView() {
        imagedevice = findViewById(R.id.imagedevice);
        textconnectstatus = findViewById(R.id.textconnectstatus);
        btn_connect = findViewById(R.id.btn_connect);
        linenodevice = findViewById(R.id.linenodevice);
        linebutton = findViewById(R.id.linebutton);

        btn_connect.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The prompt is hidden while the action runs. getVisibleDevices or
                // setConnnectSatus(false) show it again.
                linenodevice.setVisibility(View.GONE);
                // No list yet means the permission was refused, so ask for it again. An empty list
                // means no search has returned devices yet, so search again; otherwise connect to
                // what was found.
                if (peripheralList == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        bluetoothPermission.launch(new String[] {
                                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                    } else {
                        locationPermission.launch(new String[] {
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                    }
                } else if (peripheralList.size() == 0) {
                    searchNearDevice();
                } else {
                    connect();
                }
            }
        });
    }

    private void searchNearDevice() {
        hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在搜索附近设备...").show();
        btn_connect.setText("正在搜索附近设备...");
        linenodevice.setVisibility(View.GONE);

        // The found devices are delivered to getVisibleDevices, which dismisses this spinner.
        dciCaranLib.getListOfVisibleDevices();

    }

    private void connect() {
        // Callers only reach this with at least one device: the button handler checks size > 0,
        // and getVisibleDevices checks before calling.
        if (peripheralList.size() == 1) {
            // 表示只有一个设备，直接进行连接
            connectDevice(peripheralList.get(0));
        } else {
            // 多个设备，给用户选择
            showDeviceDialog();
        }
    }

    private void connectDevice(BluetoothDevice bluetoothDevice) {
        // If a device is already connected, no second connection is started and the connected
        // state is shown directly.
        if (BluetoothUtils.getInstance().isConnectedToDevice()) {
            // 蓝牙处于连接状态，不再重新连接
            setConnnectSatus(true);
            return;
        }
        hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在连接设备...").show();
        btn_connect.setText("正在连接设备...");

        // The outcome is reported through connetected. The timer below covers a device that never
        // answers.
        dciCaranLib.connectToDevice(bluetoothDevice);

        // The timeout after interval 10 is not cancelled on success. It re-checks
        // isConnectedToDevice and does nothing if connected, and runOnUiThread moves its view
        // updates onto the UI thread.
        NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
                        hud.dismiss();
                        setConnnectSatus(false);
                        textconnectstatus.setText("设备拒绝连接");
                        btn_connect.setText("重新连接");
                    }
                });
            }
        });
    }

    private void setConnnectSatus(boolean status) {
        // Whatever spinner is current is dismissed first, since every caller reaches this at the
        // end of an operation.
        hud.dismiss();
        if (status) {
            // 设备已连接
            if (BluetoothUtils.getInstance().needsCalibration()) {
                // 连接成功，但需要校正设备
                imagedevice.setImageResource(R.mipmap.colorreader);
                ((TextView) findViewById(R.id.texttitle)).setText("ColorReader");
                findViewById(R.id.texttitleok).setVisibility(View.VISIBLE);
                findViewById(R.id.textpower).setVisibility(View.GONE);
                textconnectstatus.setText("您的ColorReader需要校正");
                linenodevice.setVisibility(View.VISIBLE);
                linenodevice.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        hud = KProgressHUD.create(BluetoothConnectActivity.this);
                        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("请稍候")
                                .setBackgroundColor(getColor(R.color.gray3))
                                .setDetailsLabel("正在校准设备中...");
                        hud.show();
                        dciCaranLib.calibrate();

                        // After 5 intervals the spinner is hidden even if result() has not been
                        // called yet.
                        NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                            @Override
                            public void run() {
                                hud.dismiss();
                            }
                        });
                    }
                });
            } else {
                // 连接成功
                setResult(RESULT_OK);
                // RESULT_OK tells the caller a usable, calibrated connection exists.
                MyApp.getInstance().finishActivity(this);
            }
        } else {
            // 设备未连接
            imagedevice.setImageResource(R.mipmap.colorrederarrow);
            ((TextView) findViewById(R.id.texttitle)).setText("唤醒");
            findViewById(R.id.texttitleok).setVisibility(View.GONE);
            findViewById(R.id.textpower).setVisibility(View.VISIBLE);
            linebutton.setVisibility(View.VISIBLE);
            linenodevice.setVisibility(View.VISIBLE);
            setTitle("设备未连接");
            textconnectstatus.setText("设备未连接");
        }
    }

    /**
     * 多设备选择连接对话框
     */
    private void showDeviceDialog() {
        List<String> list = new ArrayList<>();
        // Names are added in the same order as peripheralList, so the position the picker returns
        // indexes the device list directly.
        for (int i = 0; i < peripheralList.size(); i++) {
            list.add(Utility.myConvertToString(peripheralList.get(i).getName()));
        }
        OptionPicker picker = new OptionPicker(this);
        picker.setData(list);
        picker.setTitle("请选择设备");

        // 设置对话框高度
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        // The chosen entry goes through connectDevice, which still skips the connect if a device
        // is already connected.
        picker.setOnOptionPickedListener((position, item) -> connectDevice(peripheralList.get(position)));
        picker.show();
    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> mPeripheralList) {
        hud.dismiss();
        // An empty list is kept as empty, not null, so the next button press runs a new search
        // rather than a permission request.
        peripheralList = mPeripheralList;
        if (peripheralList.size() == 0) {
            linenodevice.setVisibility(View.VISIBLE);
            setTitle("未找到设备");
            textconnectstatus.setText("没有搜索到附近设备");
            btn_connect.setText("重新搜索附近设备");
        } else {
            connect();
        }
    }

    @Override
    public void connetected(boolean isConnected, BluetoothDevice lastDevice) {
        if (isConnected) {
            // This may close the page when no calibration is needed. The button text set
            // afterwards then has no visible effect.
            setConnnectSatus(true);
            btn_connect.setText("连接设备成功");
        } else {
            btn_connect.setText("重新连接");
            setConnnectSatus(false);
        }
    }

    @Override
    public void disConnetected(boolean disconnected) {
        // The flag argument is not read.
        btn_connect.setText("重新连接");
        setConnnectSatus(false);
        // This must come after setConnnectSatus(false), which first sets the text to "设备未连接"; this
        // line overwrites it with the lost-connection message.
        textconnectstatus.setText("设备已失去连接");
    }

    @Override
    public void hasWarning(boolean hasWarning) {

    }

    /**
     * 校准设备结果消息回调
     * @param success 校准是否成功
     */
    @Override
    public void result(boolean success) {
        // Failure keeps the page open and offers a retry or skip. Success closes it with
        // RESULT_OK, the same as a connection that needs no calibration.
        hud.dismiss();
        if (!success) {
            textconnectstatus.setText("设备校正失败, 请重启取色笔再试");
            // 校准失败，可以继续校准或跳过校准
            showCalibrateDialog();
        } else {
            // 校准成功
            setResult(RESULT_OK);
            // 关闭当前界面
            MyApp.getInstance().finishActivity(this);
        }
    }

    private void showCalibrateDialog() {
        new MyAlertDialog(this)
                .builder()
                .setTitle("校准失败")
                .setMsg("校正设备时发生错误，请将设备镜头盖盖上或重启取色笔后，重新进行校准或跳过校准。跳过校准将会影响设备取色精度！")
                .setPositiveButton("重新校准", view -> {
                    // The retry repeats the linenodevice handler: new spinner, calibrate, and a
                    // 5-interval spinner timeout. Its outcome comes back through result() again.
                    hud = KProgressHUD.create(this);
                    hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("请稍候")
                            .setBackgroundColor(getColor(R.color.gray3))
                            .setDetailsLabel("正在校准设备中...").show();
                    dciCaranLib.calibrate();

                    NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    });
                })
                .setNegativeButton("跳过校准", view -> {
                    // The skip is recorded both in memory and in shared preferences under
                    // "needCalibration" = "no", and the page still closes with RESULT_OK.
                    StaticVariable.setNeedsCalibration(false);
                    ClassFun.getInstance().saveSharedPre(this,
                            "needCalibration", "no");
                    // 跳过校准
                    setResult(RESULT_OK);
                    // 关闭当前界面
                    MyApp.getInstance().finishActivity(this);
                }).show();
    }
}
