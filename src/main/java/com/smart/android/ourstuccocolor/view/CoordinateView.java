/*
 * Builds a colour-scheme panel for a colour card. The card's Lab value is light-compensated,
 * turned into an RGB colour and then into HSV, and related colours are derived by rotating the hue
 * or by scaling saturation and brightness. Each call to setCard clears the view and rebuilds it as
 * a tall swatch of the base colour over a row of equal-width swatches for the derived colours.
 * Every swatch is labelled with its hex code, and taps are passed to the delegate set through
 * setDetegate.
 */
package com.smart.android.ourstuccocolor.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dominantcolors.Util;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;

/**
 * 协调色方案：上方是色卡本身的颜色（点击返回色卡详情），下方是按色相环推出的协调色（点击查询该颜色）。
 * scheme 0 互补色，1 三角色，2 邻近色，3 类似色（同色相深浅），4 矩形色。
 */
public class CoordinateView extends LinearLayout {
    public interface IColorClickedDetegate {
        void colorSearch(int color);
        void backToColorDetail();
    }

    private IColorClickedDetegate detegate;
    // 当前方案的协调色（不含色卡本身的颜色）
    private int[] curColor;

    public CoordinateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setDetegate(IColorClickedDetegate detegate) {
        this.detegate = detegate;
    }

    public int[] getCurColor() {
        return curColor;
    }

    public void setCard(int scheme, ColorCard card) {
        removeAllViews();
        // Cleared first, so a card without Lab data, or one whose compensation returns null,
        // leaves an empty view, and getCurColor then returns null.
        curColor = null;
        if (card == null || card.getLab() == null) return;
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        if (lab == null) return;

        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = hsv[0], s = hsv[1], v = hsv[2];
        switch (scheme) {
            case 0: //互补色
                curColor = new int[]{hsv(h + 180, s, v)};
                break;
            case 1: //三角色
                curColor = new int[]{hsv(h + 120, s, v), hsv(h + 240, s, v)};
                break;
            case 2: //邻近色
                curColor = new int[]{hsv(h - 30, s, v), hsv(h + 30, s, v)};
                break;
            case 3: //类似色
                curColor = new int[]{hsv(h, s * 0.6f, v), hsv(h, s * 0.3f, v), hsv(h, s, v * 0.7f), hsv(h, s, v * 0.4f)};
                break;
            // Any scheme number other than 0 to 3 ends up here.
            default: //矩形色
                curColor = new int[]{hsv(h + 60, s, v), hsv(h + 180, s, v), hsv(h + 240, s, v)};
                break;
        }

        TextView base = swatch(color);
        base.setOnClickListener(view -> detegate.backToColorDetail());
        // Weights 2 and 1 give the base swatch two thirds of the height and the row of derived
        // colours one third.
        addView(base, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 2));
        LinearLayout row = new LinearLayout(getContext());
        for (int c : curColor) {
            TextView item = swatch(c);
            item.setOnClickListener(view -> detegate.colorSearch(c));
            row.addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static int hsv(float h, float s, float v) {
        // Wraps the hue into 0–360 for both negative and overflowing input. For h=10 minus 30, -20
        // % 360 is -20, plus 360 gives 340. For h=350 plus 30, 380 wraps to 20.
        return Color.HSVToColor(new float[]{(h % 360 + 360) % 360, s, v});
    }

    private TextView swatch(int color) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(color);
        textView.setTextColor(Util.getTextColorForBackground(color));
        // Masks off alpha so only the RGB part prints; for example, 0xFF336699 shows as #336699.
        textView.setText(String.format("#%06X", color & 0xFFFFFF));
        return textView;
    }
}
