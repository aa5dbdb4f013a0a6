/*
 * Shows a live camera preview and mirrors the color it reports on a pointer ring and a detail bar,
 * with that color's RGB and hex values. Each selection converts the color to Lab, applies
 * LightCompensate and keeps the result in the lab field, the only state that selection and search
 * share. Tapping the detail bar or the toolbar search button runs startSearch. It rejects black or
 * white, writes a history row to the local database, hands a ColorCard to the main activity's
 * measure fragment and closes this screen. No search happens until at least one color has been
 * selected.
 */
package com.smart.android.ourstuccocolor.whatcolor;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.dominantcolors.Util;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.wanjian.preview.PreviewView;

public class CameraPickColorActivity extends BaseActivity {
    private PreviewView mCameraView;
    private LinearLayout linedetail;
    private View mPointerRing;
    private TextView textTitle, textRgb, textHex, textBtn;

    /**
     * Light-compensated Lab of the last selected color; it is null until the first selection, and
     * startSearch returns at once while it is null.
     */
    private LAB lab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_pickcolor);
        setTitle("相机实景取色");
        showShareView(R.mipmap.icon_search, true);
        showBackwardView("返回", true);

        mPointerRing = findViewById(R.id.pointer_ring);
        linedetail = findViewById(R.id.linedetail);
        // This bar and the toolbar button below both run the same search.
        linedetail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });

        textTitle = findViewById(R.id.textTitle);
        textRgb = findViewById(R.id.textRgb);
        textHex = findViewById(R.id.textHex);
        textBtn = findViewById(R.id.textBtn);

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });

        initCamera();
    }

    /**
     * 初始化相机设置
     */
    private void initCamera() {
        mCameraView = findViewById(R.id.camera_view);//获取控件
        mCameraView.onWindowFocusChanged(true);//刷新页面时的状态
        mCameraView.setIsOpenFlashMode(false);//是否开启闪光灯
        // Every color the preview reports goes through colorSelected, which updates the views and
        // replaces the stored Lab.
        mCameraView.setOnColorSelectedListener(color -> colorSelected(color));
        //设置屏幕亮度并常亮
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // A value of 1f sets this window to full brightness while the activity is shown, in place
        // of the system brightness setting.
        attributes.screenBrightness = 1f;
        window.setAttributes(attributes);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 选择颜色并显示出来
     */
    public void colorSelected(int color) {
        // SRC_ATOP tints the ring's background drawable with the picked color but keeps the
        // drawable's own shape.
        mPointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        lab = ColorSpaceHelper.getInstance().Color2Lab(color);
        // Only the compensated Lab is stored, while the views below show the raw color, so the RGB
        // and hex on screen can differ from what is searched.
        lab = ClassFun.getInstance().LightCompensate(lab, false);//进行色彩亮度补偿
        linedetail.setBackgroundColor(color);

        RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
        textRgb.setText(String.format("RGB [%.0f, %.0f, %.0f]", rgb.getR(), rgb.getG(), rgb.getB()));
        textHex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Color2String(color).toUpperCase()));

        // One foreground color, chosen from the new background, is applied to all four labels on
        // the bar.
        int foreColor = Util.getTextColorForBackground(color);
        textTitle.setTextColor(foreColor);
        textRgb.setTextColor(foreColor);
        textHex.setTextColor(foreColor);
        textBtn.setTextColor(foreColor);
    }

    private void startSearch() {
        if (lab == null) return;
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // The black and white checks run on the compensated Lab converted back to RGB, not on the
        // raw pick.
        if (rgb.isBlack()) {
            ToastUtility.showShort("请移动白点选取非黑色的颜色！");
            return;
        } else if (rgb.isWhite()) {
            ToastUtility.showShort("请移动白点选取非白色的颜色！");
            return;
        }

        //记录查询历史
        inserHistory();
        //保存色彩数据，并跳转到测量页面
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(lab);
        colorCard.setSource("相机实景取色");
        colorCard.setCreateTime(System.currentTimeMillis());
        colorCard.setCreateMan(StaticVariable.getUserNum());

        // History is already written by this point; the measure screen then opens inside the main
        // activity, and this activity is finished through the app object rather than by finish().
        MyApp myApp = (MyApp) MyApp.getInstance();
        myApp.getMainActivity().openMeasureFragment(colorCard);
        myApp.finishActivity(CameraPickColorActivity.this);
    }

    /**
     * 添加调色历史记录实体
     */
    private void inserHistory() {
        // The history row uses a shifted hue: 10.33 is added to the hue, the sum goes through
        // formatTo360, and the result is turned back into Lab, so a hue of 40 becomes 50.33 before
        // formatTo360. L, A and B are taken from this shifted color, while the ColorCard passed on
        // keeps the unshifted lab.
        LCHab lch = LCHab.fromLAB(lab);
        lch = new LCHab(lch.getIlluminant(), lch.getL(), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 10.33));

        LAB historyLab = lch.toLAB();
        String colorNo = ColorSpaceHelper.getInstance().Lab2String(historyLab);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Name", colorNo.toUpperCase());
        jsonObject.put("H", lch.getH());
        jsonObject.put("C", lch.getC());
        jsonObject.put("L", historyLab.getL());
        jsonObject.put("A", historyLab.getA());
        jsonObject.put("B", historyLab.getB());
        // Lrv is the XYZ Y value times 100, rounded to a whole number; a Y of 0.4567 gives 46.
        jsonObject.put("Lrv", Math.round(historyLab.toXYZ().getY() * 100));
        jsonObject.put("OrgNum", "02");
        // A fixed customer number is written when no customer number is set.
        jsonObject.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum()) ? "OUR10040000001" : StaticVariable.getCusNum());
        jsonObject.put("ClientNum", ClassFun.getInstance().readSharedPre(this, "clientNum"));
        jsonObject.put("Source", "相机实景取色");
        jsonObject.put("CreateTime", System.currentTimeMillis());
        jsonObject.put("CreateIp", StaticVariable.getLocalIp());
        jsonObject.put("MobileType", "Android");
        jsonObject.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        jsonObject.put("MobileModel", DeviceUtils.getModel());
        jsonObject.put("MobileManufacturer", DeviceUtils.getManufacturer());
        jsonObject.put("AppVersion", ClassFun.getInstance().getLocalVersionName(this));
        jsonObject.put("Latitude", StaticVariable.getLatitude());
        jsonObject.put("Longitude", StaticVariable.getLongitude());
        jsonObject.put("SerialNo", "");

        // The finished object is passed to addHistory, and this method does not check the outcome.
        SqlLiteHelper.getInstance(this).addHistory(jsonObject);
    }
}
