/*
 * Starts the app process: it installs the crash handler and, only when the agreeContact preference
 * reads yes, starts the third-party services and loads the saved settings. Those settings are
 * copied from shared preferences into StaticVariable. When a local color card library exists, a
 * delayed check compares its card types with the server's list, deletes retired ones and posts a
 * notification when newer versions exist. A self-rescheduling timer keeps sending the logged-in
 * user's device and location details to the server.
 */
package com.smart.android.ourstuccocolor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.Utils;
import com.github.gzuliyujiang.dialog.DialogColor;
import com.github.gzuliyujiang.dialog.DialogConfig;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.apms.APMS;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseApplication;
import com.smart.android.ourstuccocolor.base.CrashHandler;
import com.smart.android.ourstuccocolor.modules.BadgeUtils;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.NSTimer;
import com.smart.android.ourstuccocolor.modules.PushNotification;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Objects;
import java.util.TimerTask;

public class MyApp extends BaseApplication {

    /**
     * Set by registToWX, which only launchThirdSDK calls, and null until then.
     */
    public static IWXAPI mWxApi;
    /**
     * Stays true until agreeContact is stored as yes; while it is true, onCreate skips
     * launchThirdSDK.
     */
    public boolean firstLogin;
    public MainActivity mainActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        //初始化
        firstLogin = !"yes".equals(ClassFun.getInstance().readSharedPre(this, "agreeContact"));
        if (!firstLogin) {
            launchThirdSDK();
        }
    }

    public void launchThirdSDK() {
        //设置webview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9 and later, WebView cannot share one data directory across processes, so
            // every process other than the main one gets a suffix named after itself.
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        //设置dialog属性
        DialogConfig.setDialogStyle(0);
        DialogColor dialogColor = new DialogColor()
                .cancelTextColor(0xFF999999)
                .okTextColor(0xFF0099CC);
        DialogConfig.setDialogColor(dialogColor);
        //华为SDK
        if (AGConnectInstance.getInstance() == null) {
            AGConnectInstance.initialize(getApplicationContext());
        }
        APMS.getInstance().enableCollection(true);
        AccessNetworkManager.getInstance().setAccessNetwork(true);
        //初始化SDK
        Utils.init(this);
        initImageLoader(getApplicationContext());
        // 加载设置，判断色卡是不是需要update
        initSetting();
        //微信分享
        registToWX();
        //获取外网ip
        ClassFun.getInstance().GetNetIp();
        //推送通道初始化
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            getToken();
        } else {
            initCloudChannel(getApplicationContext());
        }
        // 百度定位
        initBaiDuLocation();
        // OSS
        new Handler().postDelayed(this::initOss, 500);
        // 定时更新app 使用信息到服务器
        NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
            @Override
            public void run() {
                updateUserInfo();
                NSTimer.scheduledTimerWithTimeInterval(10, this);
            }
        });

    }

    /**
     * Creates the WeChat API object and registers the app id with it, so that share calls can go
     * through mWxApi.
     */
    private void registToWX() {
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        //将应用的appId注册到微信
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /*******************************
     * 加载静态数值
     ***************************************************************/
    private void initSetting() {
        //应用版本
        StaticVariable.setAppVersion(ClassFun.getInstance().getLocalVersionName(this));
        //是否需要校准
        if (ClassFun.getInstance().readSharedPre(getApplicationContext(), "needCalibration").equals("no")) {
            // Calibration is turned off only when the stored value is exactly no; any other value
            // keeps the default.
            StaticVariable.setNeedsCalibration(false);
        }
        //设置上次的登录方式
        String lastLoginMethord = ClassFun.getInstance().readSharedPre(getApplicationContext(), "lastLoginMethord");
        // This and each setting below keep their default when the stored string is empty, and are
        // otherwise overwritten with the converted value.
        if (lastLoginMethord.length() > 0) {
            StaticVariable.setLastLoginMethord(Utility.myConvertInt(lastLoginMethord));
        }
        //开关
        StaticVariable.setSwitch1(Utility.myConvertToString(ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch1")).equals("on"));
        // A switch is on only when its stored value is exactly on; an empty value or any other
        // value turns it off.
        StaticVariable.setSwitch2(Utility.myConvertToString(ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch2")).equals("on"));
        StaticVariable.setSwitch3(Utility.myConvertToString(ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch3")).equals("on"));
        //容差
        String hueTolerance = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextHue");
        if (hueTolerance.length() > 0) {
            StaticVariable.setHueTolerance(Utility.myConvertDouble(hueTolerance));
        }
        String deltaTolerance = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextDeltaE");
        if (deltaTolerance.length() > 0) {
            StaticVariable.setDeltaTolerance(Utility.myConvertDouble(deltaTolerance));
        }
        String whiteTolerance = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextWhite");
        if (whiteTolerance.length() > 0) {
            StaticVariable.setWhiteTolrance(Utility.myConvertInt(whiteTolerance));
        }
        String colorNum = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextColorNum");
        if (colorNum.length() > 0) {
            StaticVariable.setAnalysisColorsNum(Utility.myConvertInt(colorNum));
        }
        String testOkDeltaEE = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextTestOkDeltaE");
        if (testOkDeltaEE.length() > 0) {
            StaticVariable.setTestOkDeltaE(Utility.myConvertDouble(testOkDeltaEE));
        }
        //过滤的色卡数组
        String cardTypeFilterList = ClassFun.getInstance().readSharedPre(getApplicationContext(), "cardTypeFilterList");
        if (!Utility.isObjectNull(cardTypeFilterList)) {
            StaticVariable.setLocalCardTypeList(JSON.parseArray(cardTypeFilterList, JSONObject.class));
        }
        // 查询当前是否存在可使用的色卡库
        if (SqlLiteHelper.getInstance(getApplicationContext()).getCounts(null) > 0) {
            // A library with at least one stored record counts as ready, and only then is it
            // compared with the server, 10000 ms (10 s) later.
            StaticVariable.setIsColorCardReady(true);
            new Handler().postDelayed(this::checkColorCardUpdate, 10000);
        } else {
            StaticVariable.setIsColorCardReady(false);
        }


    }

    /********************
     * ImageLoaderAndSetting
     **************************************/
    public static void initImageLoader(Context context) {
        // Configures the shared image loader with thread priority 3, one cached size per image in
        // memory, MD5-named disk files, a disk cache of 100 × 1024 × 1024 = 104,857,600 bytes, and
        // first-in, first-out task order.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(100 * 1024 * 1024);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        ImageLoader.getInstance().init(builder.build());
    }

    /********************************
     * 更新用户信息
     **************************************************************/
    private void updateUserInfo() {
        // Runs only for a logged-in user with stored info. It adds location, network, version and
        // device fields to the object that getUserInfo returns and sends it as a PUT to Gy_Client
        // with no callback, so this method ignores the reply.
        if (StaticVariable.getLoginState()) {
            JSONObject jsonObject = StaticVariable.getUserInfo();
            if (jsonObject != null) {
                // Coordinates are sent only when the latitude lies outside 0 to 0.4: a latitude of
                // 0 gives |0 − 0.2| = 0.2, which is not greater than 0.2, so it is left out, while
                // 31.2 gives 31.0 and is sent.
                if (Math.abs(StaticVariable.getLatitude() - 0.2) > 0.2) {
                    jsonObject.put("latitude", StaticVariable.getLatitude());
                    jsonObject.put("longitude", StaticVariable.getLongitude());
                }
                jsonObject.put("lastLoginIp", StaticVariable.getLocalIp());
                jsonObject.put("cityCode", StaticVariable.getCityNum());
                jsonObject.put("cityName", StaticVariable.getCityName());
                jsonObject.put("appVersion", ClassFun.getInstance().getLocalVersionName(getApplicationContext()));
                jsonObject.put("mobileType", "Android");
                jsonObject.put("mobileVersionName", DeviceUtils.getSDKVersionName());
                jsonObject.put("mobileModel", DeviceUtils.getModel());
                jsonObject.put("mobileManufacturer", DeviceUtils.getManufacturer());
                jsonObject.put("androidDeviceId", StaticVariable.getDeviceId());
                //请求更新
                ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", jsonObject, null);
            }
        }
    }

    public void setMainActivity(MainActivity fragmentActivity) {
        mainActivity = fragmentActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Posts a notification only when both title and text are non-empty; on Huawei or Honor devices
     * it also sets the badge to exactly 1 rather than adding to it.
     */
    public void setConsoleText(String title, String text) {
        //发送通知，华为/荣耀设置右上角app应用红点
        if (!Utility.isObjectNull(title) && !Utility.isObjectNull(text)) {
            PushNotification push = new PushNotification(getApplicationContext());
            push.sendNotification(title, text, "app");
            if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
                //角标为1
                BadgeUtils.setCount(1, getApplicationContext());
            }
        }
    }

    // 色卡更新查询
    private void checkColorCardUpdate() {
        List<JSONObject> localSaveCardTypeList = SqlLiteHelper.getInstance(getApplicationContext()).getCardTypeList();
        PagerFilter pagerFilter = new PagerFilter() {
            {
                // The server list is filtered by this where clause, sorted on OrderBy and limited
                // to the first page of 200 entries, so only those card types take part in the
                // comparison.
                setStrWhere("OrgNum=#02#");
                setSortField("OrderBy");
                setSortDirection(0);
                setPageSize(200);
                setPageIndex(1);
            }
        };
        ApiUtils.getInstance().request("Gy_CardType", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // The reply's Data text holds a recordList array, which becomes the cloud list; a
                // failed request is ignored and leaves local cards untouched.
                JSONObject json = JSONObject.parseObject(apiResult.Data, JSONObject.class);
                List<JSONObject> onlineCardTypeList = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                checkUpdateStatus(localSaveCardTypeList, onlineCardTypeList);
            }

            @Override
            public void failure(ApiResult apiResult) {
            }
        });
    }

    /**
     * 检查色卡更新信息
     */
    private void checkUpdateStatus(List<JSONObject> localList, List<JSONObject> cloudList) {
        // 先检查不需要更新 或是 还是过时的色卡
        if (localList == null || localList.size() == 0) {
            // An empty local or cloud list ends the check, so an empty server reply never deletes
            // any local card.
            return;
        }
        if (cloudList == null || cloudList.size() == 0) {
            return;
        }

        // Each local card type is looked up in the cloud list by number. A higher cloud version
        // marks an update and keeps the type, and any other plain match also keeps it. A match
        // with stopFlag set ends the search, and unless an earlier match already kept the type, it
        // is deleted; no match at all deletes it too. Example: local X at version 2 against cloud
        // X at version 3 sets the update flag, while a local Y missing from the cloud loses its
        // colors and its type.
        boolean needForceUpdate = false;
        for (JSONObject localModel : localList) {
            // Once an update is found, the remaining local types are neither checked nor deleted.
            if (needForceUpdate) {
                break;
            }
            boolean keepColorCard = false;

            for (JSONObject model : cloudList) {
                if (Objects.requireNonNull(localModel.get("number")).equals(model.get("number"))) {//找到本地和云端一样的数据
                    if (model.getBooleanValue("stopFlag")) {
                        break;
                    }
                    if (model.getIntValue("version") > localModel.getIntValue("version")) {//用户需要更新该色卡
                        needForceUpdate = true;
                        keepColorCard = true;
                        break;
                    } else {
                        keepColorCard = true;
                    }
                }
            }
            if (!keepColorCard) { // 不被使用的色卡需要删除
                SqlLiteHelper.getInstance(MyApp.this).deleteAllColorCardData(localModel.getString("number"));
                SqlLiteHelper.getInstance(MyApp.this).deleteCardType(localModel.getString("number"));
            }
        }
        // An update sets the global flag, sets badge 1 on Huawei and Honor devices and posts a
        // notification whose last argument is the update screen's class name.
        if (needForceUpdate) {
            StaticVariable.setColorHasUpdate(true);
            if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
                //角标为1
                BadgeUtils.setCount(1, getApplicationContext());
            }
            PushNotification push = new PushNotification(getApplicationContext());
            push.sendNotification("色卡有更新", "点击立即前往更新色卡", "com.smart.android.ourstuccocolor.activity.UpdateColorCardActivity");
        }
    }

    /**
     * Returns the name of the running process whose pid equals this one's, or null when the
     * context is null or no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) {
            return null;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        return null;
    }
}
