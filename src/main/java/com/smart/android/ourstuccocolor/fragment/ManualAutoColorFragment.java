/*
 * Displays a picked photo, extracts its dominant colors on a background task and lets the user
 * choose one to measure. initView loads the image from imageFile, downsizes it and starts a
 * DominantColorsTask, which reports back through onPreExecute and onPostExecute. Results drop
 * near-white and near-black colors, are sorted by share and fill colorList, which createLayout
 * turns into up to six tappable swatches. Selecting a swatch sets lab, which startSearch needs
 * before it logs a history record and opens the measurement screen. setArgs must be called before
 * the view is initialized.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.DominantColor;
import com.dominantcolors.DominantColors;
import com.dominantcolors.DominantColorsTask;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManualAutoColorFragment extends BaseFragment implements DominantColorsTask.ColorsListener {
    /**
     * Null until a swatch is selected; holds the light-compensated Lab of the chosen color, and
     * startSearch refuses to run while it is null.
     */
    private LAB lab;
    private TextView texttitle, textrgb, texthex, textsemi;
    private LinearLayout mColorHolder, imglayout, linecolor;
    /**
     * Filtered and sorted descending by percentage; swatches are built in list order, so a
     * swatch's tag is its index here.
     */
    private List<DominantColor> colorList;
    private String imageFile;

    /**
     * Labels shown on the swatches, indexed by swatch position; long-press delete resets the entry
     * at the deleted position to "#n" where n is that position plus one.
     */
    private final String[] cardName = new String[]{"#1", "#2", "#3", "#4", "#5", "#6"};
    /**
     * Shown as soon as the view is set up and dismissed when the image fails to load, when no
     * usable color remains, or after the swatches are laid out.
     */
    private KProgressHUD hud;

    public interface ManualInputAutoFragmentDelegate {
        void closeModalFragment(Fragment controller, boolean refreshPrevious);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualautocolor;
    }

    @Override
    protected void init() {
        setTitle("自动分析颜色");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);
        initView();
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    /**
     * Stores the image path that initView reads, so it has to be set before the fragment's view is
     * created.
     */
    public void setArgs(String imgFile) {
        imageFile = imgFile;
    }

    private void initView() {
        ImageView imageView = getView().findViewById(R.id.imageView);
        mColorHolder = getView().findViewById(R.id.result_color_holder);
        imglayout = getView().findViewById(R.id.imglayout);
        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在分析图片...")
                .show();
        //设置展示图片
        Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(imageFile, true);
        // A null bitmap means the image could not be read: the user is told, the spinner hidden
        // and the fragment closed without refreshing the previous screen.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Extraction runs on a copy scaled to fit a 200dp square to limit the pixels
            // processed, while the full bitmap stays on screen.
            Bitmap resizeImg = DominantColors.resizeToFitInSquare(bitmap, ConvertUtils.dp2px(200.0f));
            if (resizeImg != null) {
                // The number of colors to extract comes from StaticVariable; results arrive
                // asynchronously in onPostExecute.
                DominantColorsTask task = new DominantColorsTask(this, StaticVariable.getAnalysisColorsNum());
                task.execute(resizeImg);
            }
        } else {
            ToastUtility.showShort("加载图片错误！");
            hud.dismiss();
            getMainActivity().closeModalFragment(self, false);
        }

        // Tapping the color bar behaves like the search button in the title bar.
        linecolor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                startSearch();
            }
        });
    }

    private void startSearch() {
        if (lab == null) {
            ToastUtility.showShort("请选择一种颜色！");
            return;
        }
        // The history row is written before navigating, so each search with a selected color is
        // logged.
        inserHistory();
        //跳转测量
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(lab);
        colorCard.setSource("图片自动分析");
        getMainActivity().openMeasureFragment(colorCard);
    }

    private void inserHistory() {
        // The saved record is not the selected color itself: its LCh hue is shifted by 10.33
        // degrees with L and C kept, e.g. a hue of 355 becomes 365.33 before being brought back
        // into the 0–360 range.
        LCHab resultHab = LCHab.fromLAB(lab);
        double h = resultHab.getH() + 10.33;
        double newh = ClassFun.getInstance().formatTo360(h);//色相保持在0-360范围内
        LCHab newlchab = new LCHab(resultHab.getIlluminant(), resultHab.getL(), resultHab.getC(), newh);
        LAB newLAB = newlchab.toLAB();
        // The name and all stored Lab/LCh values come from the hue-shifted color.
        String name = ColorSpaceHelper.getInstance().Lab2String(newLAB);
        JSONObject newHisJson = new JSONObject();
        newHisJson.put("Name", name.toUpperCase());
        newHisJson.put("H", newlchab.getH());
        newHisJson.put("C", newlchab.getC());
        newHisJson.put("L", newLAB.getL());
        newHisJson.put("A", newLAB.getA());
        newHisJson.put("B", newLAB.getB());
        // Light reflectance value is the XYZ Y of the shifted color times 100, rounded to a whole
        // number.
        newHisJson.put("Lrv", Math.round(newLAB.toXYZ().getY() * 100));
        newHisJson.put("OrgNum", "02");
        newHisJson.put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
        newHisJson.put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
        newHisJson.put("Source", "图片自动分析");
        // Epoch milliseconds from the device clock.
        newHisJson.put("CreateTime", System.currentTimeMillis());
        newHisJson.put("CreateIp", StaticVariable.getLocalIp());
        newHisJson.put("MobileType", "Android");
        newHisJson.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        newHisJson.put("MobileModel", DeviceUtils.getModel());
        newHisJson.put("MobileManufacturer", DeviceUtils.getManufacturer());
        newHisJson.put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
        newHisJson.put("Latitude", StaticVariable.getLatitude());
        newHisJson.put("Longitude", StaticVariable.getLongitude());
        newHisJson.put("SerialNo", "");
        SqlLiteHelper.getInstance(context).addHistory(newHisJson);
    }

    @Override
    public void onPreExecute() {
        // Clears swatches left from any earlier run before new results arrive.
        if (mColorHolder != null)
            mColorHolder.removeAllViews();
    }

    @Override
    public void onPostExecute(DominantColor[] colors) {
        colorList = new ArrayList<>();
        // With tolerance t, a color is dropped when all three channels exceed 255 − t (near white)
        // or all are below t (near black); with t = 20, (240, 238, 250) is dropped but (240, 100,
        // 250) is kept.
        for (DominantColor color : colors) {
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color.color);
            if ((rgb.getR() > (255 - StaticVariable.getWhiteTolrance()) && rgb.getG() > (255 - StaticVariable.getWhiteTolrance()) && rgb.getB() > (255 - StaticVariable.getWhiteTolrance()))
                    || (rgb.getR() < StaticVariable.getWhiteTolrance() && rgb.getG() < StaticVariable.getWhiteTolrance() && rgb.getB() < StaticVariable.getWhiteTolrance())) {
                //排除白色及黑色
            } else {
                colorList.add(color);
            }
        }
        // When every extracted color was filtered out there is nothing to pick, so the fragment
        // closes.
        if (colorList.size() == 0) {
            hud.dismiss();
            ToastUtility.showShort("您选择的图片没有可用颜色");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        // Sorts by percentage, largest first; Collections.sort is stable, so equal shares keep
        // their extraction order.
        Collections.sort(colorList, (lhs, rhs) -> {
            if (rhs.percentage > lhs.percentage)
                return 1;
            else if (lhs.percentage == rhs.percentage)
                return 0;
            else
                return -1;
        });
        createLayout();
        hud.dismiss();
    }

    private void createLayout() {
        // Rebuilt from scratch on each call, including after a deletion, so tags always match
        // current list indices.
        mColorHolder.removeAllViews();
        // Each swatch is one sixth of the screen width and 60dp tall, so the six visible ones span
        // the full width.
        int itemWidth = ScreenUtils.getScreenWidth() / 6;
        int len = Math.min(colorList.size(), 6);
        //仅显示前6颜色块
        for (int i = 0; i < len; i++) {
            final DominantColor color = colorList.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ConvertUtils.dp2px(60.0f));
            final TextView box = new TextView(context);
            box.setTextColor(Util.getTextColorForBackground(color.color));
            box.setGravity(Gravity.CENTER);
            box.setTextSize(10);
            // The tag records the swatch's index in colorList, which setBlockColorStatus uses to
            // look the color up again.
            box.setTag(i);
            box.setBackgroundColor(color.color);
            box.setOnClickListener(v -> {
                setColorDetail(color.color);
                setBlockColorStatus(box);
            });
            // Deletion is confirmed in a dialog and only happens while more than one color
            // remains, so the list never empties; after a rebuild the next color moves into the
            // freed slot.
            box.setOnLongClickListener(v -> {
                new MyAlertDialog(context).builder().setTitle("删除颜色")
                        .setMsg("删除颜色后色块颜色可能会被其他颜色替代，是否确定要删除当前选定颜色?")
                        .setPositiveButton("确定", dialogView -> {
                            if (colorList.size() > 1) {
                                cardName[Utility.myConvertInt(box.getTag())] = String.format("#%s", Utility.myConvertInt(box.getTag()) + 1);
                                colorList.remove(color);
                                createLayout();
                            }
                        }).setNegativeButton("取消", dialogView -> {
                }).show();
                return false;
            });
            mColorHolder.addView(box, params);
        }
        // After each rebuild the first color, the one with the largest share, is selected
        // automatically, so lab is set whenever at least one swatch exists.
        if (colorList.size() > 0) {
            setColorDetail(colorList.get(0).color);
            setBlockColorStatus((TextView) mColorHolder.getChildAt(0));
        }
    }

    private void setColorDetail(int color) {
        imglayout.setBackground(new ColorDrawable(color));
        linecolor.setBackground(new ColorDrawable(color));
        // lab is the compensated value used for search and history, while the RGB and Hex shown
        // below describe the raw swatch color.
        lab = ColorSpaceHelper.getInstance().Color2Lab(color);
        lab = ClassFun.getInstance().LightCompensate(lab, false);
        RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
        String textRgb = String.format("RGB [%s, %s, %s]", Math.round(rgb.getR()), Math.round(rgb.getG()), Math.round(rgb.getB()));
        // Text color is chosen for contrast against the swatch so the labels stay readable on dark
        // or light colors.
        int textColor = Util.getTextColorForBackground(ColorSpaceHelper.getInstance().Rgb2Color(rgb));
        textrgb.setText(textRgb);
        texthex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Rgb2String(rgb).toUpperCase()));
        textrgb.setTextColor(textColor);
        texthex.setTextColor(textColor);
        texttitle.setTextColor(textColor);
        textsemi.setTextColor(textColor);
    }

    //设置颜色带状态
    private void setBlockColorStatus(TextView selectedBox) {
        // Every swatch is first relabelled and redrawn unselected, then only the chosen one gets
        // the highlight, so exactly one swatch is marked.
        for (int i = 0; i < mColorHolder.getChildCount(); i++) {
            TextView box = (TextView) mColorHolder.getChildAt(i);
            box.setText(cardName[i]);
            DominantColor item = colorList.get(Utility.myConvertInt(box.getTag()));//确保排序后与选择颜色对应
            setDrawable(box, item.color, false);
        }
        DominantColor color = colorList.get(Utility.myConvertInt(selectedBox.getTag()));//确保排序后与选择颜色对应
        setDrawable(selectedBox, color.color, true);
    }

    //勾选颜色带
    private void setDrawable(TextView view, int color, boolean isSelected) {
        GradientDrawable gd = new GradientDrawable();
        // Unselected swatches get a transparent 0.5dp stroke instead of none, so selecting one
        // does not change its size.
        gd.setStroke(ConvertUtils.dp2px(0.5f), isSelected ? Color.RED : Color.TRANSPARENT);
        gd.setColor(color);
        view.setBackground(gd);
    }
}
