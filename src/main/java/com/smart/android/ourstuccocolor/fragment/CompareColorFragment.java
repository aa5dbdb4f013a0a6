/*
 * Shows a base color and a test color side by side, each panel listing its RGB, HSB, HSL, Lab, LCH
 * and hex values, and shows three color difference figures once both colors are set. baseColor can
 * be preset through setArgs, and the test color starts empty. Each replace link opens an input
 * dialog. The dialog's callback stores the new color, redraws that panel, recomputes the
 * difference and hides the keyboard. Tapping a filled panel first writes a history row through
 * SqlLiteHelper, then opens the measure screen with a light-compensated Lab, or opens the color
 * card download prompt when the card data is not ready. Throughout, an int color of 0 counts as
 * "no color chosen".
 */
package com.smart.android.ourstuccocolor.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.HSB;
import com.smart.android.ourstuccocolor.colorspace.HSL;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;

/**
 * 说明：颜色比较
 **/
public class CompareColorFragment extends BaseFragment {

    /**
     * Panel roots whose background is painted with the color itself, so the labels on top need a
     * contrasting text color.
     */
    private RelativeLayout linebase, linetest;
    private TextView textbasereplace, texttestreplace;

    /**
     * Packed color ints where 0 means unset; testColor stays 0 until the dialog supplies one, so
     * the test panel starts hidden.
     */
    private int baseColor, testColor;

    @Override
    protected int layoutId() {
        return R.layout.fragment_comparecolor;
    }

    @Override
    protected void init() {
        setTitle("颜色比较");
        enableLeftButton("返回");
        initView();
    }

    /**
     * The value is only read when initView fills the base panel, so setArgs must be called before
     * init; a later call changes the field but does not redraw.
     */
    public void setArgs(int _baseColor) {
        baseColor = _baseColor;
    }

    private void initView() {
        // These four fields are assigned first because both fill methods use linebase/linetest and
        // the replace links.
        linebase = getView().findViewById(R.id.linebase);
        linetest = getView().findViewById(R.id.linetest);
        textbasereplace = getView().findViewById(R.id.textbasereplace);
        texttestreplace = getView().findViewById(R.id.texttestreplace);

        //基准色
        fillBaseColorInfo();
        textbasereplace.setOnClickListener(new NoDoubleClickListener() {    //点击按钮更换基准色
            @Override
            public void onNoDoubleClick(final View v) {
                // The dialog is seeded with the current base color, which is 0 when none has been
                // picked yet.
                InputColorDialogFragment inputColor = InputColorDialogFragment.newInstance(baseColor);
                inputColor.show(fragmentManager, null);
                // The lambda parameter shadows the field of the same name, so the assignment has
                // to go through CompareColorFragment.this.
                inputColor.setColorListener(baseColor -> {
                    CompareColorFragment.this.baseColor = baseColor;
                    fillBaseColorInfo();
                    // Runs after the panel is refilled; it leaves the difference text untouched
                    // until both colors are non-zero.
                    calculateDeltaE();
                    KeyboardUtils.hideSoftInput(v);
                });
            }
        });

        //测试色
        fillTestColorInfo();
        texttestreplace.setOnClickListener(new NoDoubleClickListener() {    //点击按钮更换测试色
            @Override
            public void onNoDoubleClick(final View v) {
                // Mirrors the base handler: seeds the dialog with testColor and, on pick, refills
                // only the test panel before recomputing the difference.
                InputColorDialogFragment inputColor = InputColorDialogFragment.newInstance(testColor);
                inputColor.show(fragmentManager, null);
                inputColor.setColorListener(testColor -> {
                    CompareColorFragment.this.testColor = testColor;
                    fillTestColorInfo();
                    calculateDeltaE();
                    KeyboardUtils.hideSoftInput(v);
                });
            }
        });
    }

