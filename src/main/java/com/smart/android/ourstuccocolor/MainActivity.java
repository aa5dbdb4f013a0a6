/*
 * Runs the app's main tab screen and the colour-measurement flow of a Bluetooth colour reader.
 * Each tab keeps a stack of fragments in inherited fields: a radio tab shows the top of its stack
 * or its root fragment, while the Bluetooth button reaches tab index 2 only through the
 * measurement path. Pressing that button runs a chain of steps: the login check, the runtime
 * permission request, checks on the device, registration, colour cards and calibration, and then a
 * measurement with a timeout. The reading comes back through result(LAB), is stored as history,
 * and is passed either to a QC fragment by broadcast or to a measurement fragment. Login,
 * registration, password recovery and account reactivation appear as dialogs and update the shared
 * login state in StaticVariable, which the login paths also announce with a broadcast limited to
 * this package. A flag set when instance state is saved or restored makes later entry points such
 * as onResume relaunch the app.
 */
package com.smart.android.ourstuccocolor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.agconnect.applinking.AGConnectAppLinking;
import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.model.PictureMessage;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.activity.EquipmentActivity;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.fragment.BluetoothFragment;
import com.smart.android.ourstuccocolor.fragment.ColorCardListFragment;
import com.smart.android.ourstuccocolor.fragment.ManualInputColorFragment;
import com.smart.android.ourstuccocolor.fragment.MoreFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteFragment;
import com.smart.android.ourstuccocolor.fragment.QCModelFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.NSTimer;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Tab bookkeeping comes from the parent class (tabFragments, tabsInstance, selectedTabIndex,
 * isStartClearRadio, isDealloActivity), along with its fragment navigation helpers. This activity
 * is the tab-change listener, the repeated-tap listener and the receiver of measurement results
 * from BluetoothUtils.
 */
public class MainActivity extends MainFragmeneDelegate implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, BluetoothUtils.BluetoothMeasureDelegate {

    /**
     * Public analytics instance, created in onCreate.
     */
    public HiAnalyticsInstance hiAnalyticsService;
    /**
     * Created and registered only on devices whose brand matches one of the two names checked in
     * onCreate. It stays null elsewhere, and onDestroy then skips it.
     */
    private HuaweiPushReceiver huaweiPushReceiver;//接收华为推送消息

    /**
     * The only action the push receiver is registered for.
     */
    private static final String CODELABS_ACTION = "com.ourstuccocolor.apppush.action";

    /**
     * Public, so its image can be switched between the connected and disconnected icons in
     * onResume, beginBluetoothMeasure and the calibration dialog.
     */
    public ImageView mBluetoothImg;
    /**
     * Spinner shown while a measurement runs. It is closed by result() or by the measurement
     * timeout, whichever runs first.
     */
    private KProgressHUD hud;

    /**
     * Created and registered lazily in onResume, and unregistered in onDestroy.
     */
    private PasswordReceiver passwordReceiver;
    /**
     * Action of the broadcast sent by sendLoginStatusResult with a boolean "success" extra. The
     * next two actions are the ones PasswordReceiver listens for.
     */
    private static final String LOGIN_ACTION = "com.smart.ourstuccocolor.login.action";
    private static final String REGSIT_ACTION = "com.smart.ourstuccocolor.regist.action";
    private static final String FORGOTPASSWORD_ACTION = "com.smart.ourstuccocolor.forgotpws.action";

    /**
     * True from the moment a measurement is requested until result() arrives or the timeout fires.
     * The timeout shows its failure toast only while this is still true, so a reading that arrived
     * in time suppresses the toast.
     */
    private boolean isMeasuringColor;
    /**
     * Timeout timer of the current measurement. It is kept so that a new measurement can
     * invalidate the previous one, leaving only one timeout pending.
     */
    private NSTimer measureTimer;


