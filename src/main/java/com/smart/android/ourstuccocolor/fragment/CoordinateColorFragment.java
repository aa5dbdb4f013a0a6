/*
 * Shows five colour-harmony schemes for one colour card, one page each in a ViewPager, and lets
 * the user save the scheme on screen as a palette. activeSegment is the index (0 to 4) that the
 * segmented buttons, the pager and pageView all share, and each side updates it when the other
 * changes. Saving runs a login check, matches each scheme colour to the closest local card through
 * a hue-range SQLite query and a delta filter, asks for a palette name, then POSTs the palette and
 * stores the returned number. setArgs must be called before init, because loadTabViews hands the
 * card to every page.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.CoordinateHelpActivity;
import com.smart.android.ourstuccocolor.adapters.TabAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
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
import com.smart.android.ourstuccocolor.view.CoordinateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoordinateColorFragment extends BaseFragment implements CoordinateView.IColorClickedDetegate{

    /**
     * Holds the five CoordinateView pages in index order, so pageView.get(activeSegment) is the
     * page currently shown.
     */
    private List<View> pageView;//存放TabView

    /**
     * Base card the schemes are built from. saveClicked puts it at the head of every saved
     * palette.
     */
    private ColorCard card;//接收传递过来的数据
    /**
     * Index of the shown scheme, from 0 to 4. It is set by the button listener and by
     * onPageSelected.
     */
    private int activeSegment;//指示页面索引

    /**
     * Kept in a field so that both request callbacks in saveFavority can dismiss it.
     */
    private KProgressHUD hud;//进度提示控件

    private Button buttonCon, buttonTriad, buttonAnalagou, buttonMono, buttonRectangle;
    private ViewPager vp;

    @Override
    protected int layoutId() {
        return R.layout.fragment_coordinatecolor;
    }

    /**
     * initView must run before loadTabViews, which needs vp. activeSegment is reset to 0 before
     * setupSegmentedControl, which highlights the first button to match.
     */
    @Override
    protected void init() {
        setTitle("协调色");
        enableLeftButton("返回", 0);
        initView();//初始化视图
        loadTabViews();//加载Tab视图
        // 初始状态
        activeSegment = 0;
        setupSegmentedControl();

    }


    /**
     * Draws a 200x200 swatch filled with the light-compensated card colour. Text colour is picked
     * from the background for contrast. Name, brand, card type and a fixed label are drawn at
     * x=50, on baselines y=60, 80, 100 and 120.
     */
    private Bitmap createShareImage(){
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // LightCompensate is called with true here. colorSearch and getColorCardData call it with
        // false when they go from a screen colour back to Lab.
        int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(card.getLab(), true));

        canvas.drawColor(color);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        int textColor = Util.getTextColorForBackground(color);
        paint.setColor(textColor);
        paint.setTextSize(16.0f);

        canvas.drawText(card.getName(),50, 60, paint);
        paint.setTextSize(12.0f);
        canvas.drawText(card.getBrandName(),50, 80, paint);
        canvas.drawText(card.getCardTypeName(),50, 100, paint);
        canvas.drawText("支持小罐漆", 50, 120, paint);

        return bitmap;
    }

    // 设置分段控制器
    private void setupSegmentedControl() {
        // The start state matches activeSegment 0: only the first button is selected.
        refreshSegmentedButtonColors(buttonCon, true);
        refreshSegmentedButtonColors(buttonTriad, false);
        refreshSegmentedButtonColors(buttonAnalagou, false);
        refreshSegmentedButtonColors(buttonMono, false);
        refreshSegmentedButtonColors(buttonRectangle, false);

        // One listener serves all five buttons. It finds the pressed button, sets activeSegment to
        // its index, leaves only that button selected, then moves the pager. onPageSelected also
        // routes through performClick, so swipes end up in this same code.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view == buttonCon) {
                    activeSegment = 0;
                    refreshSegmentedButtonColors(buttonCon, true);
                    refreshSegmentedButtonColors(buttonTriad, false);
                    refreshSegmentedButtonColors(buttonAnalagou, false);
                    refreshSegmentedButtonColors(buttonMono, false);
                    refreshSegmentedButtonColors(buttonRectangle, false);
                } else if (view == buttonTriad) {
                    activeSegment = 1;
                    refreshSegmentedButtonColors(buttonCon, false);
                    refreshSegmentedButtonColors(buttonTriad, true);
                    refreshSegmentedButtonColors(buttonAnalagou, false);
                    refreshSegmentedButtonColors(buttonMono, false);
                    refreshSegmentedButtonColors(buttonRectangle, false);
                } else if(view == buttonAnalagou){
                    activeSegment = 2;
                    refreshSegmentedButtonColors(buttonCon, false);
                    refreshSegmentedButtonColors(buttonTriad, false);
                    refreshSegmentedButtonColors(buttonAnalagou, true);
                    refreshSegmentedButtonColors(buttonMono, false);
                    refreshSegmentedButtonColors(buttonRectangle, false);
                }else if(view == buttonMono) {
                    activeSegment = 3;
                    refreshSegmentedButtonColors(buttonCon, false);
                    refreshSegmentedButtonColors(buttonTriad, false);
                    refreshSegmentedButtonColors(buttonAnalagou, false);
                    refreshSegmentedButtonColors(buttonMono, true);
                    refreshSegmentedButtonColors(buttonRectangle, false);
                } else if (view == buttonRectangle) {
                    activeSegment = 4;
                    refreshSegmentedButtonColors(buttonCon, false);
                    refreshSegmentedButtonColors(buttonTriad, false);
                    refreshSegmentedButtonColors(buttonAnalagou, false);
                    refreshSegmentedButtonColors(buttonMono, false);
                    refreshSegmentedButtonColors(buttonRectangle, true);
                }

                // Runs after every branch. When the call comes from onPageSelected, this is the
                // page already shown.
                vp.setCurrentItem(activeSegment);
            }
        };

        buttonCon.setOnClickListener(listener);
        buttonTriad.setOnClickListener(listener);
        buttonAnalagou.setOnClickListener(listener);
        buttonMono.setOnClickListener(listener);
        buttonRectangle.setOnClickListener(listener);
    }

    // 刷新分段按钮颜色
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if (selected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }


    /**
     * Callback from a CoordinateView page. It turns the tapped colour into a Lab card tagged with
     * this screen's source label, then opens the scan-colour screen with it.
     */
    @Override
    public void colorSearch(int color) {
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(ClassFun.getInstance().LightCompensate(
                ColorSpaceHelper.getInstance().Color2Lab(color), false));
        colorCard.setSource("协调色");

        getMainActivity().openScanColorFragment(colorCard);
    }


    //关闭模态窗口，返回到色彩详情页面
    @Override
    public void backToColorDetail() {
        getMainActivity().closeModalFragment(self, false);
    }


    /**
     * Must be called before init runs, since loadTabViews passes this card to every page.
     */
    public void setArgs(ColorCard card) {
        this.card = card;
    }

    //初始化
    private void initView() {
        vp = getView().findViewById(R.id.vp);
        buttonCon = getView().findViewById(R.id.toggleButtonCon);
        buttonTriad = getView().findViewById(R.id.toggleButtonTril);
        buttonAnalagou = getView().findViewById(R.id.toggleButtonRect);
        buttonMono = getView().findViewById(R.id.toggleButtonSimi);
        buttonRectangle = getView().findViewById(R.id.toggleButtonRectangle);

        getView().findViewById(R.id.btn_save).setOnClickListener(view -> saveClicked());
        getView().findViewById(R.id.btn_help).setOnClickListener(view -> {
            startActivity(new Intent(context, CoordinateHelpActivity.class));
        });
    }

    //保存按钮
    private void saveClicked() {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {
                // The cast holds because loadTabViews adds only CoordinateView instances.
                int[] colors = ((CoordinateView) pageView.get(activeSegment)).getCurColor();
                if (colors == null) return;

                List<ColorCard> colorCardList = new ArrayList<>();
                // Colours with no matching card are dropped. For example, three colours with one
                // unmatched give two cards here.
                for (int color : colors) {
                    ColorCard card = getColorCardData(color);
                    if (card != null) {
                        colorCardList.add(card);
                    }
                }

                if (colorCardList.size() == 0) {
                    ToastUtility.showShort("没有相关的色卡可以支持该配色方案");
                    return;
                }

                // The base card goes in at position 0, so the saved palette always begins with the
                // source colour. In the example above the palette holds three cards.
                colorCardList.add(0, card);

                saveToPalettte(colorCardList);

            }

            @Override
            public void failure(String errmsg) {

            }
        });

    }

    //加载Tab页面
    private void loadTabViews() {
        pageView = new ArrayList<>();

        CoordinateView coordinateView1 = new CoordinateView(context) ;
        coordinateView1.setDetegate(this);
        coordinateView1.setCard(0, card);
        pageView.add(coordinateView1);

        CoordinateView coordinateView2 = new CoordinateView(context) ;
        coordinateView2.setDetegate(this);
        coordinateView2.setCard(1, card);
        pageView.add(coordinateView2);

        CoordinateView coordinateView3 = new CoordinateView(context) ;
        coordinateView3.setDetegate(this);
        coordinateView3.setCard(2, card);
        pageView.add(coordinateView3);

        CoordinateView coordinateView4 = new CoordinateView(context) ;
        coordinateView4.setDetegate(this);
        coordinateView4.setCard(3, card);
        pageView.add(coordinateView4);

        CoordinateView coordinateView5 = new CoordinateView(context) ;
        coordinateView5.setDetegate(this);
        coordinateView5.setCard(4, card);
        pageView.add(coordinateView5);

        TabAdapter tabAdapter = new TabAdapter(pageView);

        // 绑定适配器
        vp.setAdapter(tabAdapter);

        // 设置ViewPager滑动监听
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            //页面被选中
            @Override
            public void onPageSelected(int position) {
                // Set before performClick, and the click branch then sets it again to the same
                // value.
                activeSegment = position;
                // Positions outside 0 to 4 fall through with no button change.
                switch (position) {
                    case 0:
                        buttonCon.performClick();
                        break;
                    case 1:
                        buttonTriad.performClick();
                        break;
                    case 2:
                        buttonAnalagou.performClick();
                        break;
                    case 3:
                        buttonMono.performClick();
                        break;
                    case 4:
                        buttonRectangle.performClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    //保存到调色板
    private void saveToPalettte(List<ColorCard> colorCards) {

        final MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入")
                .setEditText("调色板名称").setCancelable(false);

        dialog.setPositiveButton("确认", view -> {
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }

            KeyboardUtils.hideSoftInput(view);

            //保存配色方案
            saveFavority(colorCards, dialog.getResult());

            dialog.dismiss();
        }).setNegativeButton("取消", view -> {
            KeyboardUtils.hideSoftInput(view);
            dialog.dismiss();
        });

        dialog.show();

    }

    //保存配色方案
    private void saveFavority(List<ColorCard> listSaveCard, String paletteName) {

        //已保存配色方案
        final JSONObject paletteMain = new JSONObject();
        paletteMain.put("ID", 0);
        paletteMain.put("Number","");
        paletteMain.put("Name", paletteName);
        paletteMain.put("OrgNum", "02");
        paletteMain.put("ClientNum", StaticVariable.getUserNum());
        paletteMain.put("FileUrl", "");
        paletteMain.put("Remark", "来自协调色配色方案");
        paletteMain.put("StopFlag", false);
        // Epoch milliseconds from the device clock.
        paletteMain.put("CreateTime", System.currentTimeMillis());


        //已保存配色方案详情
        final List<JSONObject> paletteSub = new ArrayList<>();
        for(int i = 0; i< listSaveCard.size(); i++){
            String hex = listSaveCard.get(i).getHexString();
            // Cards without a stored hex string get one computed from their Lab value.
            if (Utility.isObjectNull(hex)){
                hex = ColorSpaceHelper.getInstance().Lab2String(listSaveCard.get(i).getLab());
            }

            JSONObject subJson = new JSONObject();
            subJson.put("L", listSaveCard.get(i).getLab().getL());
            subJson.put("A", listSaveCard.get(i).getLab().getA());
            subJson.put("B", listSaveCard.get(i).getLab().getB());
            subJson.put("hexString", hex);
            subJson.put("Remark", "");
            subJson.put("SampleNum", listSaveCard.get(i).getNumber());
            subJson.put("SampleName", listSaveCard.get(i).getName());
            subJson.put("CardTypeName", listSaveCard.get(i).getCardTypeName());
            subJson.put("CardTypeNum", listSaveCard.get(i).getCardTypeNum());
            subJson.put("BrandName", listSaveCard.get(i).getBrandName());
            subJson.put("CardId", listSaveCard.get(i).getID());
            subJson.put("FloorPrice", listSaveCard.get(i).getFloorPrice());


            paletteSub.add(subJson);
        }

        //格式化对象
        JSONObject params = new JSONObject() {
            {
                put("main", paletteMain);
                put("sub", paletteSub);
            }
        };


        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");
        hud.show();

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {

                hud.dismiss();
                // Errno 0 means success. Data is then parsed and its "number" field is saved with
                // the palette name.
                if (result.Errno == 0) {
                    JSONObject jsonData = JSONObject.parseObject(result.Data, JSONObject.class);

                    ToastUtility.showShort("保存配色方案成功！");
                    //保存上次保存的配色方案
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", paletteName);
                    //保存上次保存的配色方案编号
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", jsonData.getString("number"));


                } else {
                    // A non-zero Errno shows a generic error toast. The failure callback adds
                    // Errmsg to the same text.
                    ToastUtility.showShort("保存配色方案发生错误！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("保存配色方案发生错误！" + result.Errmsg);
            }

        });

    }


    //获取颜色卡数据对象
    private ColorCard getColorCardData(int color) {
        List<JSONObject> localJSONArray = StaticVariable.getLocalCardTypeList();
        String strWhere = "StopFlag=0";
        // With card types configured, the filter becomes, for example, StopFlag=0 and CardTypeNum
        // in ('A','B'). Otherwise only StopFlag=0 applies.
        if (localJSONArray != null && localJSONArray.size() > 0) {
            StringBuilder value = new StringBuilder();
            for(Map item : localJSONArray){
                value.append( "'");
                value.append(item.get("number"));
                value.append("',");
            }

            if (value.length() > 0) {
                // Removes the trailing comma left by the loop, turning 'A','B', into 'A','B'.
                value.deleteCharAt(value.length() - 1);
                strWhere = "StopFlag=0 and CardTypeNum in (" + value + ")";
            }
        }

        LAB lab = ClassFun.getInstance().LightCompensate(ColorSpaceHelper.getInstance().Color2Lab(color), false);
        LCHab lch = LCHab.fromLAB(lab);
        // The hue tolerance is floored to an int. For example, 7.9 becomes 7.
        int hubRange = (int) Math.floor(StaticVariable.getHueTolerance());

        // The query is narrowed by the absolute hue angle and that range, and getDeltaList then
        // filters the candidates against the delta tolerance.
        List<ColorCard> listData = SqlLiteHelper.getInstance(context).queryData(strWhere, Math.abs(lch.getH()), hubRange);

        ColorCard tempData = new ColorCard();
        tempData.setLab(lab);
        tempData.setSource("协调色");
        List<ColorCard> listDelata = ClassFun.getInstance().getDeltaList(tempData, listData, StaticVariable.getDeltaTolerance());
        if (listDelata.size() == 0) {
            return null;
        }

        // The first entry of the delta list is taken as the match.
        return listDelata.get(0);

    }


    /**
     * Declares an open-detail callback and a close-modal callback.
     */
    public interface CoordinateColorFragmentDelegate {
        void openColorDetail(ColorCard card);

        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
    }

}