    //填充基准色数据
    private void fillBaseColorInfo() {

        // Views are looked up again on every refill rather than kept in fields.
        final TextView textbasergb = getView().findViewById(R.id.textbasergb);
        final TextView textbasehsb = getView().findViewById(R.id.textbasehsb);
        final TextView textbasehsl = getView().findViewById(R.id.textbasehsl);
        final TextView textbaselab = getView().findViewById(R.id.textbaselab);
        final TextView textbaselch = getView().findViewById(R.id.textbaselch);
        final TextView textbasehex = getView().findViewById(R.id.textbasehex);
        final TextView textbasesemi = getView().findViewById(R.id.textbasesemi);
        LinearLayout textbase = getView().findViewById(R.id.textbase);
        // Each refill attaches a fresh listener, which replaces the earlier one on the same view.
        textbase.setOnClickListener(new NoDoubleClickListener() {    //点击文本按颜色值搜索颜色卡
            @Override
            public void onNoDoubleClick(View v) {
                // Reads the field when tapped, not when attached, so a later color change is
                // picked up without rebinding.
                if (baseColor != 0) {
                    searchColor(ColorSpaceHelper.getInstance().Color2Lab(baseColor));
                } else {
                    ToastUtility.showShort("请先输入颜色值");
                }
            }
        });

        if (baseColor != 0) {
            textbase.setVisibility(View.VISIBLE);
            // One contrasting color from Util is applied to every label and to the replace link,
            // so all text stays readable on the new background.
            final int textColor = Util.getTextColorForBackground(baseColor);
            linebase.setBackgroundColor(baseColor);
            textbasergb.setTextColor(textColor);
            textbasehsb.setTextColor(textColor);
            textbasehsl.setTextColor(textColor);
            textbaselab.setTextColor(textColor);
            textbaselch.setTextColor(textColor);
            textbasehex.setTextColor(textColor);
            textbasesemi.setTextColor(textColor);
            textbasereplace.setTextColor(textColor);

            //RGB
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(baseColor);
            //HSB（HSV）
            HSB hsb = ColorSpaceHelper.getInstance().Color2Hsb(baseColor);
            //HSL
            HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
            //Lab
            LAB lab = ColorSpaceHelper.getInstance().Color2Lab(baseColor);
            //LCHab
            LCHab lchab = LCHab.fromLAB(lab);
            // RGB channels are rounded to whole numbers; %s prints the long from Math.round
            // without decimals.
            textbasergb.setText(String.format("RGB [%s, %s, %s]", Math.round(rgb.getR()), Math.round(rgb.getG()), Math.round(rgb.getB())));
            // Saturation and brightness are multiplied by 100 and printed with two decimals, so
            // 0.5 shows as 50.00; hue is rounded to a whole number.
            textbasehsb.setText(String.format("HSB [%s, %.2f, %.2f]", Math.round(hsb.getH()), hsb.getS() * 100.0, hsb.getB() * 100.0));
            textbasehsl.setText(String.format("HSL [%s, %.2f, %.2f]", Math.round(hsl.getH()), hsl.getS() * 100.0, hsl.getL() * 100.0));
            textbaselab.setText(String.format("Lab [%.2f, %.2f, %.2f]", lab.getL(), lab.getA(), lab.getB()));
            // Lightness and chroma keep two decimals while the hue angle is rounded, matching the
            // HSB/HSL lines.
            textbaselch.setText(String.format("LCH [%.2f, %.2f, %s]", lchab.getL(), lchab.getC(), Math.round(lchab.getH())));
            // toUpperCase runs on the whole formatted string; the "HEX" prefix is already upper
            // case, so only the hex digits change.
            textbasehex.setText(String.format("HEX [%s]", ColorSpaceHelper.getInstance().Color2String(baseColor)).toUpperCase());
            textbasereplace.setText("点这里更换颜色");
        } else {
            // Only the text block is hidden when no color is set, and the link text switches to
            // the "pick a color" prompt.
            textbase.setVisibility(View.GONE);
            textbasereplace.setText("点这里选取颜色");
        }
    }

    //填充测试色数据
    private void fillTestColorInfo() {
        final TextView texttestrgb = getView().findViewById(R.id.texttestrgb);
        final TextView texttesthsb = getView().findViewById(R.id.texttesthsb);
        final TextView texttesthsl = getView().findViewById(R.id.texttesthsl);
        final TextView texttestlab = getView().findViewById(R.id.texttestlab);
        final TextView texttestlch = getView().findViewById(R.id.texttestlch);
        final TextView texttesthex = getView().findViewById(R.id.texttesthex);
        final TextView texttestsemi = getView().findViewById(R.id.texttestsemi);
        LinearLayout texttest = getView().findViewById(R.id.texttest);
        texttest.setOnClickListener(new NoDoubleClickListener() {    //点击文本按颜色值搜索颜色卡
            @Override
            public void onNoDoubleClick(View v) {
                if (testColor != 0) {
                    searchColor(ColorSpaceHelper.getInstance().Color2Lab(testColor));
                } else {
                    ToastUtility.showShort("请先输入颜色值");
                }
            }
        });

        if (testColor != 0) {
            texttest.setVisibility(View.VISIBLE);
            final int textColor = Util.getTextColorForBackground(testColor);
            linetest.setBackgroundColor(testColor);
            texttestrgb.setTextColor(textColor);
            texttesthsb.setTextColor(textColor);
            texttesthsl.setTextColor(textColor);
            texttestlab.setTextColor(textColor);
            texttestlch.setTextColor(textColor);
            texttesthex.setTextColor(textColor);
            texttestsemi.setTextColor(textColor);
            texttestreplace.setTextColor(textColor);

            //RGB
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(testColor);
            //HSB（HSV）
            HSB hsb = ColorSpaceHelper.getInstance().Color2Hsb(testColor);
            //HSL
            HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
            //Lab
            LAB lab = ColorSpaceHelper.getInstance().Color2Lab(testColor);
            //LCHab
            LCHab lchab = LCHab.fromLAB(lab);
            texttestrgb.setText(String.format("RGB [%s, %s, %s]", Math.round(rgb.getR()), Math.round(rgb.getG()), Math.round(rgb.getB())));
            texttesthsb.setText(String.format("HSB [%s, %.2f, %.2f]", Math.round(hsb.getH()), hsb.getS() * 100.0, hsb.getB() * 100.0));
            texttesthsl.setText(String.format("HSL [%s, %.2f, %.2f]", Math.round(hsl.getH()), hsl.getS() * 100.0, hsl.getL() * 100.0));
            texttestlab.setText(String.format("Lab [%.2f, %.2f, %.2f]", lab.getL(), lab.getA(), lab.getB()));
            texttestlch.setText(String.format("LCH [%.2f, %.2f, %s]", lchab.getL(), lchab.getC(), Math.round(lchab.getH())));
            texttesthex.setText(String.format("HEX [%s]", ColorSpaceHelper.getInstance().Color2String(testColor)).toUpperCase());
            texttestreplace.setText("点这里更换颜色");
        } else {
            texttest.setVisibility(View.GONE);
            texttestreplace.setText("点这里选取颜色");
        }
    }

