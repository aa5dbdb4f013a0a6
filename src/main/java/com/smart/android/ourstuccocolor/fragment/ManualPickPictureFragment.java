/*
 * Shows an image the user chose, lets them drag a selector over it to sample a color, and sends
 * that color to the measuring screen. setArgs must supply the path before init runs, because init
 * loads the bitmap from imageFile and closes the fragment if loading fails. Each selection becomes
 * a light-compensated LAB value in lab and updates the preview texts. Searching saves a history
 * record with a hue-shifted copy of the color, then opens the measuring screen with the unshifted
 * lab.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.dominantcolors.Util;
import com.skydoves.multicolorpicker.ColorEnvelope;
import com.skydoves.multicolorpicker.MultiColorPickerView;
import com.skydoves.multicolorpicker.listeners.ColorListener;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

public class ManualPickPictureFragment extends BaseFragment {

    public interface ManualPickPictureFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
    }

    private String imageFile;
    private MultiColorPickerView imageView;

    private LinearLayout linecolor;
    private TextView texttitle, textrgb, texthex, textsemi;
    /**
     * Null until the first selection event, and light-compensated once set. startSearch refuses to
     * continue while it is null.
     */
    private LAB lab;

    @Override
    protected void init() {
        setTitle("效果图选点取色");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        initView();

        // Loads the image from imageFile; the true argument is passed on to adjustBitmapOritation.
        // A null bitmap shows a toast and closes this modal without refreshing the screen beneath
        // it.
        Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(imageFile, true);

        if (bitmap != null) {
            loadImage(bitmap);
        } else {
            ToastUtility.showShort("加载图片错误！");
            getMainActivity().closeModalFragment(self, false);
        }
    }

    public void setArgs(String imagePath) {
        imageFile = imagePath;
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    private void initView() {
        imageView = getView().findViewById(R.id.imageView);
        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);

        // Tapping the background layout also starts the search. NoDoubleClickListener wraps the
        // handler in onNoDoubleClick.
        getView().findViewById(R.id.bglayout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });
    }

    // 记载效果图
    private void loadImage(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        // The selector is drawn at 60% opacity, so the image shows through it.
        imageView.setSelectedAlpha(0.6f);    // 设置选择器透明度,0-1
        imageView.setPaletteDrawable(drawable);
        // Adds one selector using the wheel drawable, and every selection is reported to
        // colorListener.
        imageView.addSelector(ContextCompat.getDrawable(context, R.drawable.wheel), colorListener);
        imageView.setFlagMode(MultiColorPickerView.FlagMode.LAST);
        imageView.setFlagFlipable(false);
    }

    // ColorEnvelope 是个RGB
    private final ColorListener colorListener = new ColorListener() {
        @Override
        public void onColorSelected(ColorEnvelope colorEnvelope) {
            // Converts the sampled color int to LAB and compensates it immediately, so lab always
            // holds the compensated value.
            lab = ColorSpaceHelper.getInstance().Color2Lab(colorEnvelope.getColor());
            lab = ClassFun.getInstance().LightCompensate(lab, false);

            textrgb.setText(String.format("RGB [%s, %s, %s]", colorEnvelope.getRgb()[0], colorEnvelope.getRgb()[1], colorEnvelope.getRgb()[2]));
            texthex.setText(String.format("Hex #%s", colorEnvelope.getHtmlCode().toUpperCase()));

            // Chooses a text color that stays readable on the sampled color, and applies it to all
            // four labels shown on that background.
            int textColor = Util.getTextColorForBackground(colorEnvelope.getColor());
            textrgb.setTextColor(textColor);
            texthex.setTextColor(textColor);
            texttitle.setTextColor(textColor);
            textsemi.setTextColor(textColor);

            linecolor.setBackgroundColor(colorEnvelope.getColor());
        }
    };

    // 查找
    private void startSearch() {
        // Nothing has been sampled yet, so the user is asked to move the point.
        if (lab == null) {
            ToastUtility.showShort("请移动白点选取颜色！");
        } else {
            inserHistory();
            ColorCard card = new ColorCard();
            card.setLab(lab);
            card.setSource("效果图选点取色");
            getMainActivity().openMeasureFragment(card);
        }
    }


    /**
     * Rotates the hue by 10.33 degrees before saving, so the history record differs from the lab
     * sent in the card. For example H = 120 becomes 130.33, with L and C kept. The result goes
     * through formatTo360 before the LAB is rebuilt.
     */
    private void inserHistory() {
        LCHab lchabColor = LCHab.fromLAB(lab);
        LCHab correctLch = new LCHab(lchabColor.getIlluminant(), lchabColor.getL(), lchabColor.getC(), ClassFun.getInstance().formatTo360(lchabColor.getH() + 10.33));
        LAB correctLab = correctLch.toLAB();

        String strNumber = ColorSpaceHelper.getInstance().Lab2String(correctLab);  // 颜色编号显示为RGB或Lab

        JSONObject history = new JSONObject();
        history.put("Name", strNumber.toUpperCase());
        history.put("H", correctLch.getH());
        history.put("C", correctLch.getC());
        history.put("L", correctLab.getL());
        history.put("A", correctLab.getA());
        history.put("B", correctLab.getB());
        // Lrv is the corrected color's Y from XYZ, scaled by 100 and rounded, so Y = 0.3561 gives
        // 36.
        history.put("Lrv", Math.round(correctLab.toXYZ().getY() * 100));
        history.put("OrgNum", "02");
        // When StaticVariable has no customer number, a fixed default number is stored instead.
        history.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum()) ? "OUR10040000001" : StaticVariable.getCusNum()); // 未标定的用户是没有客户号的
        history.put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
        history.put("Source", "效果图选点取色");
        history.put("CreateTime", System.currentTimeMillis());
        history.put("CreateIp", StaticVariable.getLocalIp());
        history.put("MobileType", "Android");
        history.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        history.put("MobileModel", DeviceUtils.getModel());
        history.put("MobileManufacturer", DeviceUtils.getManufacturer());
        history.put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
        history.put("Latitude", StaticVariable.getLatitude());
        history.put("Longitude", StaticVariable.getLongitude());
        history.put("SerialNo", "");

        SqlLiteHelper.getInstance(context).addHistory(history);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualpickpicture;
    }
}
