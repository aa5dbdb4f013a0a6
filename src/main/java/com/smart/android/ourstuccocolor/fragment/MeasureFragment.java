/*
 * Matches one sample color against color cards stored in the local SQLite database and shows up to
 * three results as colored rows. The caller passes the sample through setArgs. init then binds the
 * views and paints the sample, and loadData builds a WHERE clause from the selected card types.
 * queryCardColor runs a hue-window query, and ClassFun narrows those rows by color difference into
 * sampleList. fillQueryResult then either offers one doubled-tolerance retry or hands the list to
 * bindSampleGridView. Returning from the card-type filter screen replaces localCardTypeList and
 * runs loadData again, which resets the queryTimes multiplier shared by these steps.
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.CardTypeFilterActivity;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.bluetooth.GetDeviceListActivity;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;
import java.util.Map;

public class MeasureFragment extends BaseFragment {

    /**
     * Navigation operations with the same names as the calls this fragment makes on
     * getMainActivity(): closing itself, and opening the scan, detail and QC screens for a card.
     */
    public interface MeasureFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);

        void openScanColorFragment(ColorCard sampleCard);

        void openColorDetail(ColorCard card);

        void openQCModelFragment(ColorCard card);
    }

    /**
     * The sample being matched. setArgs must set it before init, and init closes the fragment when
     * it is null. The detail listener can replace it with the first match when both have an equal
     * Lab.
     */
    private ColorCard card;

    /**
     * Result of the most recent query; null until the first query runs. Entries 0, 1 and 2 feed
     * rows one to three.
     */
    private List<ColorCard> sampleList;

    /**
     * Rows one to three each take the light-compensated color of their match as background. The
     * footer's background ends up as the color of the last row shown.
     */
    private RelativeLayout line1;

    private LinearLayout line2;

    private LinearLayout line3;

    private LinearLayout linefooter;

    private TextView textname1;
    private TextView textname2;
    private TextView textname3;
    private TextView textbrand1;
    private TextView textbrand2;
    private TextView textbrand3;

    /**
     * Shown with a label only when the card's getCanTrial() is 1, otherwise hidden.
     */
    private TextView textcantrial1;

    private TextView textcantrial2;

    private TextView textcantrial3;

    private TextView textcardtype1;
    private TextView textcardtype2;
    private TextView textcardtype3;

    /**
     * Shows the active card-type filter. Tapping it opens CardTypeFilterActivity.
     */
    private TextView textquerystring;

    private TextView textdelta1;
    private TextView textdelta2;
    private TextView textdelta3;

    /**
     * Visible only while at least one match is shown.
     */
    private TextView textok;

    /**
     * Selected card types, each a JSON object with "number" and "name" keys. When null or empty,
     * no CardTypeNum condition is added and the label is left unchanged.
     */
    private List<JSONObject> localCardTypeList;

    /**
     * Created as a field initializer because registerForActivityResult has to be called before the
     * fragment is started.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // A cancelled result or one without data leaves the selection and the shown
                    // results untouched.
                    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                        Bundle bundle = data.getExtras();

                        if (bundle != null) {
                            String cardTypeList = bundle.getString("cardTypeList");
                            // Without a "cardTypeList" extra, the previous selection is kept, but
                            // loadData below still reruns the query.
                            if (cardTypeList != null) {
                                localCardTypeList = JSON.parseArray(cardTypeList, JSONObject.class);
                            }
                        }
                        loadData();
                    }
                }
            }
    );

    @Override
    protected int layoutId() {
        return R.layout.fragment_measure;
    }

    /**
     * The null check comes first because initView reads card.getLab(). initView must run before
     * loadData, which writes to the views it binds.
     */
    @Override
    protected void init() {
        setTitle("颜色匹配");
        enableLeftButton("返回", 0);
        enableRightButton("QC", 0);
        if (card == null) {
            ToastUtility.showLong("没有可以匹配的颜色");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView();

        // Starts from the stored card-type selection. A later filter result overwrites only this
        // field.
        localCardTypeList = StaticVariable.getLocalCardTypeList();
        loadData();
    }

    /**
     * After the login check succeeds, the QC screen opens only when the stored user info has a
     * registrationCode. Otherwise a dialog offers to open GetDeviceListActivity to register the
     * device. A login failure does nothing.
     */
    @Override
    protected void navRightClicked() {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                JSONObject userInfo = StaticVariable.getUserInfo();
                String registrationCode = userInfo.getString("registrationCode");
                if(Utility.isObjectNull(registrationCode)){
                    new MyAlertDialog(context).builder()
                            .setTitle("设备未注册")
                            .setMsg("您的设备未注册，将不能使用ColorReader读取颜色，是否确定就注册设备？")
                            .setPositiveButton("确定", v -> {
                                Intent intent = new Intent(context, GetDeviceListActivity.class);
                                startActivity(intent);
                            }).setNegativeButton("取消", v -> {

                            }).show();
                }else {
                    getMainActivity().openQCModelFragment(card);
                }
            }

            @Override
            public void failure(String message) {

            }
        });
    }

    /**
     * Must be called before the fragment's init runs, or init finds no card and closes the
     * fragment.
     */
    public void setArgs(ColorCard sampleCard) {
        card = sampleCard;
    }

    private void initView() {
        line1 = getView().findViewById(R.id.line1);
        line2 = getView().findViewById(R.id.line2);
        line3 = getView().findViewById(R.id.line3);
        linefooter = getView().findViewById(R.id.linefooter);

        textname1 = getView().findViewById(R.id.textname1);
        textname2 = getView().findViewById(R.id.textname2);
        textname3 = getView().findViewById(R.id.textname3);

        textbrand1 = getView().findViewById(R.id.textbrand1);
        textbrand2 = getView().findViewById(R.id.textbrand2);
        textbrand3 = getView().findViewById(R.id.textbrand3);

        textcardtype1 = getView().findViewById(R.id.textcardtype1);
        textcardtype2 = getView().findViewById(R.id.textcardtype2);
        textcardtype3 = getView().findViewById(R.id.textcardtype3);

        textdelta1 = getView().findViewById(R.id.textdelta1);
        textdelta2 = getView().findViewById(R.id.textdelta2);
        textdelta3 = getView().findViewById(R.id.textdelta3);

        textcantrial1 = getView().findViewById(R.id.textcantrial1);
        textcantrial2 = getView().findViewById(R.id.textcantrial2);
        textcantrial3 = getView().findViewById(R.id.textcantrial3);

        textok = getView().findViewById(R.id.textok);

        textquerystring = getView().findViewById(R.id.textquerystring);
        TextView title = getView().findViewById(R.id.textfilter);

        Button btn_detail = getView().findViewById(R.id.btn_detail);

        // Sends every card type from SQLite as a JSON string under "allCardTypeList". The chosen
        // subset comes back through launcher as "cardTypeList".
        textquerystring.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                List<JSONObject> allCardTypeList = SqlLiteHelper.getInstance(context).getCardTypeList();

                Intent intent = new Intent(context, CardTypeFilterActivity.class);
                intent.putExtra("allCardTypeList", JSON.toJSONString(allCardTypeList));
                launcher.launch(intent);
            }
        });

        RelativeLayout relative_linefillcolor = getView().findViewById(R.id.linefillcolor);
        RelativeLayout relative_linecolor = getView().findViewById(R.id.linecolor);

        // The header shows the light-compensated color, but matching in queryCardColor uses the
        // raw card.getLab().
        LAB sampleLAB = card.getLab();

        LAB compensationLAB = ClassFun.getInstance().LightCompensate(sampleLAB, true);
        int compensationColor = ColorSpaceHelper.getInstance().Lab2Color(compensationLAB);

        String fillcolorstring = ColorSpaceHelper.getInstance().Lab2String(compensationLAB);
        // Header text is the compensated Lab in string form, upper-cased.
        title.setText(String.format("匹配颜色：%s", fillcolorstring.toUpperCase()));

        relative_linefillcolor.setBackgroundColor(compensationColor);
        relative_linecolor.setBackgroundColor(compensationColor);

        // The title and button text colors are derived from the background color so they stay
        // readable on it.
        title.setTextColor(Util.getTextColorForBackground(compensationColor));
        btn_detail.setTextColor(Util.getTextColorForBackground(compensationColor));

        // Both the button and the colored header use the same listener.
        btn_detail.setOnClickListener(mOpenColorDetailCliecked);
        relative_linecolor.setOnClickListener(mOpenColorDetailCliecked);
    }

    /**
     * If the first match has a Lab equal to the sample's, as judged by LAB.equals, card becomes
     * that match and its detail screen opens. In every other case, including no results yet, the
     * scan screen opens with the current card.
     */
    private final NoDoubleClickListener mOpenColorDetailCliecked = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View view) {
            if (sampleList != null && sampleList.size() > 0) {
                ColorCard bestMatch = sampleList.get(0);

                LAB bestMatchLab = bestMatch.getLab();

                LAB sampleLab = card.getLab();

                if (sampleLab.equals(bestMatchLab)) {
                    card = sampleList.get(0);
                    getMainActivity().openColorDetail(card);
                } else {
                    getMainActivity().openScanColorFragment(card);
                }
            } else {
                getMainActivity().openScanColorFragment(card);
            }
        }
    };

    /**
     * Resets the screen to a "matching" state, rebuilds the card-type clause and starts a fresh
     * query at base tolerance.
     */
    private void loadData() {
        //默认显示第一个色卡
        textbrand1.setVisibility(View.VISIBLE);
        textcardtype1.setVisibility(View.VISIBLE);
        textdelta1.setVisibility(View.VISIBLE);
        textcantrial1.setVisibility(View.VISIBLE);

        // Rows two and three are hidden here. bindSampleGridView shows them again when there are
        // enough matches.
        line2.setVisibility(View.GONE);
        line3.setVisibility(View.GONE);
        linefooter.setVisibility(View.VISIBLE);

        View line11 = getView().findViewById(R.id.line11);
        line11.setVisibility(View.GONE);

        View line12 = getView().findViewById(R.id.line12);
        line12.setVisibility(View.GONE);

        // Base condition present in every query, with or without a type filter.
        String cardType = "StopFlag=0";

        if (localCardTypeList != null && localCardTypeList.size() > 0) {

            StringBuilder cardTypeNums = new StringBuilder();
            StringBuilder cardTypeName = new StringBuilder();
            //过滤色卡类型
            for (JSONObject jsonObject : localCardTypeList) {
                // Example: types {number 01, name A} and {number 05, name B} give "'01','05'" and
                // "A,B" once the trailing commas are removed. cardType then becomes "StopFlag=0
                // and CardTypeNum in ('01','05')".
                cardTypeNums.append("'").append(jsonObject.get("number")).append("',");
                cardTypeName.append(jsonObject.get("name")).append(",");
            }

            // The list is non-empty here, so each builder holds at least one trailing comma to
            // delete.
            if (cardTypeNums.length() > 0) {
                cardTypeNums.deleteCharAt(cardTypeNums.length() - 1);
                cardTypeName.deleteCharAt(cardTypeName.length() - 1);

                cardType = "StopFlag=0" + " and CardTypeNum in (" + cardTypeNums + ")";
            }
            // A selection as large as the full type list in the database is labelled as all cards.
            // Any smaller selection shows its names joined by commas.
            if (localCardTypeList.size() == 0 || localCardTypeList.size() == SqlLiteHelper.getInstance(context).getCardTypeList().size()) {
                textquerystring.setText("所有色卡");
            } else {
                textquerystring.setText(cardTypeName.toString());
            }
        }

        // Row one becomes a placeholder with its details hidden. fillQueryResult shows them again
        // only when matches are found.
        textname1.setText("正在匹配色卡");
        textbrand1.setVisibility(View.GONE);
        textcardtype1.setVisibility(View.GONE);
        textdelta1.setVisibility(View.GONE);
        textcantrial1.setVisibility(View.GONE);
        textok.setVisibility(View.GONE);

        linefooter.setVisibility(View.GONE);

        // Resetting here makes every new load start at the base tolerances. It also makes the
        // single widening step available again.
        queryTimes = 1;
        queryCardColor(cardType);
    }

    /**
     * Multiplier for both tolerances: 1 for a fresh load, 2 after the user accepts widening.
     */
    private int queryTimes = 1;

    private void queryCardColor(String cardType) {
        // 扩大色差的允许范围
        double deltatolerance = queryTimes * StaticVariable.getDeltaTolerance();
        int huetolerance = (int) (queryTimes * Math.floor(StaticVariable.getHueTolerance()));

        LCHab sampleLch = LCHab.fromLAB(card.getLab());
        //原始Lab的色调
        double hue = Math.abs(sampleLch.getH());
        SqlLiteHelper helper = SqlLiteHelper.getInstance(context);
        // The database filters by the type clause and the hue window first. getDeltaList then
        // keeps rows within deltatolerance of the sample.
        List<ColorCard> infoList = helper.queryData(cardType, hue, huetolerance);

        sampleList = ClassFun.getInstance().getDeltaList(card, infoList, deltatolerance);

        fillQueryResult(cardType, deltatolerance);
    }

    /**
     * Shows either the empty state with an optional retry or the match rows. cardType is passed
     * through so a retry reuses the same filter.
     */
    private void fillQueryResult(String cardType, double deltatolerance) {
        if (sampleList.size() == 0) {
            textname1.setText("没有相似的色卡");

            // Only one widening is offered. loadData resets queryTimes to 1, and it becomes 2 after
            // the user confirms, so a second empty result stops here with no further dialog.
            if (queryTimes == 2) {
                return;
            }

            String alerttitle = "没有相似的色卡";
            // The message shows the current and doubled delta tolerance. With a base of 2.0 it
            // reads 2.0 to 4.0, which is exactly what the second pass uses because queryTimes
            // becomes 2.
            String message = String.format("是否将色差允许范围由 \u0394\u0395＜%s 放大至 \u0394\u0395＜%s 后, 重新匹配色卡？", deltatolerance, deltatolerance * 2);
            new MyAlertDialog(context).builder()
                    .setTitle(alerttitle)
                    .setMsg(message)
                    .setPositiveButton("确定", v -> {
                        queryTimes = queryTimes + 1;
                        // Calls queryCardColor directly rather than loadData, so queryTimes stays
                        // at 2. Cancelling leaves the "no similar cards" text in row one.
                        queryCardColor(cardType);
                    }).setNegativeButton("取消", v -> {

                    }).show();
        } else {
            // Undoes the placeholder state set in loadData before the rows are filled.
            textbrand1.setVisibility(View.VISIBLE);
            textcardtype1.setVisibility(View.VISIBLE);
            textdelta1.setVisibility(View.VISIBLE);
            textcantrial1.setVisibility(View.VISIBLE);
            textok.setVisibility(View.VISIBLE);
            linefooter.setVisibility(View.VISIBLE);

            bindSampleGridView();
        }
    }

    /**
     * Requires sampleList to be non-empty. Row n shows sampleList.get(n - 1), and rows two and
     * three, with their line11 and line12 views, appear only when that many matches exist.
     */
    private void bindSampleGridView() {
        //第一个色卡
        textname1.setText(sampleList.get(0).getName());
        textbrand1.setText(sampleList.get(0).getBrandName());
        textcardtype1.setText(String.format("%s  %s", sampleList.get(0).getCardTypeName(), sampleList.get(0).getKeyWord()));

        // Row one's label is not made visible here, since fillQueryResult has already done it.
        // Rows two and three set their visibility themselves.
        if (sampleList.get(0).getCanTrial() == 1) {
            textcantrial1.setText("支持小罐漆");
        } else {
            textcantrial1.setVisibility(View.GONE);
        }

        // Two decimals: a ΔE of 1.234 is shown as 1.23.
        textdelta1.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(0).getDeltaE(), sampleList.get(0).getDeltaCMC()));

        LAB compensationLAB = ClassFun.getInstance().LightCompensate(sampleList.get(0).getLab(), true);
        int compensationColor = ColorSpaceHelper.getInstance().Lab2Color(compensationLAB);

        line1.setBackgroundColor(compensationColor);
        // The list is checked again at click time because a later query replaces sampleList.
        line1.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (sampleList != null && sampleList.size() > 0) {
                    viewColorCardDetail(sampleList.get(0));
                }
            }
        });

        // Takes row one's color for now. Rows two and three overwrite it when shown, so the footer
        // matches the last visible row.
        linefooter.setBackgroundColor(compensationColor);

        textname1.setTextColor(Util.getTextColorForBackground(compensationColor));
        textbrand1.setTextColor(Util.getTextColorForBackground(compensationColor));
        textcardtype1.setTextColor(Util.getTextColorForBackground(compensationColor));
        textcantrial1.setTextColor(Util.getTextColorForBackground(compensationColor));
        textdelta1.setTextColor(Util.getTextColorForBackground(compensationColor));
        // The text color of the textok view follows row one, not the footer's final color.
        textok.setTextColor(Util.getTextColorForBackground(compensationColor));


        if (sampleList.size() > 1) {
            View line11 = getView().findViewById(R.id.line11);
            line11.setVisibility(View.VISIBLE);

            textname2.setText(sampleList.get(1).getName());
            textbrand2.setText(sampleList.get(1).getBrandName());
            textcardtype2.setText(String.format("%s  %s", sampleList.get(1).getCardTypeName(), sampleList.get(1).getKeyWord()));

            if (sampleList.get(1).getCanTrial() == 1) {
                textcantrial2.setText("支持小罐漆");
                textcantrial2.setVisibility(View.VISIBLE);
            } else {
                textcantrial2.setVisibility(View.GONE);
            }

            textdelta2.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(1).getDeltaE(), sampleList.get(1).getDeltaCMC()));

            compensationLAB = ClassFun.getInstance().LightCompensate(sampleList.get(1).getLab(), true);
            compensationColor = ColorSpaceHelper.getInstance().Lab2Color(compensationLAB);

            line2.setVisibility(View.VISIBLE);
            line2.setBackgroundColor(compensationColor);
            line2.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Reads sampleList when clicked, not when bound.
                    viewColorCardDetail(sampleList.get(1));
                }
            });

            linefooter.setBackgroundColor(compensationColor);

            textname2.setTextColor(Util.getTextColorForBackground(compensationColor));
            textbrand2.setTextColor(Util.getTextColorForBackground(compensationColor));
            textcardtype2.setTextColor(Util.getTextColorForBackground(compensationColor));
            textcantrial2.setTextColor(Util.getTextColorForBackground(compensationColor));
            textdelta2.setTextColor(Util.getTextColorForBackground(compensationColor));

        } else {
            line2.setVisibility(View.GONE);
        }


        if (sampleList.size() > 2) {
            View line12 = getView().findViewById(R.id.line12);
            line12.setVisibility(View.VISIBLE);

            textname3.setText(sampleList.get(2).getName());
            textbrand3.setText(sampleList.get(2).getBrandName());
            textcardtype3.setText(String.format("%s  %s", sampleList.get(2).getCardTypeName(), sampleList.get(2).getKeyWord()));

            if (sampleList.get(2).getCanTrial() == 1) {
                textcantrial3.setText("支持小罐漆");
                textcantrial3.setVisibility(View.VISIBLE);
            } else {
                textcantrial3.setVisibility(View.GONE);
            }

            textdelta3.setText(String.format("ΔE：%.2f    ΔCMC：%.2f", sampleList.get(2).getDeltaE(), sampleList.get(2).getDeltaCMC()));

            compensationLAB = ClassFun.getInstance().LightCompensate(sampleList.get(2).getLab(), true);
            compensationColor = ColorSpaceHelper.getInstance().Lab2Color(compensationLAB);

            line3.setVisibility(View.VISIBLE);
            line3.setBackgroundColor(compensationColor);
            line3.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    viewColorCardDetail(sampleList.get(2));
                }
            });

            linefooter.setBackgroundColor(compensationColor);

            textname3.setTextColor(Util.getTextColorForBackground(compensationColor));
            textbrand3.setTextColor(Util.getTextColorForBackground(compensationColor));
            textcardtype3.setTextColor(Util.getTextColorForBackground(compensationColor));
            textcantrial3.setTextColor(Util.getTextColorForBackground(compensationColor));
            textdelta3.setTextColor(Util.getTextColorForBackground(compensationColor));

        } else {
            line3.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the detail screen for the tapped match without changing the sample card.
     */
    private void viewColorCardDetail(ColorCard card) {
        getMainActivity().openColorDetail(card);
    }

}