    //计算色差
    private void calculateDeltaE() {
        TextView textdeltae = getView().findViewById(R.id.textdeltae);
        // When either color is 0 the method returns without writing, so the label keeps its
        // previous text.
        if (baseColor != 0 && testColor != 0) {
            double deltaE2000 = ColorSpaceHelper.getInstance().DeltaE2000(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));
            double deltaCMC2 = ColorSpaceHelper.getInstance().DeltaCMC21(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));
            double deltaCMC14 = ColorSpaceHelper.getInstance().DeltaCMC14(ColorSpaceHelper.getInstance().Color2Lab(baseColor), ColorSpaceHelper.getInstance().Color2Lab(testColor));
            // The output order is ΔE2000, CMC 1.4, CMC 2, which differs from the order the values
            // are computed in.
            textdeltae.setText(String.format("\u0394\u0395=%.2f  \u0394CMC1.4=%.2f  \u0394CMC2=%.2f", deltaE2000, deltaCMC14, deltaCMC2));
        }
    }

    //颜色搜索
    private void searchColor(LAB lab) {
        // A null Lab returns before anything is written, so no history row is created.
        if (lab == null) return;
        // History gets the uncompensated Lab, and only the color card passed on receives the
        // LightCompensate result.
        inserHistory(lab);    //添加搜索历史
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(ClassFun.getInstance().LightCompensate(lab, false));//灯光补偿
        colorCard.setSource("颜色值输入");
        // The history row is written whether or not the color card data is ready; only the screen
        // that opens differs.
        if (StaticVariable.getIsColorCardReady()) {
            getMainActivity().openMeasureFragment(colorCard);
        } else {
            getMainActivity().showDownloadColorCard();
        }
    }

    //插入测色历史记录
    private void inserHistory(LAB lab) {
        // The display name comes from the Lab value and is upper-cased below. lab and lchab are
        // captured by the anonymous initializer, so they must stay effectively final.
        final String _Name = ColorSpaceHelper.getInstance().Lab2String(lab);
        LCHab lchab = LCHab.fromLAB(lab);

        // Double-brace initialization: an anonymous JSONObject subclass whose instance block fills
        // in every field at construction.
        JSONObject jsonmeasure = new JSONObject() {
            {
                put("Name", _Name.toUpperCase());
                put("H", lchab.getH());
                put("C", lchab.getC());
                put("L", lab.getL());
                put("A", lab.getA());
                put("B", lab.getB());
                // Light reflectance value is the XYZ Y component times 100, rounded; for example,
                // a Y of 0.1842 gives 18.
                put("Lrv", Math.round(lab.toXYZ().getY() * 100.0));
                put("OrgNum", "02");
                // Customer and client numbers are read from shared preferences at the moment of
                // insertion.
                put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
                put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
                put("Source", "比较颜色值输入");
                // Stored as epoch milliseconds from the device clock.
                put("CreateTime", System.currentTimeMillis());
                put("CreateIp", StaticVariable.getLocalIp());
                put("MobileType", "Android");
                put("MobileVersionName", DeviceUtils.getSDKVersionName());
                put("MobileModel", DeviceUtils.getModel());
                put("MobileManufacturer", DeviceUtils.getManufacturer());
                put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
                put("Latitude", StaticVariable.getLatitude());
                put("Longitude", StaticVariable.getLongitude());
                put("SerialNo", "");
            }
        };
        // The row is handed to the SqlLiteHelper singleton; this method does not read the result
        // back.
        SqlLiteHelper.getInstance(context).addHistory(jsonmeasure);
    }
}