    /**
     * Used from Android 12 on. A missing map entry for either permission is treated like a denial.
     * Measurement starts only when both permissions map to TRUE; in every other case the
     * permission dialog is shown with the Bluetooth label.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (result.get(Manifest.permission.BLUETOOTH_SCAN) == null || result.get(Manifest.permission.BLUETOOTH_CONNECT) == null) {
                    ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "蓝牙");
                } else {
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN)) && Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                        beginBluetoothMeasure();
                    } else {
                        ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "蓝牙");
                    }
                }
            });

    /**
     * Same rule as the Bluetooth launcher, applied to the location permission pair that is
     * requested below Android 12.
     */
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) == null || result.get(Manifest.permission.ACCESS_FINE_LOCATION) == null) {
                    ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "位置信息");
                } else {
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION)) && Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        beginBluetoothMeasure();
                    } else {
                        ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "位置信息");
                    }
                }
            });

    /**
     * Entry point of the measurement chain. Login must succeed before any permission is requested,
     * and the permission result then decides whether beginBluetoothMeasure runs.
     */
    private final NoDoubleClickListener mBluetoothButtonClicked = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            checkLoginStatus(new IMapCallBack() {
                @Override
                public void success(Map<String, Object> map) {
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API level 31 (S). Older
                    // versions need location permissions for Bluetooth scanning, so the SDK level
                    // decides which pair is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        bluetoothPermission.launch(new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        });
                    } else {
                        locationPermission.launch(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        });
                    }
                }

                // A failed or cancelled login ends the chain here without feedback.
                // checkLoginStatus has already shown the login dialog itself when needed.
                @Override
                public void failure(String str) {

                }
            });
            // Runs on every tap, right after checkLoginStatus returns and before its posted
            // result, so it counts taps rather than completed measurements.
            ClassFun.getInstance().appMenuTrace("首页菜单", "读取颜色");
        }
    };


    /**
     * Order matters here. The app and delegate registrations come before any view work.
     * setContentView must come before initView, which looks the views up. The tab lists must exist
     * before setSelectedTab(0).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set once instance state has been saved or restored. The process is relaunched instead of
        // rebuilding this screen from saved state.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
        }
        //启动第三方组件
        if (((MyApp) MyApp.getInstance()).firstLogin) {
            ((MyApp) MyApp.getInstance()).launchThirdSDK();
        }
        ((MyApp) MyApp.getInstance()).setMainActivity(this);

        //添加分析服务
        hiAnalyticsService = HiAnalytics.getInstance(this);

        // Makes this activity the receiver of result(LAB) for measurements started in
        // beginBluetoothMeasure.
        BluetoothUtils.getInstance().setBluetoothMeasureDelegate(this);

        // Built once here and reused for every measurement. beginBluetoothMeasure rebuilds it only
        // if it is null.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在读取颜色...");

        Window window = this.getWindow();
        // Lets the window's layout occupy the full screen area.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_main);
        initView();


        // Resolves the app link that opened the app, if there is one. Only a non-null deep link is
        // routed, and resolution failures are ignored.
        AGConnectAppLinking.getInstance().getAppLinking(this)
                .addOnSuccessListener(resolvedLinkData -> {
                    Uri deepLink = null;
                    if (resolvedLinkData != null) {
                        deepLink = resolvedLinkData.getDeepLink();
                    }
                    if (deepLink != null) {
                        getAppLinking(deepLink);
                    }
                })
                .addOnFailureListener(e -> {
                });

        // Brand comparison ignores case. On any other brand no push receiver is created.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            //创建并注册广播
            huaweiPushReceiver = new HuaweiPushReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(MainActivity.CODELABS_ACTION);
            registerReceiver(huaweiPushReceiver, filter);
        }


        // After an NSTimer interval of 5, records the app-open page trace and starts in-app
        // messaging, so both run outside the startup sequence.
        NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
            @Override
            public void run() {
                ClassFun.getInstance().appPagesTrace("打开App");
                startAppMessage();
            }
        });

        // One fragment stack per tab, indexed like tabsInstance. The last element of each list is
        // the fragment on top, and that is what back presses, tab switches and measurement routing
        // look at.
        tabFragments = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            List<Fragment> item = new ArrayList<>();
            tabFragments.add(item);
        }

        // Root fragment for each tab index: 0 manual input, 1 colour cards, 2 Bluetooth, 3
        // palette, 4 more. Index 2 has no radio button and is reached only from
        // beginBluetoothMeasure.
        tabsInstance = new Fragment[]{
                new ManualInputColorFragment(),
                new ColorCardListFragment(),
                new BluetoothFragment(),
                new PaletteFragment(),
                new MoreFragment()
        };
        setSelectedTab(0);

    }

    private void initView() {
        RadioButton inputRadioButton = findViewById(R.id.input_rb);
        // Sets the label in code, replacing whatever text the layout gives this button.
        inputRadioButton.setText("手工色");
        mRadioGroup = findViewById(R.id.rg_tab);
        mBluetoothImg = findViewById(R.id.bluetooth_igv);
        mBluetoothTextView = findViewById(R.id.bluetooth_tv);
        mBluetoothButton = findViewById(R.id.bluetooth_btn);

        // The tab group drives onCheckedChanged, while the Bluetooth button goes through
        // mBluetoothButtonClicked and not through onClick.
        mRadioGroup.setOnCheckedChangeListener(this);
        mBluetoothButton.setOnClickListener(mBluetoothButtonClicked);
    }

    private void startAppMessage() {
        AGConnectAppMessaging appMessaging = AGConnectAppMessaging.getInstance();
        // Fetching and display are both enabled before the trigger, so messages configured for the
        // "AppLaunch" event can be fetched and shown.
        appMessaging.setFetchMessageEnable(true);
        // Explicitly call the setDisplayEnable API to enable the system to display in-app messages.
        appMessaging.setDisplayEnable(true);
        appMessaging.trigger("AppLaunch");

        // The click handler only logs the action URL of the picture message; it starts no
        // navigation.
        appMessaging.addOnClickListener((message, action) -> {
            PictureMessage pictureMessage = (PictureMessage) message;
            LogUtils.eTag("hhhh",pictureMessage.getPicture().getActionUrl());

        });
    }

    /**
     * Routes on the last path segment of the deep link. For example, a path ending in "webview"
     * with a url query parameter opens WebViewActivity, passing the title and that url as "vrUrl".
     * "colorcard" shows tab 1 and "promotion" opens the promotion fragment. Empty segments and any
     * other value are ignored.
     */
    private void getAppLinking(Uri deepLink) {
        String type = deepLink.getLastPathSegment();
        if (StringUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case "webview": {//WebViewActivity: VR图库
                String title = Utility.myConvertToString(deepLink.getQueryParameter("title"));
                String url = Utility.myConvertToString(deepLink.getQueryParameter("url"));
                // When the converted url is empty, no screen is opened.
                if (url.length() > 0) {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("vrUrl", url);
                    startActivity(intent);
                }
                break;
            }
            case "colorcard": {//ColorCardListFragment: 色卡详情
                // If tab 1 is already selected, its root fragment is shown again directly;
                // otherwise the tab is switched.
                if (selectedTabIndex == 1) {
                    setFragment(tabsInstance[selectedTabIndex]);
                } else {
                    setSelectedTab(1);
                }
                break;
            }
            case "promotion": {//ShopPromotionFragmnet: 优惠详情
                openShopPromotionFragment();
                break;
            }
        }
    }

    /**
     * 提示下载色卡
     */
    public void showDownloadColorCard() {
        // A dialog needs a live activity window, so nothing is shown once the activity is
        // finishing.
        if (this.isFinishing()) {
            return;
        }
        new MyAlertDialog(MainActivity.this).builder().setTitle("未下载色卡")
                .setCancelable(false)
                .setMsg("您还未下载过色卡，如果没有过下载色卡，将不能进行颜色匹配，是否现在就前往下载色卡？")
                .setPositiveButton("确定", view -> {
                    // Colour cards are downloaded from tab 1. The negative button only closes the
                    // non-cancelable dialog.
                    setSelectedTab(1);
                }).setNegativeButton("取消", view -> {
        }).show();
    }

    // 记录上次触发事件的时间
    private static long lastClickTime;
    // 两次延时操作时间间隔
    private static final long CLICK_INTERVAL_TIME = 300;

    /**
     * 选卡重复点击事件
     */
    @Override
    public void onClick(View v) {
        // uptimeMillis is a monotonic clock, so changes to the wall clock cannot fake or hide a
        // repeated tap.
        long currentClickTime = SystemClock.uptimeMillis();
        // Two taps less than 300 ms apart count as a repeated tap, which clears the current tab's
        // stack and reloads its root fragment. lastClickTime moves only on slower taps: with taps
        // at 1000, 1200 and 1250 ms, both later taps are measured against 1000 and both reload.
        if (currentClickTime - lastClickTime < CLICK_INTERVAL_TIME) {
            clearTabFragment();
            //重新加载此tab
            setFragment(tabsInstance[selectedTabIndex]);
        } else {
            lastClickTime = currentClickTime;
        }
    }

    /**
     * 选卡点击事件
     *
     * @param group
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A stale instance relaunches the app instead of switching tabs.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }
        // clearCheck fires this listener. The flag set just before each clearCheck swallows that
        // one call, so the Bluetooth screen or measurement state is not replaced by a tab.
        if (isStartClearRadio) {
            isStartClearRadio = false;
            return;
        }

        // Used only for the menu trace at the end.
        String menuName = "";
        switch (checkedId) {
            case R.id.input_rb: {//手工色
                selectedTabIndex = 0;
                menuName = "手工色";
                break;
            }
            case R.id.color_rb: {//色彩库
                selectedTabIndex = 1;
                menuName = "色彩库";
                break;
            }
            case R.id.palette_rb: {//调色板
                selectedTabIndex = 3;
                menuName = "调色板";
                break;
            }
            case R.id.more_rb: {//更多
                selectedTabIndex = 4;
                menuName = "更多";
                break;
            }
            // Covers the -1 id reported when the group is cleared, and any unknown id; tab state
            // is left unchanged.
            default: {
                return;
            }
        }

        // Tabs keep their navigation. Reselecting a tab shows the fragment last pushed on its
        // stack, for example a detail screen left open, instead of the root.
        List<Fragment> currentFragments = tabFragments.get(selectedTabIndex);
        if (currentFragments.size() > 0) {
            showModalFragment(currentFragments.get(currentFragments.size() - 1));
        } else {
            setFragment(tabsInstance[selectedTabIndex]);
        }

        // The Bluetooth label is greyed because a radio tab, not the Bluetooth screen, is now
        // active.
        mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
        ClassFun.getInstance().appMenuTrace("首页菜单",menuName);
    }

    /**
     * 开始蓝牙测量
     */
    private void beginBluetoothMeasure() {
        // A user counts as registered when the user info holds a registration code. An
        // unregistered user is treated like one with no device connected.
        boolean isRegisted = !Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"));
        // Without a connected device or registration, the Bluetooth screen is opened instead of
        // measuring. That happens only when colour-card data exists; otherwise the download prompt
        // is shown.
        if (!BluetoothUtils.getInstance().isConnectedToDevice() || !isRegisted) {//没有连接到设备
            if (!StaticVariable.getIsColorCardReady()) {//色卡文件是否存在
                showDownloadColorCard();
                return;
            } else {
                // The stack is cleared first so that tab index 2 starts from its root Bluetooth
                // fragment.
                clearTabFragment();
                selectedTabIndex = 2;
                // clearCheck reports the unchecked tab first; the flag keeps it from switching tabs
                isStartClearRadio = true;
                mRadioGroup.clearCheck();
                setFragment(tabsInstance[selectedTabIndex]);
                return;
            }
        }


        // An uncalibrated device gets the calibration dialog, and no measurement is taken.
        if (BluetoothUtils.getInstance().needsCalibration()) {//需要校准
            showCalibrateDialog();
            return;
        }

        // Rebuilds the spinner with the same settings as onCreate if the field was never set.
        if (hud==null){
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("请稍候")
                    .setBackgroundColor(getColor(R.color.gray3))
                    .setDetailsLabel("正在读取颜色...");
        }
        hud.show();
        // Cancels an earlier timeout so it cannot close the spinner or show a failure toast during
        // this new measurement.
        if (measureTimer != null) {
            measureTimer.invalidate();
        }
        // Timeout of 6 NSTimer units. When it fires the spinner always closes, but the failure
        // toast appears only if result() has not yet cleared isMeasuringColor.
        measureTimer = NSTimer.scheduledTimerWithTimeInterval(6, new TimerTask() {
            @Override
            public void run() {
                hud.dismiss();
                if (isMeasuringColor){
                    ToastUtility.showShort("本次读取颜色失败，请重试");
                    isMeasuringColor = false;
                }
            }
        });
        // The reading is delivered to result(LAB) through the delegate set in onCreate.
        BluetoothUtils.getInstance().getDciCaranLib().takeMeasurement();
        // Highlights the Bluetooth button as the active control while measuring.
        mBluetoothImg.setImageResource(R.mipmap.bluetooth_sel);
        mBluetoothTextView.setTextColor(Color.WHITE);
        isMeasuringColor = true;

        // Unchecks every tab so none looks selected during the measurement. The flag absorbs the
        // listener call that clearCheck causes.
        isStartClearRadio = true;
        mRadioGroup.clearCheck();

    }

    /**
     * 校准设备
     */
    private void showCalibrateDialog() {
        // Non-cancelable, so the user must either open EquipmentActivity to calibrate or
        // disconnect the device.
        new MyAlertDialog(this).builder().setTitle("设备需要校准")
                .setCancelable(false)
                .setMsg("系统检测到当前设备需要校准，没有校准的设备将严重影响取色精度！是否现在就跳转至校准页面？")
                .setPositiveButton("确定", view -> {
                    Intent intent = new Intent(MainActivity.this, EquipmentActivity.class);
                    startActivity(intent);
                }).setNegativeButton("断开设备", view -> {
            // After disconnecting, the icon and label get the same disconnected look that onResume
            // applies.
            BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
            mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
        }).show();
    }

    /**
     * 检测结果通知
     *
     * @param lab
     */
    @Override
    public void result(LAB lab) {
        // The flag is cleared first, so a timeout still pending does not report failure for a
        // reading that succeeded.
        hud.dismiss();
        isMeasuringColor = false;

        // The name is derived from the Lab value, and LCh computed from Lab supplies hue and
        // chroma for the record.
        String colorName = ColorSpaceHelper.getInstance().Lab2String(lab);
        LCHab lchab = LCHab.fromLAB(lab);
        // Anonymous JSONObject subclass whose initializer fills one history record. It combines
        // the measured values, saved preferences, device details, location and the registration
        // code.
        JSONObject colorObject = new JSONObject() {{
            put("Name", colorName.toUpperCase());
            put("H", lchab.getH());
            put("C", lchab.getC());
            put("L", lab.getL());
            put("A", lab.getA());
            put("B", lab.getB());
            // Light reflectance value is round(Y * 100) from the XYZ conversion; for example, Y of
            // 0.4567 gives 46.
            put("Lrv", Math.round(lab.toXYZ().getY() * 100d));
            put("OrgNum", "02");
            put("CusNum", ClassFun.getInstance().readSharedPre(MainActivity.this, "cusNum"));
            put("ClientNum", ClassFun.getInstance().readSharedPre(MainActivity.this, "clientNum"));
            put("Source", ClassFun.getInstance().readSharedPre(MainActivity.this, "deviceModel"));
            // Milliseconds since the epoch at the time the reading is stored.
            put("CreateTime", System.currentTimeMillis());
            put("CreateIp", StaticVariable.getLocalIp());
            put("MobileType", "Android");
            put("MobileVersionName", DeviceUtils.getSDKVersionName());
            put("MobileModel", DeviceUtils.getModel());
            put("MobileManufacturer", DeviceUtils.getManufacturer());
            put("AppVersion", ClassFun.getInstance().getLocalVersionName(MainActivity.this));
            put("Latitude", StaticVariable.getLatitude());
            put("Longitude", StaticVariable.getLongitude());
            put("SerialNo", StaticVariable.getUserInfo().getString("registrationCode"));
        }};
        // Every reading is written to history before it is routed, whatever screen receives it.
        SqlLiteHelper.getInstance(this).addHistory(colorObject);

        sendMeasurementBroadcast(lab);
    }

    /**
     * 检测结果广播
     *
     * @param lab
     */
    private void sendMeasurementBroadcast(LAB lab) {
        // Routing depends on the fragment on top of the current tab's stack.
        List<Fragment> currentFragments = tabFragments.get(selectedTabIndex);
        ColorCard card = new ColorCard();
        card.setLab(lab);
        card.setSource("ColorReader");
        // Exact class match: only a QCModelFragment itself on top, not a subclass, receives the
        // reading by broadcast. In every other case, including an empty stack, a measurement
        // fragment is opened with the card.
        if (currentFragments.size() > 0 && currentFragments.get(currentFragments.size() - 1).getClass().equals(QCModelFragment.class)) {
            Intent intent = new Intent("com.android.smart.ourstuccocolor.measureresult");
            intent.putExtra("card", card);
            // Limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            openMeasureFragment(card);
        }
    }


    /**
     * 检测用户是否已经登录了
     */
    public void checkLoginStatus(IMapCallBack callBack) {
        // A stale instance relaunches the app, and callBack is never called.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }
        // Uses the shared login flag. When it is false, an automatic login is tried before any
        // dialog is shown.
        if (!StaticVariable.getLoginState()) {//没有登录需要登录
            ClassFun.getInstance().userAutoLogin(MainActivity.this, new IMapCallBack() {
                @Override
                public void success(Map<String, Object> map) {
                    // An account flagged as stopped, meaning deregistered or deregistering, counts
                    // as logged out. The reactivation dialog opens, and callBack gets
                    // failure(null) right away on the auto-login callback's thread.
                    if (StaticVariable.getUserInfo() != null && StaticVariable.getUserInfo().getBooleanValue("stopFlag")) {// 用户已经注销了或者正在注销中
                        showReregistUserDialog();
                        StaticVariable.setLoginState(false);
                        if (callBack != null) {
                            callBack.failure(null);
                        }
                    } else {
                        // Posting to the main looper runs the state change and the callback on the
                        // UI thread, after the current work completes.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            StaticVariable.setLoginState(true);
                            if (callBack != null) {
                                callBack.success(null);
                            }
                        });
                    }
                }

                @Override
                public void failure(String str) {

                    // Automatic login failed. The flag is cleared before deciding whether a login
                    // dialog can be shown at all.
                    StaticVariable.setLoginState(false);
                    if (isDealloActivity) {
                        AppUtils.relaunchApp();
                        return;
                    }
                    if (isFinishing()) {
                        return;
                    }

                    // The dialog's outcome is forwarded to callBack. A failed dialog login, for
                    // example, reports "登录系统失败".
                    showLoignFramgent(new IMapCallBack() {
                        @Override
                        public void success(Map<String, Object> map) {
                            if (callBack != null) {
                                callBack.success(null);
                            }
                        }

                        @Override
                        public void failure(String s) {
                            if (callBack != null) {
                                callBack.failure("登录系统失败");
                            }
                        }
                    });

                    // Posted whether or not the dialog appears. callBack therefore gets the
                    // "请先登录系统" failure first and may get a second call later from the login
                    // dialog.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        StaticVariable.setLoginState(false);
                        if (callBack != null) {
                            callBack.failure("请先登录系统");
                        }
                    });
                }
            });
        } else {
            // Already logged in, success is still posted, so callers receive it on the main thread
            // only after checkLoginStatus has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callBack != null) {
                    callBack.success(null);
                }
            });
        }
    }

    /**
     * 显示登录页面
     */
    public void showLoignFramgent(IMapCallBack callback) {
        // Returns without calling callback when the instance is stale, when the fragment manager
        // is destroyed, or when a "loginfragment" dialog is already showing. The tag check keeps
        // two login dialogs from stacking.
        if (isDealloActivity) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        if (fragmentManager.findFragmentByTag("loginfragment") != null) {
            return;
        }

        LoginFragment fragment = LoginFragment.newInstance();
        fragment.show(fragmentManager, "loginfragment");
        fragment.setLoginStatusListener((isSuccess) -> {
            // The login outcome is handled on the main thread, since the dialog shows UI and the
            // callers touch views.
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean loginSuccess = isSuccess;
                // A stopped account turns a successful login into a failure and opens the
                // reactivation dialog instead.
                if (StaticVariable.getUserInfo() != null && StaticVariable.getUserInfo().getBooleanValue("stopFlag")) {// 用户已经注销了或者正在注销中
                    showReregistUserDialog();
                    loginSuccess = false;
                }
                // The state is saved first, then broadcast, then passed to callback, so receivers
                // and the caller all see the same value.
                StaticVariable.setLoginState(loginSuccess);
                sendLoginStatusResult(loginSuccess);
                if (loginSuccess) {
                    if (callback != null) {
                        callback.success(null);
                    }
                } else {
                    if (callback != null) {
                        callback.failure(null);
                    }
                }
            });
        });
    }

    /**
     * 广播登录状态
     */
    private void sendLoginStatusResult(boolean isSuccess) {
        // Broadcast limited to this package. Listeners read the boolean "success" extra.
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("success", isSuccess);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 显示注册新用户页面
     */
    private void regsistNewUserResult() {
        // A destroyed fragment manager cannot show dialogs, so the request is dropped.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        RegistFragment registFragment = RegistFragment.newInstance();
        registFragment.show(fragmentManager, "regfragment");
        registFragment.setRegistUserListener((isSuccess) -> {
            // Success logs the user in and broadcasts it. Failure only shows a toast and leaves
            // the login state unchanged.
            if (isSuccess) {
                ToastUtility.showShort("注册用户成功");
                StaticVariable.setLoginState(true);
                sendLoginStatusResult(true);
            } else {
                ToastUtility.showShort("注册用户失败");
            }
        });
    }

    /**
     * 显示找回密码页面
     */
    private void forgetPasswordResult() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        ForgotPasswordFragment passwordFragment = ForgotPasswordFragment.newInstance();
        passwordFragment.show(fragmentManager, "passwordfragment");
        passwordFragment.setGetPassworListener((isSuccess) -> {
            // Same rule as registration: a successful recovery logs the user in and broadcasts it,
            // and a failure only shows a toast.
            if (isSuccess) {
                ToastUtility.showShort("找回密码成功");
                StaticVariable.setLoginState(true);
                sendLoginStatusResult(true);
            } else {
                ToastUtility.showShort("找回密码失败");
            }
        });
    }

    /**
     * 激活用户帐号
     */
    private void showReregistUserDialog() {
        // Non-cancelable. One button reactivates the account; the other logs out and finishes
        // through MyApp.
        new MyAlertDialog(MainActivity.this).builder().setTitle("激活帐号")
                .setCancelable(false)
                .setMsg("您的帐号正在注销过程中，是否停止注销程序，并重新激活帐号？")
                .setPositiveButton("激活帐号", view -> {
                    reRegisterUser(new IMapCallBack() {
                        @Override
                        public void success(Map<String, Object> map) {
                            StaticVariable.setLoginState(true);
                        }

                        @Override
                        public void failure(String str) {
                            // A failed reactivation sets the last login method to 1, both in
                            // memory and in preferences, removes the saved password and logs the
                            // user out.
                            StaticVariable.setLastLoginMethord(1);
                            ClassFun.getInstance().saveSharedPre(MainActivity.this, "lastLoginMethord", "1");
                            ClassFun.getInstance().deleteSharedPre(MainActivity.this, "userLoginPassword");
                            StaticVariable.setLoginState(false);
                        }
                    });
                }).setNegativeButton("退出系统", view -> {
            StaticVariable.setLoginState(false);
            MyApp.getInstance().finishActivity();
        }).show();
    }

    /**
     * 激活帐号/重新激活帐号
     */
    private void reRegisterUser(IMapCallBack callBack) {
        // Deep copy through a JSON round trip, so the cleared stopFlag goes only to the server.
        // The shared user info changes only after the server accepts the update.
        JSONObject newUserInfo = JSONObject.parseObject(StaticVariable.getUserInfo().toJSONString(), JSONObject.class);
        newUserInfo.put("stopFlag", false);
        // Local spinner separate from the measurement spinner field, so the two cannot close each
        // other.
        KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在激活帐号...");
        hud.show();
        // Sends the full user record with stopFlag false as a PUT to the "Gy_Client" resource.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", newUserInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("激活帐号成功！");
                // Updates the shared copy only on success, so later stopFlag checks stop
                // triggering the reactivation dialog.
                StaticVariable.getUserInfo().put("stopFlag", false);
                if (callBack != null) {
                    callBack.success(null);
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                if (callBack != null) {
                    callBack.failure(null);
                }
                ToastUtility.showShort("激活帐号过程中发生错误，请稍候再试");
            }
        });
    }

    /**
     * Inner class so it can open this activity's dialog fragments. Each of the two actions opens
     * its own dialog, and any other action is ignored.
     */
    public class PasswordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDealloActivity) {
                AppUtils.relaunchApp();
                return;
            }
            if (intent.getAction().equals(REGSIT_ACTION)) {
                regsistNewUserResult();
            } else if (intent.getAction().equals(FORGOTPASSWORD_ACTION)) {
                forgetPasswordResult();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so a recreated instance is relaunched here.
        // The flag is then cleared.
        if (isDealloActivity) {
            AppUtils.relaunchApp();
            isDealloActivity = false;
            return;
        }

        // The connection state is checked on every resume, so the icon reflects connects or
        // disconnects made on other screens such as calibration.
        if (BluetoothUtils.getInstance().isConnectedToDevice()) {
            mBluetoothImg.setImageResource(R.mipmap.bluetooth_sel);
            mBluetoothTextView.setTextColor(Color.WHITE);
        } else {
            mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
        }

        // The null check keeps the receiver from being registered again on later resumes. The same
        // instance stays registered until onDestroy.
        if (passwordReceiver == null) {
            passwordReceiver = new PasswordReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(REGSIT_ACTION);
            filter.addAction(FORGOTPASSWORD_ACTION);
            registerReceiver(passwordReceiver, filter);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the top fragment of the current tab, and exit() runs only when that stack is
        // empty. The key is consumed here without calling super, so the default back handling in
        // onKeyDown does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> currentFragments = tabFragments.get(selectedTabIndex);
            if (currentFragments.size() < 1) {
                exit();
            } else {
                closeModalFragment(currentFragments.get(currentFragments.size() - 1), false);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 接收华为推送的广播
     */
    public static class HuaweiPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getString("msg") != null) {
                Log.i("hhhh", "Receive msg:" + bundle.getString("msg"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if it was created, because the push receiver exists
        // only on matching brands and the password receiver only after onResume.
        super.onDestroy();
        //注销华为推送广播
        if (huaweiPushReceiver != null) {
            unregisterReceiver(huaweiPushReceiver);
        }
        if (passwordReceiver != null) {
            unregisterReceiver(passwordReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Marks this instance as stale, so the next entry point relaunches the app instead of
        // continuing.
        isDealloActivity = true;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Set after restoring so that the onResume that follows relaunches the app.
        isDealloActivity = true;
    }
}
