/*
 * A compound view that lets the user type a color as RGB with a linked hex field, as LCh, or as
 * Lab, depending on activeSegment. Each edit is validated by checkData or checkHex, which turn
 * valid input into the shared `lab` field. The view then paints colorview with that color and
 * picks readable text colors, and reports the result, or null, to the delegate. The isLocked flag
 * guards every place where the code writes into the fields itself, so the text watchers don't
 * react to their own output. setViewColor switches the model by relabelling, clearing and then
 * refilling the fields from the stored LAB; the delegate must be set before any edit, editor
 * action or button click, because those callbacks call it directly.
 */
package com.smart.android.ourstuccocolor.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.api.TextWatcherAdapter;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

public class ColorInputView extends LinearLayout {
    /**
     * Holds the color for the current input, or null when the fields are incomplete, out of range
     * or hold a bad hex value; the watchers, the editor action and changeRgbColor all read and
     * write it.
     */
    private LAB lab;

    private TextView textr, textg, textb, texthex;
    private EditText editr, editg, editb, edithex;
    private Context context;

    // 标记当前操作的模型
    private int activeSegment;

    private LinearLayout colorview, linebtn;

    // 颜色有变化需要回调外面
    private IColorInputDetegate detegate;

    /**
     * Set true around each programmatic setText so the watchers return early. Without it, writing
     * the hex from RGB would fire hexAdatpaer, which rewrites RGB, which fires the RGB watcher
     * again.
     */
    private boolean isLocked;

