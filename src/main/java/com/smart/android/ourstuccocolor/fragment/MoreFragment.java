/*
 * Builds the "more" tab: it wires each menu button to a screen in the main activity or to a new
 * activity, and keeps the header (user name, avatar, and the login/logout button label) in step
 * with the login state held in StaticVariable. Actions that need an account first call
 * getMainActivity().checkLoginStatus. They run, after refreshing the header through fillLoginInfo,
 * only in its success callback, and failure is ignored. init registers the fragment as the
 * Bluetooth connect delegate, and must run once the view exists, since initView finds every widget
 * through getView(). Device management checks the registration code and the connection before
 * opening the equipment screen, and uses an activity-result launcher to carry on after a
 * connection attempt.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.WebViewActivity;
import com.smart.android.ourstuccocolor.activity.AboutMeActivity;
import com.smart.android.ourstuccocolor.activity.BluetoothConnectActivity;
import com.smart.android.ourstuccocolor.activity.EquipmentActivity;
import com.smart.android.ourstuccocolor.activity.VariableActivity;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;
import com.smart.android.ourstuccocolor.bluetooth.GetDeviceListActivity;
import com.smart.android.ourstuccocolor.canran.DCICaranLib;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.smart.android.ourstuccocolor.view.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

public class MoreFragment extends BaseFragment implements BluetoothUtils.BluetoothConnectDelegate{
    private Button btn_logout;
    private TextView textname;
    private CircleImageView avtImageView;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. When the user denies the notification permission, the app's
     * permission dialog is shown for push messages.
     */
    private final ActivityResultLauncher<String> notifyPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (!isGranted){
            ClassFun.getInstance().showPermissionsDialog(context, "推送消息");
        }
    });
    protected int layoutId() {
        return R.layout.fragment_more;
    }

    /**
     * Only the disconnected case is handled: the main activity's Bluetooth icon goes back to its
     * plain image and its label turns grey. A false argument changes nothing.
     */
    public void disConnetected(boolean disconnetected){
        if (disconnetected){
            getMainActivity().mBluetoothImg.setImageResource(R.mipmap.bluetooth);
            getMainActivity().mBluetoothTextView.setTextColor(context.getColor(R.color.gray_semi));
        }
    }

    protected void init(){
        // The right nav button is enabled here, and navRightClicked answers it.
        setTitle("更多功能");
        enableRightButton("分享", 0);
        initView();
        // 注册蓝牙连接代理
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // systems skip the request. Even on newer systems, the launcher starts only when
        // alertPermissionMessage(context, 2) returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ClassFun.getInstance().alertPermissionMessage(context, 2))
                notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * The title bar's right button opens the same QR-code share dialog as the share menu item.
     */
    protected  void navRightClicked(){
        ShareQcCode();
    }
    public void onResume(){
        // The login check runs every time the fragment resumes, so the header reflects a login or
        // logout done on another screen. The header is refreshed only on success.
        super.onResume();
        // 检测是否登录，如果未登录，弹出登录窗口，
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {fillLoginInfo();}
            @Override
            public void failure(String errMsg) {}
        });
    }
    /**
     * Whatever the result, the header is rebuilt from StaticVariable, so the isLogin argument
     * itself is not read.
     */
    protected void loginStatusResult(boolean isLogin){
        fillLoginInfo();
    }
    /**
     * Derives all three header widgets from StaticVariable alone. Logged in shows the user name
     * and the logout label; logged out shows the not-logged-in text, the placeholder avatar and
     * the login label. The button's click handler checks the login state again instead of trusting
     * this label.
     */
    private void fillLoginInfo(){
        if (StaticVariable.getLoginState()){
            textname.setText(StaticVariable.getUserName());
            btn_logout.setText("退出登录");
            // The avatar is downloaded only when user info exists and has a non-empty avatarUrl.
            // In any other case, and when the download yields a null bitmap, the noperson
            // placeholder is shown.
            if (StaticVariable.getUserInfo()!=null && !Utility.isObjectNull(StaticVariable.getUserInfo().getString("avatarUrl"))){
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
                // The download is asynchronous, so the bitmap is applied inside the callback. The
                // callback ignores its position argument.
                asyncImageLoader.downloadImage(StaticVariable.getUserInfo().getString("avatarUrl"), 0, false, (imageBitmap, position) -> {
                        if(imageBitmap != null)
                            // 设置头像
                            avtImageView.setImageBitmap(imageBitmap);
                        else
                            avtImageView.setImageResource(R.mipmap.noperson);
                    });
            }else avtImageView.setImageResource(R.mipmap.noperson);
        }else{
            textname.setText("未登录");
            avtImageView.setImageResource(R.mipmap.noperson);
            btn_logout.setText("登录系统");
        }
    }

    private void initView(){
        // Every lookup goes through getView(), so this method needs the fragment's view to be
        // created already.
        avtImageView = getView().findViewById(R.id.imageavt);
        textname = getView().findViewById(R.id.textname);
        // The profile opens only after a successful login check, with the header refreshed first.
        getView().findViewById(R.id.btn_userdetail).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                    //检测是否登录，如果未登录，弹出登录窗口，
                    getMainActivity().checkLoginStatus(new IMapCallBack() {
                            @Override
                            public void success(Map<String, Object> map) {
                                fillLoginInfo();
                                    userInfo();
                            }
                            @Override
                            public void failure(String errMsg) { }
                        });
            }
        });

       // The card list is a tab of the main activity (index 1), so the app switches to that tab
       // instead of opening a screen. No login is needed.
       getView().findViewById(R.id.btn_cardlist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        getMainActivity().setSelectedTab(1);
            }
       });

        // Orders need a login: the order fragment opens only from the success callback.
        getView().findViewById(R.id.btn_order).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        getMainActivity().checkLoginStatus(new IMapCallBack() {
                            @Override
                            public void success(Map<String, Object> map) {
                                fillLoginInfo();
                                getMainActivity().openOrderFragment();
                            }
                            @Override
                            public void failure(String errMsg) { }
                        });
                    }
                });
        getView().findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                            // A detached fragment would throw from startActivity, so the click is
                            // dropped when isAdded is false.
                            if (!isAdded())
                                return;
                            Intent open_HelpIntent = new Intent(context, WebViewActivity.class);
                            // The page address and title travel to WebViewActivity as the extras
                            // vrUrl and title.
                            open_HelpIntent.putExtra("vrUrl", "https://www.paintco.example/course.html");
                            open_HelpIntent.putExtra("title", "操作说明");
                            startActivity(open_HelpIntent);
                    }
            });

        // Shop promotion follows the same pattern: check login, refresh the header, then ask the
        // main activity to open the fragment.
        getView().findViewById(R.id.btn_shoppromotion).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        getMainActivity().checkLoginStatus(new IMapCallBack() {
                            @Override
                            public void success(Map<String, Object> map) {
                                fillLoginInfo();
                                getMainActivity().openShopPromotionFragment();
                            }

                            @Override
                            public void failure(String errMsg) {
                            }
                        });
                    }
                });

        // Device management needs a login. equipment then chooses between registration, connection
        // and the equipment screen.
        getView().findViewById(R.id.btn_equipment).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        getMainActivity().checkLoginStatus(new IMapCallBack() {
                            @Override
                            public void success(Map<String, Object> map) {
                                fillLoginInfo();
                                equipment();
                            }

                            @Override
                            public void failure(String errMsg) {
                            }
                        });
                    }
                });

        getView().findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        // History opens without a login check.
                        getMainActivity().openHistoryFragment();
                    }
                });

        getView().findViewById(R.id.btnshare).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        if (!isAdded())
                            return;
                        ShareQcCode();
                    }
                });

        getView().findViewById(R.id.btn_variable).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                    if (!isAdded())
                        return;
                    // The variable screen opens without a login check; the only guard is isAdded.
                    Intent varialbeIntent = new Intent(context, VariableActivity.class);
                    startActivity(varialbeIntent);
                }
            });

        getView().findViewById(R.id.btn_support).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        support();
                    }
                });

        getView().findViewById(R.id.btn_privacy).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        if (!isAdded())
                            return;
                        Intent open_PrivacyIntent = new Intent(context, WebViewActivity.class);
                        open_PrivacyIntent.putExtra("vrUrl", "https://www.paintco.example/privacy.html");
                        open_PrivacyIntent.putExtra("title", "隐私政策");
                        startActivity(open_PrivacyIntent);
                    }
                });
        ((TextView) getView().findViewById(R.id.textpower)).setText(String.format("Powered By %s", getString(R.string.corp_copyright)));
        ((TextView) getView().findViewById(R.id.textversion)).setText(String.format("版本：%s", ClassFun.getInstance().getLocalVersionName(context)));
        // Kept as a field because fillLoginInfo relabels this button.
        btn_logout = getView().findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                        // The action follows the current login state, not the label on the button.
                        if (StaticVariable.getLoginState())
                            logoutAction();
                        else
                            loginAction();
                    }
                });
    }

    /**
     * When the user has a registration code and a device is connected, that device is disconnected
     * first. Next, the last login method is set to 1 both in memory and in shared preferences, the
     * saved password is deleted, and the login flag is cleared. Last, the header is redrawn in its
     * logged-out form.
     */
    private void logoutAction(){
        if (!Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))){
            DCICaranLib dciCaranLib = BluetoothUtils.getInstance().getDciCaranLib();
            if (BluetoothUtils.getInstance().isConnectedToDevice()) {
                dciCaranLib.disconnectFromDevice();
            }
        }
        //退出登录
        //清除登录状态
        StaticVariable.setLastLoginMethord(1);
        // Stored as the string "1" so that the saved value matches the in-memory value set just
        // above.
        ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(), "lastLoginMethord", "1");
        ClassFun.getInstance().deleteSharedPre(MyApp.getInstance().getApplicationContext(), "userLoginPassword");
        StaticVariable.setLoginState(false);
        ToastUtility.showShort("退出登录成功");
        fillLoginInfo();
    }
    /**
     * Login goes through checkLoginStatus as well, and the header is refreshed only when it
     * succeeds.
     */
    private void loginAction(){
        //转到登录界面
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {
                fillLoginInfo();
            }

            @Override
            public void failure(String errMsg) {
            }
        });
    }

    //设备管理
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Carries on the device-management path after BluetoothConnectActivity returns. Only
        // RESULT_OK opens EquipmentActivity; any other result leaves the user on this screen.
        if (result.getResultCode()== Activity.RESULT_OK) {
            Intent eqIntent = new Intent(context, EquipmentActivity.class);
            startActivity(eqIntent);
        }
    });
    /**
     * Three outcomes. With no registrationCode, a dialog offers GetDeviceListActivity. When
     * registered and connected, EquipmentActivity opens at once. When registered but not
     * connected, a dialog offers to connect through launcher, whose callback then opens
     * EquipmentActivity.
     */
    private void equipment(){
        if (!isAdded())
            return;
        if (Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))) {
            MyAlertDialog alertDialog = new MyAlertDialog(context).builder().setTitle("设备未注册")
                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                    .setPositiveButton("确定", view -> {
                        Intent regIntent = new Intent(context, GetDeviceListActivity.class);
                        startActivity(regIntent);
                    })
                    .setNegativeButton("取消", view -> {});
                    alertDialog.show();
        }else {
            if (BluetoothUtils.getInstance().isConnectedToDevice()) {
                Intent eqIntent = new Intent(context, EquipmentActivity.class);
                startActivity(eqIntent);
            } else {
                MyAlertDialog alertDialog = new MyAlertDialog(context).builder().setTitle("设备未连接")
                        .setMsg("请连接设备后再进行设备管理，是否确定前往连接设备？")
                        .setPositiveButton("确定", view -> {
                            Intent connIntent = new Intent(context, BluetoothConnectActivity.class);
                            // Started through launcher instead of startActivity so that the result
                            // can decide whether the equipment screen follows.
                            launcher.launch(connIntent);
                        })
                        .setNegativeButton("取消", view -> {});
                alertDialog.show();
            }
        }
    }

    private void userInfo(){
        if (!isAdded())
            return;
        getMainActivity().openUserInfoFragment();
    }
    private void support(){
        if (!isAdded())
            return;
        Intent aboutIntent = new Intent(context, AboutMeActivity.class);
        startActivity(aboutIntent);
    }

    private void ShareQcCode(){
        // Each call builds a new share dialog from a fixed download link, the app name and fixed
        // promotional text. It is shown through fragmentManager with the tag qccode.
        ShareAsQcCodeFragment dialog = ShareAsQcCodeFragment.newInstance("https://ourcolor.drcn.agconnect.link/AWMp",getString(R.string.app_name),"色彩改变世界! 超级专业的家居配色工具，色彩所见即所得，涂料可以试过再买",null, "扫描二维码下载App，或直接微信分享");
        dialog.show(fragmentManager, "qccode");
    }


    public interface MoreFragmentDelegate {
        void openShopPromotionFragment();
        void openHistoryFragment();
    }

    @Override
    public void connetected(boolean suc, BluetoothDevice device) {

    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> devices) {

    }
}
