/*
 * Shows the information page for one colour card. The card's LAB goes through LightCompensate and
 * is drawn as a swatch with a name. It is then converted to LCh to classify hue family, lightness,
 * chroma and warmth, and to XYZ for light reflectance. setArgs must supply the card before init; a
 * missing card or LAB shows an error toast and closes the modal.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.TextView;

import com.dominantcolors.Util;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

/**
 * 色彩信息：由颜色的LCh值分析其色系、明度、彩度、冷暖和光反射率
 */
public class ColorAnalyseFragment extends BaseFragment {
    private ColorCard card;

    @Override
    protected int layoutId() {
        return R.layout.fragment_coloranalyse;
    }

    @Override
    protected void init() {
        setTitle("色彩信息");
        enableLeftButton("返回", 0);
        // A null card and a card with a null LAB both lead to the error path below, so initView
        // never receives a null.
        LAB lab = card == null || card.getLab() == null ? null : ClassFun.getInstance().LightCompensate(card.getLab(), true);
        if (lab == null) {
            ToastUtility.showShort("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView(lab);
    }

    public void setArgs(ColorCard card) {
        this.card = card;
    }

    private void initView(LAB lab) {
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        getView().findViewById(R.id.linecolor).setBackgroundColor(color);
        TextView textName = getView().findViewById(R.id.textname);
        textName.setText(Utility.isObjectNull(card.getName()) ? ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase() : card.getName());
        textName.setTextColor(Util.getTextColorForBackground(color));

        LCHab lch = LCHab.fromLAB(lab);
        double h = lch.getH(), c = lch.getC(), l = lch.getL();
        String hueName;
        // Chroma below 10 overrides hue, so any near-grey reads as achromatic. Otherwise hue bands
        // are checked upward, with red wrapping from 345 round to 50. Example: h=60, c=30 gives
        // 橙色系.
        if (c < 10) hueName = "无彩色（灰色系）";
        else if (h < 50 || h >= 345) hueName = "红色系";
        else if (h < 75) hueName = "橙色系";
        else if (h < 110) hueName = "黄色系";
        else if (h < 175) hueName = "绿色系";
        else if (h < 235) hueName = "青色系";
        else if (h < 300) hueName = "蓝色系";
        else hueName = "紫色系";
        setText(R.id.texthue, String.format("色相：%.1f°  %s", h, hueName));
        // Lightness bands are 70 and up high, 40 to below 70 medium, and below 40 low. Chroma uses
        // 40 and 10 as its cut points in the same way.
        setText(R.id.textlight, String.format("明度：%.2f  %s", l, l >= 70 ? "高明度" : l >= 40 ? "中明度" : "低明度"));
        setText(R.id.textchroma, String.format("彩度：%.2f  %s", c, c >= 40 ? "高彩度" : c >= 10 ? "中彩度" : "低彩度"));
        // Grey stays neutral whatever its hue. Otherwise hues below 110 or from 330 up count as
        // warm, so h=60 is warm and h=200 is cool.
        setText(R.id.texttone, "冷暖：" + (c < 10 ? "中性色" : (h < 110 || h >= 330) ? "暖色" : "冷色"));
        // LRV is XYZ Y times 100, rounded. With a white point of Y=1, as XYZ documents, L=100
        // gives 100 and L=0 gives 0.
        setText(R.id.textlrv, String.format("光反射率（LRV）：%s", Math.round(lab.toXYZ().getY() * 100.0)));
    }

    private void setText(int id, String text) {
        ((TextView) getView().findViewById(id)).setText(text);
    }
}
