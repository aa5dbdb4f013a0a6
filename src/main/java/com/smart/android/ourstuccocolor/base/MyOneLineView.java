/*
 * Builds a settings-style row in code from an icon, a left label, right text, an input box and an
 * arrow, added in that order. The constructor creates all five children, and the init methods then
 * choose what shows. init sets only the icon and label. initMine also sets the right text and
 * whether the arrow shows. initItemWidthEdit hides the right text and arrow and shows the input
 * box.
 */
package com.smart.android.ourstuccocolor.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * 设置项式的一行：图标、左侧文字、右侧文字或输入框、箭头
 */
public class MyOneLineView extends LinearLayout {
    private final ImageView imageIcon;
    private final TextView textLeft;
    private final TextView textRight;
    private final EditText editContent;
    private final TextView textArrow;

    public MyOneLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and converted with ConvertUtils, so the row is at least 48 dp high
        // with 12 dp side padding.
        setMinimumHeight(ConvertUtils.dp2px(48));
        int pad = ConvertUtils.dp2px(12);
        setPadding(pad, 0, pad, 0);
        setBackgroundColor(Color.WHITE);

        imageIcon = new ImageView(context);
        addView(imageIcon, new LayoutParams(ConvertUtils.dp2px(22), ConvertUtils.dp2px(22)));

        textLeft = new TextView(context);
        textLeft.setTextColor(Color.BLACK);
        // setTextSize without a unit takes sp.
        textLeft.setTextSize(15);
        textLeft.setPadding(pad, 0, pad, 0);
        addView(textLeft, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textRight = new TextView(context);
        textRight.setTextColor(Color.DKGRAY);
        textRight.setTextSize(14);
        textRight.setGravity(Gravity.END);
        // Width 0 with weight 1 lets the right text fill the space between label and arrow and
        // align to its end.
        addView(textRight, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        editContent = new EditText(context);
        editContent.setTextSize(14);
        editContent.setSingleLine(true);
        editContent.setBackground(null);
        editContent.setVisibility(GONE);
        // The input box uses the same weighted slot as the right text; it starts hidden and only
        // initItemWidthEdit shows it.
        addView(editContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        textArrow = new TextView(context);
        textArrow.setText(">");
        textArrow.setTextColor(Color.GRAY);
        textArrow.setPadding(pad, 0, 0, 0);
        addView(textArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    //图标 + 文字 + 箭头
    public void init(int iconRes, String text) {
        // Leaves the right text and arrow as they are; the arrow is visible from construction.
        imageIcon.setImageResource(iconRes);
        textLeft.setText(text);
    }

    //图标 + 文字 + 右侧内容，showArrow 为 true 时可点击
    public void initMine(int iconRes, String text, String rightText, boolean showArrow) {
        init(iconRes, text);
        textRight.setText(rightText);
        textArrow.setVisibility(showArrow ? VISIBLE : GONE);
    }

    //图标 + 文字 + 输入框
    public void initItemWidthEdit(int iconRes, String text, String hint) {
        init(iconRes, text);
        textRight.setVisibility(GONE);
        textArrow.setVisibility(GONE);
        editContent.setVisibility(VISIBLE);
        editContent.setHint(hint);
    }

    public void setEditContent(String content) {
        editContent.setText(content);
    }

    public String getEditContent() {
        return editContent.getText().toString();
    }

    public void setRightTextColor(int colorRes) {
        // Takes a color resource id, not a color value, and resolves it through the context.
        textRight.setTextColor(getContext().getColor(colorRes));
    }

    public void setOnRootClickListener(View.OnClickListener listener, int tag) {
        // The tag is stored on the row itself, which is the view the listener receives.
        setTag(tag);
        setOnClickListener(listener);
    }
}
