/*
 * Edits the matching parameters: the hue, delta E and test-OK delta E tolerances, the white
 * tolerance, the number of colours to analyse, and three switches. onCreate fills the fields from
 * StaticVariable. save validates the input and writes the parsed values back to StaticVariable,
 * then stores the trimmed text and on/off strings in shared preferences under keys named after the
 * fields.
 */
package com.smart.android.ourstuccocolor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

/**
 * 参数设置：容差与开关，保存后立即生效，下次启动时由 MyApp.initSetting 读取
 */
public class VariableActivity extends BaseActivity {
    /**
     * One field per tolerance or count, filled from and written back to StaticVariable.
     */
    private EditText editTextHue, editTextDeltaE, editTextWhite, editTextColorNum, editTextTestOkDeltaE;
    private CompoundButton switch1, switch2, switch3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variable);
        setTitle("参数设置");
        showBackwardView("返回", true);
        showShareView("保存", true);

        editTextHue = findViewById(R.id.editTextHue);
        editTextDeltaE = findViewById(R.id.editTextDeltaE);
        editTextWhite = findViewById(R.id.editTextWhite);
        editTextColorNum = findViewById(R.id.editTextColorNum);
        editTextTestOkDeltaE = findViewById(R.id.editTextTestOkDeltaE);
        switch1 = findViewById(R.id.switch1);
        switch2 = findViewById(R.id.switch2);
        switch3 = findViewById(R.id.switch3);

        // Values are shown through String.valueOf, so a double tolerance appears with its decimal
        // part, e.g. 2.0.
        editTextHue.setText(String.valueOf(StaticVariable.getHueTolerance()));
        editTextDeltaE.setText(String.valueOf(StaticVariable.getDeltaTolerance()));
        editTextWhite.setText(String.valueOf(StaticVariable.getWhiteTolrance()));
        editTextColorNum.setText(String.valueOf(StaticVariable.getAnalysisColorsNum()));
        editTextTestOkDeltaE.setText(String.valueOf(StaticVariable.getTestOkDeltaE()));
        switch1.setChecked(StaticVariable.getSwitch1());
        switch2.setChecked(StaticVariable.getSwitch2());
        switch3.setChecked(StaticVariable.getSwitch3());

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Trimmed text is both parsed and stored, so stored values never carry surrounding spaces.
        String hue = editTextHue.getText().toString().trim();
        String deltaE = editTextDeltaE.getText().toString().trim();
        String white = editTextWhite.getText().toString().trim();
        String colorNum = editTextColorNum.getText().toString().trim();
        String testOk = editTextTestOkDeltaE.getText().toString().trim();
        // Hue, delta E, test-OK and colour count must parse above zero, while white only has to be
        // non-empty. For example, hue "0" is rejected but white "0" is accepted.
        if (Utility.myConvertDouble(hue) <= 0 || Utility.myConvertDouble(deltaE) <= 0
                || Utility.myConvertDouble(testOk) <= 0 || Utility.myConvertInt(colorNum) <= 0 || white.length() == 0) {
            ToastUtility.showShort("请输入正确的数值");
            return;
        }
        // Values are applied only after every check passes, so a rejected save changes nothing.
        // White and colour count are parsed as integers, the rest as doubles.
        StaticVariable.setHueTolerance(Utility.myConvertDouble(hue));
        StaticVariable.setDeltaTolerance(Utility.myConvertDouble(deltaE));
        StaticVariable.setWhiteTolrance(Utility.myConvertInt(white));
        StaticVariable.setAnalysisColorsNum(Utility.myConvertInt(colorNum));
        StaticVariable.setTestOkDeltaE(Utility.myConvertDouble(testOk));
        StaticVariable.setSwitch1(switch1.isChecked());
        StaticVariable.setSwitch2(switch2.isChecked());
        StaticVariable.setSwitch3(switch3.isChecked());

        // Preferences keep the trimmed text, not the parsed number; "3.50" is stored as typed
        // while StaticVariable receives 3.5.
        ClassFun.getInstance().saveSharedPre(this, "editTextHue", hue);
        ClassFun.getInstance().saveSharedPre(this, "editTextDeltaE", deltaE);
        ClassFun.getInstance().saveSharedPre(this, "editTextWhite", white);
        ClassFun.getInstance().saveSharedPre(this, "editTextColorNum", colorNum);
        ClassFun.getInstance().saveSharedPre(this, "editTextTestOkDeltaE", testOk);
        // Switches are stored as the strings on or off.
        ClassFun.getInstance().saveSharedPre(this, "switch1", switch1.isChecked() ? "on" : "off");
        ClassFun.getInstance().saveSharedPre(this, "switch2", switch2.isChecked() ? "on" : "off");
        ClassFun.getInstance().saveSharedPre(this, "switch3", switch3.isChecked() ? "on" : "off");
        ToastUtility.showShort("保存参数成功");
        // The screen closes only after a successful save; invalid input leaves it open for
        // correction.
        MyApp.getInstance().finishActivity(this);
    }
}
