/*
 * Shows one scanned color card as a full-color detail screen, and offers actions that open other
 * screens for it. The caller passes the card through setArgs before init runs; if no card is set,
 * init closes the fragment at once. After that, the card's LAB value is light-compensated before
 * every use, so the background, every number shown, the simulation color and the value handed to
 * the correction screen all come from the same compensated color. fillColorDetail turns that one
 * LAB value into the swatch, text colors, time, LRV, hex and six color-space readouts.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.SimulationActivity;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.bluetooth.GetDeviceListActivity;
import com.smart.android.ourstuccocolor.colorspace.CMYK;
import com.smart.android.ourstuccocolor.colorspace.HSB;
import com.smart.android.ourstuccocolor.colorspace.HSL;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class ScanColorDetailFragment extends BaseFragment {
    public interface ScanColorDetailFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
        void openMeasureFragment(ColorCard card);
        void openQCModelFragment(ColorCard card);
        void openInputColorFragment(LAB lab);
    }

    private Button btn_semi;
    private Button btn_qc;
    private Button btn_simulation;
    private Button btn_colorinfo;

    private TextView texttitle;
    private TextView textdatetime;
    private LinearLayout linecolor;
    /**
     * Set only through setArgs; every handler and fillColorDetail dereference it without a null
     * check, relying on the guard in init.
     */
    private ColorCard card;

    @Override
    protected int layoutId() {
        return R.layout.fragment_scancolordetail;
    }

    @Override
    protected void init() {
        setTitle("读取数据");
        enableLeftButton("返回", 0);
        enableRightButton("校正", 0);

        if (card == null) {
            ToastUtility.showShort("参数错误");
            // Returns straight after closing, so no view binding or color filling runs on a
            // missing card.
            getMainActivity().closeModalFragment(self, false);
            return;
        }

        initView();
    }

    @Override
    protected void navRightClicked() {
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        getMainActivity().openInputColorFragment(lab);
    }

    // 获取带指定文字的分享图
    private Bitmap createShareImage() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        LAB lab = card.getLab();
        lab = ClassFun.getInstance().LightCompensate(lab, true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        canvas.drawColor(color);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Util.getTextColorForBackground(color));
        paint.setTextSize(ConvertUtils.sp2px(9));

        String text = ColorSpaceHelper.getInstance().Color2String(color);
        text = text.toUpperCase();

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        int width = rect.width();
        int height = rect.height();
        float x = (200 - width) / 2;
        float y = 95;
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    /**
     * Must be called before the fragment reaches init; a later call is never seen, because the
     * views are filled only once.
     */
    public void setArgs(ColorCard argCard) {
        this.card = argCard;
    }

    /**
     * Uses getView(), so it only works after the layout from layoutId has been inflated; init
     * calls it at that point.
     */
    private void initView() {
        textdatetime = getView().findViewById(R.id.textdatetime);
        texttitle = getView().findViewById(R.id.texttitle);
        linecolor = getView().findViewById(R.id.linecolor);
        btn_semi = getView().findViewById(R.id.btn_semi);
        btn_qc = getView().findViewById(R.id.btn_qc);
        btn_simulation = getView().findViewById(R.id.btn_simulation);
        btn_colorinfo = getView().findViewById(R.id.btn_colorinfo);

        btn_simulation.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                LAB lab = card.getLab();
                // Uses the same compensation as the swatch, so the simulation screen receives the
                // displayed color as an int extra under "color".
                lab = ClassFun.getInstance().LightCompensate(lab, true);
                int color = ColorSpaceHelper.getInstance().Lab2Color(lab);

                Intent intent = new Intent(context, SimulationActivity.class);
                intent.putExtra("color", color);
                startActivity(intent);
            }
        });

        btn_semi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openMeasureFragment(card);
            }
        });

        btn_qc.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The QC screen opens only inside the login-status success callback, and only when
                // the stored user info has a non-empty registration code; otherwise a dialog
                // offers to open the device list.
                getMainActivity().checkLoginStatus(new IMapCallBack() {

                    @Override
                    public void success(Map<String, Object> response) {
                        String regCode = StaticVariable.getUserInfo().getString("registrationCode");
                        if (!Utility.isObjectNull(regCode)) {
                            // 已经注册
                            getMainActivity().openQCModelFragment(card);
                        } else {
                            // 未注册
                            new MyAlertDialog(context)
                                    .builder()
                                    .setTitle("设备未注册")
                                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                                    .setPositiveButton("确定", v -> {
                                        Intent intent = new Intent(context, GetDeviceListActivity.class);
                                        startActivity(intent);
                                    })
                                    .setNegativeButton("取消", v -> {

                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void failure(String failstr) {

                    }
                });
            }
        });

        btn_colorinfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });

        // Runs last because it sets the text color of the four buttons bound above.
        fillColorDetail();
    }

    /**
     * LAB is compensated once and every value below is derived from it. RGB is computed once and
     * reused for CMYK and HSL, while HSB, LCh, hex and LRV come straight from LAB.
     */
    private void fillColorDetail() {
        LAB lab = card.getLab();
        lab = ClassFun.getInstance().LightCompensate(lab, true);

        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);

        // When the card's source is null or empty, a fixed fallback label goes into the "read
        // from" title.
        texttitle.setText(String.format("从%s读取", (Utility.isObjectNull(card.getSource()))?"未知途径":card.getSource()));
        // 填充颜色
        linecolor.setBackgroundColor(color);

        // The foreground color is computed from the swatch color and applied to the time, the
        // title and all four buttons, since they all sit on that background.
        textdatetime.setTextColor(Util.getTextColorForBackground(color));

        texttitle.setTextColor(Util.getTextColorForBackground(color));
        btn_semi.setTextColor(Util.getTextColorForBackground(color));
        btn_simulation.setTextColor(Util.getTextColorForBackground(color));
        btn_qc.setTextColor(Util.getTextColorForBackground(color));
        btn_colorinfo.setTextColor(Util.getTextColorForBackground(color));

        // 填充时间
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);

        // A create time of 0 is treated as a card with no timestamp, so the current clock time is
        // shown with a "today" prefix in HH:mm form. Any other value is formatted by
        // TimeUtil.getTimeStr.
        if (card.getCreateTime() == 0) {
            String timeStr = TimeUtils.millis2String(System.currentTimeMillis(), sdf);
            textdatetime.setText(String.format("今天 %s", timeStr));
        } else {
            textdatetime.setText(TimeUtil.getTimeStr(card.getCreateTime()));
        }

        // 填充明度值
        TextView textlrv = getView().findViewById(R.id.textlrv);
        // LRV is the XYZ Y component times 100, rounded to a whole number; for example Y = 0.4563
        // gives 45.63, shown as "46".
        double lrv = lab.toXYZ().getY() * 100.0;
        textlrv.setText(String.format("%s", Math.round(lrv)));

        // 填充Hex值
        TextView texthex = getView().findViewById(R.id.texthex);
        texthex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());

        // 填充lab值
        TextView textlabl = getView().findViewById(R.id.textlabl);
        TextView textlaba = getView().findViewById(R.id.textlaba);
        TextView textlabb = getView().findViewById(R.id.textlabb);
        // Shown with two decimals through String.format with the default locale, so the decimal
        // separator follows the device locale.
        textlabl.setText(String.format("%.2f", lab.getL()));
        textlaba.setText(String.format("%.2f", lab.getA()));
        textlabb.setText(String.format("%.2f", lab.getB()));

        // 填充hsb值
        TextView texthsbh = getView().findViewById(R.id.texthsbh);
        TextView texthsbs = getView().findViewById(R.id.texthsbs);
        TextView texthsbb = getView().findViewById(R.id.texthsbb);
        HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(lab);
        // Hue is rounded to a whole number. Saturation and brightness are scaled by 100 and shown
        // with two decimals, so S = 0.4567 is shown as "45.67".
        texthsbh.setText(String.format("%s", Math.round(hsb.getH())));
        texthsbs.setText(String.format("%.2f", hsb.getS() * 100.0));
        texthsbb.setText(String.format("%.2f", hsb.getB() * 100.0));

        // 填充RGB值
        TextView textrgbr = getView().findViewById(R.id.textrgbr);
        TextView textrgbg = getView().findViewById(R.id.textrgbg);
        TextView textrgbb = getView().findViewById(R.id.textrgbb);
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // Math.round returns a long, and the int cast keeps the text an integer; for example R =
        // 127.5 rounds to 128.
        textrgbr.setText(String.format("%s", (int)Math.round(rgb.getR())));
        textrgbg.setText(String.format("%s", (int)Math.round(rgb.getG())));
        textrgbb.setText(String.format("%s", (int)Math.round(rgb.getB())));

        // 填充CMYK值
        TextView textcmykc = getView().findViewById(R.id.textcmykc);
        TextView textcmykm = getView().findViewById(R.id.textcmykm);
        TextView textcmyky = getView().findViewById(R.id.textcmyky);
        TextView textcmykk = getView().findViewById(R.id.textcmykk);
        // Built from the unrounded RGB object, so each CMYK channel is rounded only once, here.
        CMYK cmyk = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgb);
        textcmykc.setText(String.format("%s", (int)Math.round(cmyk.getC())));
        textcmykm.setText(String.format("%s", (int)Math.round(cmyk.getM())));
        textcmyky.setText(String.format("%s", (int)Math.round(cmyk.getY())));
        textcmykk.setText(String.format("%s", (int)Math.round(cmyk.getK())));

        // 填充LChab值
        TextView textlchl = getView().findViewById(R.id.textlchl);
        TextView textlchc = getView().findViewById(R.id.textlchc);
        TextView textlchh = getView().findViewById(R.id.textlchh);
        // LCh is derived from the compensated LAB directly, not through RGB.
        LCHab lch = LCHab.fromLAB(lab);
        textlchl.setText(String.format("%.2f", lch.getL()));
        textlchc.setText(String.format("%.2f", lch.getC()));
        textlchh.setText(String.format("%.2f", lch.getH()));

        // 填充HSL值
        TextView texthslh = getView().findViewById(R.id.texthslh);
        TextView texthsls = getView().findViewById(R.id.texthsls);
        TextView texthsll = getView().findViewById(R.id.texthsll);
        // Uses the same scaling as HSB: hue rounded, S and L times 100 with two decimals.
        HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
        texthslh.setText(String.format("%s", Math.round(hsl.getH())));
        texthsls.setText(String.format("%.2f", hsl.getS() * 100.0));
        texthsll.setText(String.format("%.2f", hsl.getL() * 100.0));
    }
}
