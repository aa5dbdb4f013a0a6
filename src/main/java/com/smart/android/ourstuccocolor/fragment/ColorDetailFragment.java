/*
 * Shows one colour card's details and lets the user save it to a palette or open related screens.
 * initView checks the card, paints the swatch with the light-compensated Lab colour and wires the
 * buttons, then fillColorDetail fills the colour-space readouts. Saving follows one of three
 * routes. savePalette(String, String) either builds a new palette or looks up the remembered one,
 * then hands it to updateFavorityDatabase for an AddPalette post. saveToOldPalette opens
 * PaletteHelperActivity, and launcher sends its result to savePalette(Map, Map) for an
 * AddPaletteColor post. Each save shares the hud field and, when it succeeds, writes the
 * lastSavePattan/lastSavePattanNum preferences that the next action sheet reads.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.PaletteHelperActivity;
import com.smart.android.ourstuccocolor.activity.SimulationActivity;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.api.PagerFilter;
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
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorDetailFragment extends BaseFragment {
    /**
     * Closes this modal fragment and opens the analysis, coordination, measurement and QC screens
     * for a card. The click handlers make calls with these same names on getMainActivity().
     */
    public interface ColorDetailFragmentDelegate{
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
        void openColorAnalyseFragment(ColorCard card);
        void openCoordinateColorFragment(ColorCard card);
        void openMeasureFragment(ColorCard card);
        void openQCModelFragment(ColorCard card);
    }
    /**
     * Set through setArgs before init runs; initView closes the fragment when this or its Lab
     * value is null.
     */
    private ColorCard card;
    private RelativeLayout linecolor;
    private LinearLayout linecolordetail;
    private LinearLayout linebtn;
    /**
     * Replaced on each save call. The network callbacks dismiss whichever HUD this field holds
     * when they complete.
     */
    private KProgressHUD hud;

    /**
     * Registered as a field initializer so that registration happens while the fragment is being
     * created, which the Activity Result API requires. It receives the palette chosen in
     * PaletteHelperActivity after saveToOldPalette launches it.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData() == null) return;
                    Bundle bundle = result.getData().getExtras();
                    if(bundle != null){
                        // Both extras must be present. A result carrying only one of them, or one
                        // with no extras, is dropped silently.
                        if(bundle.get("palette") != null && bundle.get("sample") != null){
                            @SuppressWarnings("unchecked")
                            Map<String, Object> selectedPalette = (Map<String, Object>)bundle.get("palette");
                            @SuppressWarnings("unchecked")
                            Map<String, Object> sample = (Map<String, Object>)bundle.get("sample");
                            savePalette(sample, selectedPalette);
                        }
                    }
                }
            }
    );

    @Override
    protected int layoutId() {
        return R.layout.fragment_color_detail;
    }

    protected void init(){
        setTitle("色卡详情");
        enableLeftButton("返回", 0);
        enableRightButton("仿真", 0);
        initView();
    }

    /**
     * Uses the same light-compensated Lab value as the swatch, so the simulation gets the
     * displayed colour rather than the raw card Lab. If compensation yields null, no activity
     * starts.
     */
    protected void navRightClicked(){
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        if(lab == null) return;

        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        Intent intent = new Intent(this.context, SimulationActivity.class);
        intent.putExtra("color", color);
        startActivity(intent);
    }

    /**
     * Must run before the fragment's init, because initView reads card immediately.
     */
    public void setArgs(ColorCard card){
        this.card = card;
    }

    /**
     * Swaps between two layouts. When the detail panel shows, the action buttons hide and the
     * swatch is fixed at 300dp. When it hides, the buttons return and the swatch shrinks to wrap
     * its content. The cast requires linecolor's parent to be a LinearLayout.
     */
    private void setColorDetailVisable(boolean isVisable){
        if(!isVisable){
            linecolordetail.setVisibility(View.GONE);
            linebtn.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)linecolor.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            linecolor.setLayoutParams(lp);
        }
        else{
            linecolordetail.setVisibility(View.VISIBLE);
            linebtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)linecolor.getLayoutParams();
            lp.height = ConvertUtils.dp2px(300);
            linecolor.setLayoutParams(lp);
        }
    }

    private void initView(){
        // Both guards close the fragment through getMainActivity before any view is looked up, so
        // a missing card or a failed compensation never reaches fillColorDetail.
        if(card == null || card.getLab() == null){
            ToastUtility.showLong("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        if(lab == null){
            ToastUtility.showLong("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        linecolor = getView().findViewById(R.id.linecolor);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        linecolor.setBackgroundColor(color);
        // This listener reads linecolordetail, which is assigned a few lines below. That is fine
        // because a click can only arrive after initView returns. Each click flips the current
        // state: visible becomes hidden and hidden becomes visible.
        linecolor.setOnClickListener(v -> {
            setColorDetailVisable(linecolordetail.getVisibility() != View.VISIBLE);
        });

        linecolordetail = getView().findViewById(R.id.linecolordetail);
        // Tapping the detail panel itself only ever hides it.
        linecolordetail.setOnClickListener(v -> {
            setColorDetailVisable(false);
        });

        linebtn = getView().findViewById(R.id.linebtn);
        TextView textName = getView().findViewById(R.id.textname);
        TextView textBrand = getView().findViewById(R.id.textbrand);
        TextView textCardType = getView().findViewById(R.id.textcardtype);
        TextView textCanTrial = getView().findViewById(R.id.textcantrial);
        textName.setText(card.getName());
        textBrand.setText(card.getBrandName());
        // Two spaces separate the card type name and the keyword, for example "TypeA  warm".
        textCardType.setText(String.format("%s  %s", card.getCardTypeName(), card.getKeyWord()));
        // Only a value of exactly 1 shows the label. Any other value removes the view from the
        // layout with GONE.
        if(card.getCanTrial() == 1){
            textCanTrial.setText("支持小罐漆");
        }
        else{
            textCanTrial.setVisibility(View.GONE);
        }
        // Every label and button gets the same contrast colour, computed by
        // Util.getTextColorForBackground from the swatch colour, so the text stays readable on
        // light and dark cards.
        textName.setTextColor(Util.getTextColorForBackground(color));
        textBrand.setTextColor(Util.getTextColorForBackground(color));
        textCardType.setTextColor(Util.getTextColorForBackground(color));
        textCanTrial.setTextColor(Util.getTextColorForBackground(color));

        Button buttonSemi = getView().findViewById(R.id.btn_semi);
        Button buttonCoor = getView().findViewById(R.id.btn_coor);
        Button buttonPalette = getView().findViewById(R.id.btn_patelle);
        Button buttonColorInfo = getView().findViewById(R.id.btn_colorinfo);

        buttonSemi.setTextColor(Util.getTextColorForBackground(color));
        buttonCoor.setTextColor(Util.getTextColorForBackground(color));
        buttonPalette.setTextColor(Util.getTextColorForBackground(color));
        buttonColorInfo.setTextColor(Util.getTextColorForBackground(color));

        // NoDoubleClickListener wraps each button so the handler runs through onNoDoubleClick
        // rather than onClick.
        buttonSemi.setOnClickListener(new NoDoubleClickListener() {
            @Override
           public void onNoDoubleClick(View v) {
                getMainActivity().openMeasureFragment(card);
            }
        });
        buttonCoor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openCoordinateColorFragment(card);
            }
        });
        buttonPalette.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The save menu runs only in the success callback of the login check. The failure
                // callback does nothing here.
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        // A card whose ID is 0 cannot be stored in a palette, so the menu never
                        // opens for it.
                        if(card.getID() == 0){
                            ToastUtility.showLong("该色卡不存在，不能保存到调色板!");
                            return;
                        }
                        // These preferences are written only by the success paths of
                        // updateFavorityDatabase and savePalette(Map, Map). They are cleared when
                        // the remembered palette lookup finds nothing or fails.
                        String pattan = ClassFun.getInstance().readSharedPre(context, "lastSavePattan");
                        String pattanNum = ClassFun.getInstance().readSharedPre(context, "lastSavePattanNum");
                        String itemTitle;
                        // The first menu item names the last palette only when both name and
                        // number are stored. Otherwise it shows a placeholder title but still
                        // stays in the menu.
                        if(!Utility.isObjectNull(pattan) && !Utility.isObjectNull(pattanNum)){
                            itemTitle = String.format("保存到%s (上次用的调色板)", pattan);
                        }
                        else{
                            itemTitle = "没有最近使用过的调色板";
                        }
                        new ActionSheetDialog(context).builder()
                                .setTitle("请选择")
                                .addSheetItem(itemTitle, null, sheetItem -> {
                                    // Only the number decides this branch, because the lookup in
                                    // savePalette is done by number. When it is missing, the user
                                    // is told the palette may have been deleted.
                                    if(!Utility.isObjectNull(pattanNum)){
                                        savePalette(pattan, pattanNum);
                                    }
                                    else{
                                        ToastUtility.showShort("您选择的调色板可能已被删除");
                                    }
                                })
                                .addSheetItem("保存到已有调色板", null, sheetItem -> {
                                    saveToOldPalette();
                                })
                                .addSheetItem("保存到新的调色板", null, sheetItem -> {
                                    // The dialog is not cancelable, so it closes only through one
                                    // of its two buttons.
                                    MyAlertInputDialog myDialog = new MyAlertInputDialog(context).builder()
                                            .setTitle("请输入调色板名称")
                                            .setEditText("")
                                            .setCancelable(false);
                                    myDialog.setPositiveButton("确认", v -> {
                                        // An empty name leaves the dialog open so the user can
                                        // correct it.
                                        if(Utility.isObjectNull(myDialog.getResult())){
                                            ToastUtility.showLong("调色板名称不能为空!");
                                            return;
                                        }
                                        KeyboardUtils.hideSoftInput(v);
                                        // Passing null as the number sends savePalette down its
                                        // create-a-new-palette branch.
                                        savePalette(myDialog.getResult(), null);
                                        myDialog.dismiss();
                                    }).setNegativeButton("取消", v -> {
                                        KeyboardUtils.hideSoftInput(v);
                                        myDialog.dismiss();
                                    });
                                    myDialog.show();
                                })
                                .show();

                    }

                    @Override
                    public void failure(String msg) {

                    }
                });


            }
        });
        buttonColorInfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });
        getView().findViewById(R.id.btn_qc).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().checkLoginStatus(new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        // A missing registration code leads to an offer to open
                        // GetDeviceListActivity instead of the QC screen. Declining just closes
                        // the dialog.
                        if(Utility.isObjectNull(StaticVariable.getUserInfo().getString("registrationCode"))){
                            new MyAlertDialog(context).builder()
                                    .setTitle("设备未注册")
                                    .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                                    .setPositiveButton("确定", v -> {
                                        Intent intent = new Intent(context, GetDeviceListActivity.class);
                                        startActivity(intent);
                                    }).setNegativeButton("取消", v -> {

                                    }).show();
                        }
                        else{
                            getMainActivity().openQCModelFragment(card);
                        }
                    }

                    @Override
                    public void failure(String msg) {

                    }
                });
            }
        });

        fillColorDetail();
    }

    /**
     * Recomputes the compensated Lab that initView has already checked for null, then derives
     * every readout from it. RGB comes from Lab, and CMYK and HSL come from that RGB rather than
     * directly from Lab.
     */
    private void fillColorDetail(){
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        TextView texrlrv = getView().findViewById(R.id.textlrv);
        texrlrv.setText(String.format("%s", card.getLrv()));
        TextView texthex = getView().findViewById(R.id.texthex);
        // Shows the hex string of the compensated colour in upper case. The palette saves instead
        // use the card's stored hex, or the uncompensated Lab converted to hex.
        texthex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());

        TextView textlabl = getView().findViewById(R.id.textlabl);
        TextView textlaba = getView().findViewById(R.id.textlaba);
        TextView textlabb = getView().findViewById(R.id.textlabb);
        // String.format uses the default locale, so the decimal separator in these two-decimal
        // values follows the device setting.
        textlabl.setText(String.format("%.2f", lab.getL()));
        textlaba.setText(String.format("%.2f", lab.getA()));
        textlabb.setText(String.format("%.2f", lab.getB()));

        TextView texthsbh = getView().findViewById(R.id.texthsbh);
        TextView texthsbs = getView().findViewById(R.id.texthsbs);
        TextView texthsbb = getView().findViewById(R.id.texthsbb);
        HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(lab);
        // Hue is rounded to a whole number, for example 212.6 becomes 213. Saturation and
        // brightness are fractions scaled to percent, so 0.5 becomes "50.00".
        texthsbh.setText(String.format("%s", Math.round(hsb.getH())));
        texthsbs.setText(String.format("%.2f", hsb.getS() * 100));
        texthsbb.setText(String.format("%.2f", hsb.getB() * 100));

        TextView textrgbr = getView().findViewById(R.id.textrgbr);
        TextView textrgbg = getView().findViewById(R.id.textrgbg);
        TextView textrgbb = getView().findViewById(R.id.textrgbb);
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // Each channel is rounded and cast to int, so 127.5 is shown as 128.
        textrgbr.setText(String.format("%s", (int)Math.round(rgb.getR())));
        textrgbg.setText(String.format("%s", (int)Math.round(rgb.getG())));
        textrgbb.setText(String.format("%s", (int)Math.round(rgb.getB())));

        TextView textcmykc = getView().findViewById(R.id.textcmykc);
        TextView textcmykm = getView().findViewById(R.id.textcmykm);
        TextView textcmyky = getView().findViewById(R.id.textcmyky);
        TextView textcmykk = getView().findViewById(R.id.textcmykk);
        // CMYK is derived from the RGB object above. Each component is rounded to a whole number
        // before display.
        CMYK cmyk = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgb);
        textcmykc.setText(String.format("%s", (int)Math.round(cmyk.getC())));
        textcmykm.setText(String.format("%s", (int)Math.round(cmyk.getM())));
        textcmyky.setText(String.format("%s", (int)Math.round(cmyk.getY())));
        textcmykk.setText(String.format("%s", (int)Math.round(cmyk.getK())));

        TextView textlchl = getView().findViewById(R.id.textlchl);
        TextView textlchc = getView().findViewById(R.id.textlchc);
        TextView textlche = getView().findViewById(R.id.textlchh);
        LCHab lch = LCHab.fromLAB(lab);
        textlchl.setText(String.format("%.2f", lch.getL()));
        textlchc.setText(String.format("%.2f", lch.getC()));
        textlche.setText(String.format("%.2f", lch.getH()));

        TextView texthslh = getView().findViewById(R.id.texthslh);
        TextView texthsls = getView().findViewById(R.id.texthsls);
        TextView texthsll = getView().findViewById(R.id.texthsll);
        HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
        // As with HSB, hue is rounded to a whole number and saturation and lightness are scaled by
        // 100 with two decimals.
        texthslh.setText(String.format("%s", Math.round(hsl.getH())));
        texthsls.setText(String.format("%.2f", hsl.getS() * 100));
        texthsll.setText(String.format("%.2f", hsl.getL() * 100));
    }

    /**
     * Packs the card into a sample map and sends it to PaletteHelperActivity for the user to pick
     * an existing palette. The actual save happens later, when launcher receives the result and
     * calls savePalette(Map, Map).
     */
    private void saveToOldPalette(){
        String hexString = card.getHexString();
        // Prefers the card's own hex string. When that is empty, it falls back to the
        // uncompensated Lab converted to hex.
        String colorRGB = Utility.isObjectNull(hexString) ? ColorSpaceHelper.getInstance().Lab2String(card.getLab()) : hexString;

        JSONObject selectedSample = new JSONObject();
        selectedSample.put("L", card.getLab().getL());
        selectedSample.put("A", card.getLab().getA());
        selectedSample.put("B", card.getLab().getB());
        selectedSample.put("hexString", colorRGB);
        selectedSample.put("SampleNum", card.getNumber());//colorcardnumber
        selectedSample.put("SampleName", card.getName());//color name
        selectedSample.put("CardTypeNum", card.getCardTypeNum());
        selectedSample.put("CardTypeName", card.getCardTypeName());
        selectedSample.put("BrandName", card.getBrandName());
        selectedSample.put("CardId", card.getID());
        selectedSample.put("FloorPrice", card.getFloorPrice());
        selectedSample.put("Remark", "");

        Intent intent = new Intent(this.context, PaletteHelperActivity.class);
        intent.putExtra("sample", selectedSample);
        launcher.launch(intent);
    }

    /**
     * Saves the card to a palette identified by name and number. An empty or null number means a
     * new palette is built locally. Otherwise the server is asked for the matching active palette
     * belonging to the current user. Either way the palette object ends up in
     * updateFavorityDatabase.
     */
    private void savePalette(final String paletteName, final String paletteNumber){
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");
        hud.show();
        if(Utility.isObjectNull(paletteNumber)){
            // The new palette has ID 0 and an empty Number. The server response to AddPalette
            // supplies the number that is then remembered.
            JSONObject palette = new JSONObject();
            palette.put("ID", 0);
            palette.put("Number", "");
            palette.put("Name", paletteName);
            palette.put("OrgNum", "02");
            palette.put("ClientNum", StaticVariable.getUserNum());
            palette.put("FileUrl", "");
            palette.put("Remark", "");
            palette.put("StopFlag", false);
            palette.put("CreateTime", System.currentTimeMillis());

            updateFavorityDatabase(palette, paletteName);
        }
        else{
            // The number and user number are wrapped in # marks. For number P1 and user U9 the
            // filter reads "Number=#P1# and StopFlag=0 and ClientNum=#U9#".
            String strWhere = "Number=#" + paletteNumber + "# and StopFlag=0 and ClientNum=#" + StaticVariable.getUserNum() + "#";
            // Double-brace initialisation creates an anonymous PagerFilter subclass. It asks for
            // one row, page 1, sorted on ID with direction 1.
            PagerFilter filter = new PagerFilter(){{
                setStrWhere(strWhere );
                setSortField("ID");
                setSortDirection(1);
                setPageSize(1);
                setPageIndex(1);
            }};
            ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", filter, new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    // The HUD is dismissed as soon as the lookup returns, before the AddPalette
                    // request below is sent.
                    hud.dismiss();
                    JSONObject jsonObj = JSONObject.parseObject(result.Data, JSONObject.class);
                    List<JSONObject> palettearr = jsonObj.getJSONArray("recordList").toJavaList(JSONObject.class);
                    // Only the first returned record is used as the target palette.
                    if (palettearr != null && palettearr.size() > 0) {
                        JSONObject palette = palettearr.get(0);

                        updateFavorityDatabase(palette, paletteName);
                    }
                    else{
                        ToastUtility.showShort("您选择的调色板可能已被删除");
                        ClassFun.getInstance().deleteSharedPre(context, "lastSavePattan");
                        ClassFun.getInstance().deleteSharedPre(context,"lastSavePattanNum");
                    }
                }

                @Override
                public void failure(ApiResult result) {
                    // A failed lookup also clears the remembered palette, and the server's error
                    // message is shown.
                    hud.dismiss();
                    ToastUtility.showShort( result.Errmsg);
                    ClassFun.getInstance().deleteSharedPre(context, "lastSavePattan");
                    ClassFun.getInstance().deleteSharedPre(context,"lastSavePattanNum");
                }
            });
        }
    }

    /**
     * Posts the palette together with a one-item sub list describing this card to AddPalette. The
     * card fields mirror the sample built in saveToOldPalette. On Errno 0, the palette name passed
     * in and the number read from the response's "number" key become the remembered palette.
     */
    private void updateFavorityDatabase(JSONObject palette, String paletteName){
        String hexString = card.getHexString();
        String colorRGB = Utility.isObjectNull(hexString) ? ColorSpaceHelper.getInstance().Lab2String(card.getLab()) : hexString;

        JSONObject itemData = new JSONObject();
        itemData.put("L", card.getLab().getL());
        itemData.put("A", card.getLab().getA());
        itemData.put("B", card.getLab().getB());
        itemData.put("hexString", colorRGB);
        itemData.put("Remark", "");
        itemData.put("SampleNum", card.getNumber());
        itemData.put("SampleName", card.getName());
        itemData.put("CardTypeName", card.getCardTypeName());
        itemData.put("CardTypeNum", card.getCardTypeNum());
        itemData.put("BrandName", card.getBrandName());
        itemData.put("CardId", card.getID());
        itemData.put("FloorPrice", card.getFloorPrice());

        List<JSONObject> sub = new ArrayList<>();
        sub.add(itemData);
        JSONObject dict = new JSONObject(){{
            put("main", palette);
            put("sub", sub);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"App_PaletteMain", "AddPalette", dict, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // The success callback can still report a server error through a non-zero Errno.
                // In that case nothing is remembered.
                if(result.Errno == 0){
                    JSONObject jsonObj = JSONObject.parseObject(result.Data, JSONObject.class);
                    ToastUtility.showShort("保存色卡成功！");
                    String paletteNumber = Utility.myConvertToString(jsonObj.get("number"));
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", paletteName);
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", paletteNumber);
                }
                else{
                    ToastUtility.showShort("保存色卡发生错误！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    /**
     * Handles the PaletteHelperActivity result. It reads the sample fields back out of the map,
     * links them to the chosen palette through its "id" value and posts both to AddPaletteColor.
     * Unlike AddPalette, "sub" here is a single object, not a list.
     */
    private void savePalette(Map selectedSample, Map selectedPalette){
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        // This Lab is rebuilt from the map only to compute the hex fallback when the sample
        // carries no hexString. The stored L, A and B values are the map's originals.
        LAB lab = new LAB(ColorSpaceHelper.illuminant,
                Utility.myConvertDouble(selectedSample.get("L")),
                Utility.myConvertDouble(selectedSample.get("A")),
                Utility.myConvertDouble(selectedSample.get("B")));
        String colorRGB = Utility.isObjectNull(selectedSample.get("hexString")) ? ColorSpaceHelper.getInstance().Lab2String(lab) : Utility.myConvertToString(selectedSample.get("hexString"));
        JSONObject palletColor = new JSONObject();
        // The chosen palette is read with lowercase keys (id, name, number), while the sample uses
        // the capitalised keys set in saveToOldPalette.
        palletColor.put("MainId", selectedPalette.get("id"));
        palletColor.put("L", selectedSample.get("L"));
        palletColor.put("A", selectedSample.get("A"));
        palletColor.put("B", selectedSample.get("B"));
        palletColor.put("hexString", colorRGB);
        palletColor.put("Remark", "");
        palletColor.put("SampleNum", selectedSample.get("SampleNum"));//色卡编号
        palletColor.put("SampleName", selectedSample.get("SampleName"));//颜色名称
        palletColor.put("CardTypeNum", selectedSample.get("CardTypeNum"));
        palletColor.put("CardTypeName", selectedSample.get("CardTypeName"));
        palletColor.put("BrandName", selectedSample.get("BrandName"));
        palletColor.put("CardId", selectedSample.get("CardId"));
        palletColor.put("FloorPrice", selectedSample.get("FloorPrice"));

        JSONObject dict = new JSONObject(){{
            put("main", selectedPalette);
            put("sub", palletColor);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"App_PaletteMain", "AddPaletteColor", dict, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject jsonObj = JSONObject.parseObject(result.Data, JSONObject.class);
                // The chosen palette's name and number are remembered only when the response data
                // parses to a non-null object.
                if(jsonObj != null){
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", Utility.myConvertToString(selectedPalette.get("name")));
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", Utility.myConvertToString(selectedPalette.get("number")));
                    ToastUtility.showShort("保存至调色板成功!");
                }
                ToastUtility.showShort("保存至调色板成功!");
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // Errno 50003 is shown as "card already in palette". Any other error shows a
                // generic failure message followed by the server message.
                if(result.Errno == 50003){
                    ToastUtility.showShort("保存色卡已在调色板中存在！");
                }
                else{
                    ToastUtility.showShort("保存色卡发生错误！" + result.Errmsg);
                }
            }
        });
    }
}
