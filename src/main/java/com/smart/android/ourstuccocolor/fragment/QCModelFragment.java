/*
 * Compares measured colours against a standard colour card for quality control. The card passed to
 * setArgs gives the standard Lab value, which is shown as a light-compensated swatch, so setArgs
 * must run before init. While the fragment is resumed, a receiver listens for the app's
 * measure-result broadcast and adds each received Lab value to the list. Each row computes a
 * CIEDE2000 difference against the standard and shows pass or fail against the threshold kept in
 * StaticVariable. The threshold is edited through a dialog that also saves it to shared
 * preferences.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class QCModelFragment extends BaseFragment {
    /**
     * The standard card; initView and every row binding read its Lab value, so it must be set
     * before the view is built.
     */
    private ColorCard card;
    private ListView listView;
    private TextView textdelta;
    /**
     * Each entry holds one measured LAB object under the key "Lab", in the order the broadcasts
     * arrived.
     */
    private List<JSONObject> list;
    private CommonAdapter<JSONObject> adapter;
    private LinearLayout linetitle;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void init() {
        setTitle("QC模式");
        enableLeftButton("返回", 0);
        enableRightButton("标准", 0);

        initView();
    }

    @Override
    protected void navRightClicked() {
        // The dialog cannot be dismissed by tapping outside it; only the confirm or cancel buttons
        // close it.
        MyAlertInputDialog myAlertInputDialog =
                new MyAlertInputDialog(context).builder()
                        .setTitle("请输入验收标准ΔΕ")
                        .setEditText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()))
                        .setCancelable(false);
        myAlertInputDialog
                .setPositiveButton(
                        "确认",
                        v -> {
                            String deltaE = myAlertInputDialog.getResult();
                            if (Utility.isObjectNull(deltaE)) {
                                ToastUtility.showLong("验收标准ΔΕ不能为空!");
                                return;
                            }
                            // The input must be numeric and lie between 0 and 10 inclusive: "-1"
                            // and "10.5" are rejected, "10" is accepted.
                            if (!Utility.myIsNumberic(deltaE) || Utility.myConvertDouble(deltaE) < 0 || Utility.myConvertDouble(deltaE) > 10) {
                                ToastUtility.showLong("验收标准ΔΕ必须为 0~10 以内的数字!");
                                return;
                            }
                            KeyboardUtils.hideSoftInput(v);
                            StaticVariable.setTestOkDeltaE(Utility.myConvertDouble(deltaE));
                            // The value is saved as the text of the parsed double, so input "3" is
                            // stored as "3.0" and the label shows "3.0".
                            ClassFun.getInstance().saveSharedPre(context, "editTextTestOkDeltaE", String.valueOf(Utility.myConvertDouble(deltaE)));
                            textdelta.setText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()));
                            myAlertInputDialog.dismiss();
                        })
                .setNegativeButton(
                        "取消",
                        v -> {
                            KeyboardUtils.hideSoftInput(v);
                            myAlertInputDialog.dismiss();
                        });
        myAlertInputDialog.show();
    }

    public void setArgs(ColorCard colorCard) {
        this.card = colorCard;
    }

    private void initView() {
        textdelta = getView().findViewById(R.id.textdeltae);
        textdelta.setText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()));
        // Tapping the threshold label opens the same dialog as the right navigation button.
        textdelta.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                navRightClicked();
            }
        });

        linetitle = getView().findViewById(R.id.linetitle);
        listView = getView().findViewById(R.id.listview);
        // Always-scroll transcript mode together with stack-from-bottom keeps the newest
        // measurement, which is added at the end, in view.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true); //选择到最后一条记录

        // Only the displayed swatch is light-compensated; the delta calculation in bindListView
        // uses the uncompensated card Lab.
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        getView().findViewById(R.id.linestardard).setBackgroundColor(color);
        TextView textstardard = getView().findViewById(R.id.textstardard);
        textstardard.setTextColor(Util.getTextColorForBackground(color));

        // The list lives on the fragment instance, so earlier measurements survive if initView
        // runs again on the same instance.
        if (list == null) {
            list = new ArrayList<>();
        }
        bindListView();
    }

    /**
     * Called from the broadcast receiver; the first result hides the title row and shows the list.
     */
    private void testColor(LAB lab) {
        listView.setVisibility(View.VISIBLE);
        linetitle.setVisibility(View.GONE);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Lab", lab);
        list.add(jsonObject);
        adapter.setData(list);
    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_qctest_item) {
            @Override
            public void convert(ViewHolder h, JSONObject item, int position) {
                LAB standardLab = card.getLab();
                LAB testLab = (LAB) item.get("Lab");
                // The standard is passed as the first argument and the measured value as the
                // second.
                double deltaE = ColorSpaceHelper.getInstance().DeltaE2000(standardLab, testLab);
                TextView textdelta = h.getView(R.id.textdelta);
                h.setText(R.id.textdelta, String.format("ΔΕ：%.2f", deltaE));
                // The comparison is strict: with a threshold of 2.0, a delta of 1.99 passes and a
                // delta of exactly 2.00 fails.
                if (deltaE < StaticVariable.getTestOkDeltaE()) {
                    h.getView(R.id.btn_pass).setVisibility(View.VISIBLE);
                    h.getView(R.id.btn_nopass).setVisibility(View.GONE);
                } else {
                    h.getView(R.id.btn_pass).setVisibility(View.GONE);
                    h.getView(R.id.btn_nopass).setVisibility(View.VISIBLE);
                }

                LinearLayout linetestcolor = h.getView(R.id.linetestcolor);

                testLab = (LAB) item.get("Lab");
                int testcolor = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(testLab, true));
                linetestcolor.setBackgroundColor(testcolor);
                // The delta text colour follows the measured swatch colour, not the standard's,
                // because the text sits on the test colour.
                textdelta.setTextColor(Util.getTextColorForBackground(testcolor));
            }
        };
        adapter.setData(list);
        listView.setAdapter(adapter);
        // Tapping a row opens the scan-colour screen with a new card that carries the measured Lab
        // and a QC source label, not the standard card.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            ColorCard card = new ColorCard();
            card.setSource("QC检查");
            card.setLab((LAB) jsonObject.get("Lab"));
            getMainActivity().openScanColorFragment(card);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is created only once and then registered again on each resume; onPause
        // unregisters it, so each registration is paired with one removal.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.android.smart.ourstuccocolor.measureresult".equals(intent.getAction())) {
                        try {
                            Bundle bundle = intent.getExtras();
                            // Broadcasts without a serialized "card" extra are ignored, and any
                            // failure while reading one is logged instead of thrown.
                            if (bundle != null && bundle.getSerializable("card") != null) {
                                ColorCard card = (ColorCard) bundle.getSerializable("card");
                                testColor(card.getLab());
                            }
                        } catch (Exception e) {
                            LogUtils.eTag("hhhhh", e.toString());
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.smart.ourstuccocolor.measureresult");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(context, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here means no measurements are collected while the fragment is paused.
        context.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_qcmodel;
    }

    public interface QCModelFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
    }
}