    /**
     * Each button's view tag is converted to an int and passed on as the pick method, so the
     * meaning of each method comes from the tags set in the layout.
     */
    private NoDoubleClickListener btnOnClicked = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View view) {
            int pickMethod = Utility.myConvertInt(view.getTag());
            detegate.OnClickPickMethod(pickMethod);
        }
    };

    /**
     * The IME action on R moves focus to G, and on G moves it to B; on B or hex it submits the
     * current LAB to searchColor, or shows a toast if the LAB is null. Returning true consumes the
     * action, so the default IME handling does not run.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            int id = v.getId();
            if (id == R.id.editr) {
                editg.requestFocus();
            } else if (id == R.id.editg) {
                editb.requestFocus();
            } else {
                if (lab != null) {
                    detegate.searchColor(lab);
                    KeyboardUtils.hideSoftInput(v);
                } else {
                    ToastUtility.showShort("数据格式不正确");
                }
            }

            return true;
        }
    };

    // rgb输入框
    private final TextWatcherAdapter adapter = new TextWatcherAdapter() {

        @Override
        public void afterTextChanged(Editable s) {
            if (isLocked) {
                return;
            }
            // All three fields are re-read whatever field changed; results 1 (empty) and 2 (out of
            // range) are handled alike, clearing lab and painting the fallback gray.
            int activeIndex = checkData(editr.getText().toString(), editg.getText().toString(), editb.getText().toString());
            if (activeIndex == 0) {
                changeLabelFontColor(lab);
            } else if (activeIndex == 1) {
                lab = null;
                int col = context.getColor(R.color.gray_little);
                LAB grayLab = ColorSpaceHelper.getInstance().Color2Lab(col);
                changeLabelFontColor(grayLab);
            } else {
                lab = null;
                int col = context.getColor(R.color.gray_little);
                LAB grayLab = ColorSpaceHelper.getInstance().Color2Lab(col);
                changeLabelFontColor(grayLab);
            }

            // Called after every unlocked edit, with null while the input is unusable, so the
            // delegate must accept null.
            detegate.colorHadChanged(lab);
        }
    };

    // hex输入框
    private TextWatcherAdapter hexAdatpaer = new TextWatcherAdapter() {

        @Override
        public void afterTextChanged(Editable s) {
            if (isLocked) {
                return;
            }

            // An invalid or incomplete hex, such as the five-character "0DA94", gives 1 and grays
            // the view; on a valid hex, checkHex has already filled lab and the RGB fields.
            int activeIndex = checkHex(edithex.getText().toString());
            if (activeIndex == 0) {
                changeLabelFontColor(lab);
            } else if (activeIndex == 1) {
                lab = null;
                int col = context.getColor(R.color.gray_little);
                LAB grayLab = ColorSpaceHelper.getInstance().Color2Lab(col);
                changeLabelFontColor(grayLab);
            } else {
                lab = null;
                int col = context.getColor(R.color.gray_little);
                LAB grayLab = ColorSpaceHelper.getInstance().Color2Lab(col);
                changeLabelFontColor(grayLab);
            }

            detegate.colorHadChanged(lab);
        }
    };

    private Button btn_pick, btn_auto, btn_camera, btn_color;

    public void setDetegate(IColorInputDetegate detegate) {
        this.detegate = detegate;
    }

    public ColorInputView(Context context) {
        super(context);
        // The layout must be inflated before initView, because initView finds the children by id;
        // context is kept for reading color resources later.
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    public ColorInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.layout_colorinput_item, this);
        this.context = context;
        initView();
    }

    /**
     * Order matters: changeLabelText clears every field under the lock, then changeRgbColor
     * refills them from lab in the new model's units, and only then is the background repainted.
     * With lab null, the fields stay empty and the view turns gray.
     */
    public void setViewColor(int activeModule, LAB lab) {
        this.activeSegment = activeModule;
        this.lab = lab;
        changeLabelText();
        changeRgbColor();
        changeLabelFontColor(lab);
    }

    private void initView() {
        colorview = findViewById(R.id.colorview);
        linebtn = findViewById(R.id.linebtn);

        textr = findViewById(R.id.textr);
        textg = findViewById(R.id.textg);
        textb = findViewById(R.id.textb);
        texthex = findViewById(R.id.texthex);

        editr = findViewById(R.id.editr);
        editg = findViewById(R.id.editg);
        editb = findViewById(R.id.editb);
        edithex = findViewById(R.id.edithex);

        editr.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));  //设置Hint字体颜色
        editg.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));  //设置Hint字体颜色
        editb.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));  //设置Hint字体颜色
        edithex.setHintTextColor(context.getResources().getColor(R.color.gray_light, null));  //设置Hint字体颜色

        editr.setOnEditorActionListener(mOnEditorActionListener);
        editg.setOnEditorActionListener(mOnEditorActionListener);
        editb.setOnEditorActionListener(mOnEditorActionListener);
        edithex.setOnEditorActionListener(mOnEditorActionListener);

        editr.addTextChangedListener(adapter);
        editg.addTextChangedListener(adapter);
        editb.addTextChangedListener(adapter);
        edithex.addTextChangedListener(hexAdatpaer);

        // Touching the color swatch hides the keyboard; returning false leaves the touch
        // unconsumed.
        colorview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideSoftInput(v);
                return false;
            }
        });

        //颜色选择界面按钮
        btn_pick = findViewById(R.id.btn_pick);
        btn_auto = findViewById(R.id.btn_auto);
        btn_camera = findViewById(R.id.btn_camera);//当前没有用得到
        btn_color = findViewById(R.id.btn_color);//当前没有用得到

        btn_pick.setOnClickListener(btnOnClicked);
        btn_auto.setOnClickListener(btnOnClicked);
        btn_camera.setOnClickListener(btnOnClicked);
        btn_color.setOnClickListener(btnOnClicked);

        // The camera and color buttons keep their listeners but are hidden, so only the pick and
        // auto buttons can be clicked.
        btn_camera.setVisibility(GONE);
        btn_color.setVisibility(GONE);
        btn_pick.setText("效果图选点取色");
        btn_auto.setText("自动分析图片颜色");
    }

    /**
     * A null LAB falls back to gray_little, converted to LAB and back to a color int; each label
     * and field gets a text color chosen by Util for that background.
     */
    private void changeLabelFontColor(LAB lab) {
        if (lab == null) {
            int col = context.getColor(R.color.gray_little);
            lab = ColorSpaceHelper.getInstance().Color2Lab(col);
        }
        int _color = ColorSpaceHelper.getInstance().Lab2Color(lab);
        colorview.setBackgroundColor(_color);

        textr.setTextColor(Util.getTextColorForBackground(_color));
        textg.setTextColor(Util.getTextColorForBackground(_color));
        textb.setTextColor(Util.getTextColorForBackground(_color));
        texthex.setTextColor(Util.getTextColorForBackground(_color));

        editr.setTextColor(Util.getTextColorForBackground(_color));
        editg.setTextColor(Util.getTextColorForBackground(_color));
        editb.setTextColor(Util.getTextColorForBackground(_color));
        edithex.setTextColor(Util.getTextColorForBackground(_color));
    }

    /**
     * 描述：改变显示的值的类型
     */
    private void changeLabelText() {
        // For an activeSegment other than 0, 1 or 2, no case matches, so every hint is set to null
        // and field visibility stays as it was.
        String label_num_r = null, label_num_g = null, label_num_b = null, label_hex = null;

        switch (activeSegment) {

            case 0:
                textr.setText("R值：");
                textg.setText("G值：");
                textb.setText("B值：");

                texthex.setText("Hex值：");

                label_num_r = "请输入";
                label_num_r += "0 ~ 255";
                label_num_r += "数字";

                label_num_g = label_num_r;
                label_num_b = label_num_r;

                label_hex = "16进制值(如：0DA945)";

                texthex.setVisibility(VISIBLE);
                edithex.setVisibility(VISIBLE);

                break;
            case 1:
                textr.setText("L值：");
                textg.setText("C值：");
                textb.setText("H值：");

                label_num_r = "请输入";
                label_num_r += "0 ~ 100";
                label_num_r += "数字";

                label_num_g = "请输入0 ~ 180数字";
                label_num_b = "请输入0 ~ 360数字";

                label_hex = null;

                texthex.setVisibility(GONE);
                edithex.setVisibility(GONE);
                break;
            case 2:
                textr.setText("L值：");
                textg.setText("a值：");
                textb.setText("b值：");

                label_num_r = "请输入";
                label_num_r += "0 ~ 100";
                label_num_r += "数字";

                label_num_g = "请输入-128 ~ 127 数字";
                label_num_b = "请输入-128 ~ 127 数字";

                label_hex = null;

                texthex.setVisibility(GONE);
                edithex.setVisibility(GONE);
                break;
        }

        editr.setHint(label_num_r);
        editg.setHint(label_num_g);
        editb.setHint(label_num_b);

        edithex.setHint(label_hex);

        // The fields are cleared under the lock so no watcher fires and colorHadChanged is not
        // sent a null; lab itself is kept, so changeRgbColor can refill the fields.
        isLocked = true;
        editr.setText(null);
        editg.setText(null);
        editb.setText(null);
        edithex.setText(null);
        isLocked = false;
    }

    /**
     * 描述  验证数据是否在合理范围内
     *
     * @return 0为正常，1为校验时输入为空，2为校验时输入不在合理范围内
     */
    private int checkData(String str1, String str2, String str3) {
        // Watchers already return when locked; this returns 0 in that state without touching lab.
        if (isLocked) return 0;

        // If any channel is empty, the stale hex is cleared silently under the lock; lab is left
        // as is, and the caller nulls it when it sees 1.
        if (Utility.isObjectNull(str1) || Utility.isObjectNull(str2) || Utility.isObjectNull(str3)) {
            //有空数据时不提醒，颜色显示为灰色
            isLocked = true;
            edithex.setText(null);
            isLocked = false;
            return 1;
        }
        // lab is nulled before the range checks, so each early return of 2 leaves it null.
        lab = null;
        switch (activeSegment) {
            case 0:
                // Bounds are inclusive: "255" passes and "256" or "-1" returns 2. Values are
                // parsed as doubles, so "12.5" is accepted.
                if (Utility.myConvertDouble(str1) > 255 || Utility.myConvertDouble(str2) > 255 || Utility.myConvertDouble(str3) > 255 || Utility.myConvertDouble(str1) < 0 || Utility.myConvertDouble(str2) < 0 || Utility.myConvertDouble(str3) < 0) {
                    return 2;
                }
                // A valid RGB becomes a LAB, and the hex field is then written from it in upper
                // case under the lock, so the hex watcher stays quiet.
                RGB _rgb = new RGB(ColorSpaceHelper.colorSpace, Utility.myConvertDouble(str1), Utility.myConvertDouble(str2), Utility.myConvertDouble(str3));
                lab = ColorSpaceHelper.getInstance().Rgb2Lab(_rgb);

                isLocked = true;
                edithex.setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());
                isLocked = false;
                break;
            case 1:
                // LCh limits are L 0 to 100, C 0 to 180 and H 0 to 360, all inclusive; this model
                // has no hex field, so nothing else is written back.
                if (Utility.myConvertDouble(str1) > 100 || Utility.myConvertDouble(str2) > 180 || Utility.myConvertDouble(str3) > 360 || Utility.myConvertDouble(str1) < 0 || Utility.myConvertDouble(str2) < 0 || Utility.myConvertDouble(str3) < 0) {
                    return 2;
                }
                LCHab _lch = new LCHab(ColorSpaceHelper.illuminant, Utility.myConvertDouble(str1), Utility.myConvertDouble(str2), Utility.myConvertDouble(str3));
                lab = _lch.toLAB();
                break;
            case 2:
                // Lab limits are L 0 to 100, with a and b each from -128 to 127.
                if (Utility.myConvertDouble(str1) > 100 || Utility.myConvertDouble(str2) > 127 || Utility.myConvertDouble(str3) > 127 || Utility.myConvertDouble(str1) < 0 || Utility.myConvertDouble(str2) < -128 || Utility.myConvertDouble(str3) < -128) {
                    return 2;
                } // a b 其实是从-128 - 127
                lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(str1), Utility.myConvertDouble(str2), Utility.myConvertDouble(str3));
                break;
        }
        return 0;
    }

    /**
     * 描述  验证hex值的数据是否正确
     *
     * @return 0为正常，1为格式不正确
     */
    private int checkHex(String str) {

        // Every '#' is stripped, so "#0DA945" counts as six characters. The text must then be
        // exactly six hex digits; anything else returns 1 without changing lab.
        str = str.replace("#", "");

        if (str.length() != 6) {
            return 1;
        }
        if (str.matches("^[A-Fa-f0-9]+$")) {

            // lab and the RGB fields are both derived from the same string, and the fields are
            // written under the lock with %.0f, which rounds each channel to a whole number.
            lab = ColorSpaceHelper.getInstance().String2Lab(str);
            RGB _rgb = ColorSpaceHelper.getInstance().String2Rgb(str);

            isLocked = true;
            editr.setText(String.format("%.0f", _rgb.getR()));
            editg.setText(String.format("%.0f", _rgb.getG()));
            editb.setText(String.format("%.0f", _rgb.getB()));
            isLocked = false;
        } else {
            return 1;
        }
        return 0;

    }

    //按当前模型更新输入框的值
    private void changeRgbColor() {
        // The keyboard is hidden even when there is no color. The early return comes before the
        // lock, so the fields stay as changeLabelText left them.
        KeyboardUtils.hideSoftInput(this);
        if (lab == null) return;
        isLocked = true;
        switch (activeSegment) {
            case 0:
                RGB _rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
                // RGB is shown as rounded integers plus an upper-case hex string. LCh and Lab use
                // two decimals, so an L of 53.2412 shows as "53.24".
                editr.setText(String.format("%.0f", _rgb.getR()));
                editg.setText(String.format("%.0f", _rgb.getG()));
                editb.setText(String.format("%.0f", _rgb.getB()));

                edithex.setText(String.format("%s", ColorSpaceHelper.getInstance().Rgb2String(_rgb).toUpperCase()));
                break;
            case 1:
                LCHab _lch = LCHab.fromLAB(lab);
                editr.setText(String.format("%.2f", _lch.getL()));
                editg.setText(String.format("%.2f", _lch.getC()));
                editb.setText(String.format("%.2f", _lch.getH()));
                break;
            case 2:
                editr.setText(String.format("%.2f", lab.getL()));
                editg.setText(String.format("%.2f", lab.getA()));
                editb.setText(String.format("%.2f", lab.getB()));
                break;
        }

        isLocked = false;
    }

    /**
     * 功能列表回调函数
     */
    public interface IColorInputDetegate {

        /**
         * 搜索真实颜色色板
         */
        void searchColor(LAB lab);

        /**
         * 图片取色
         */
        void OnClickPickMethod(int pickMethod);

        /**
         * Receives the new LAB after each unlocked edit, or null when the input is incomplete or
         * invalid.
         */
        void colorHadChanged(LAB lab);

    }

}
