/*
 * Reports the keyword trimmed of surrounding spaces on the keyboard's search action or an Enter
 * key press, as well as on the search label; unlike the library, it stores and lists no search
 * history.
 */
package scut.carson_ho.searchview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the carson_ho SearchView library (not served by Maven Central): a back button, a
 * keyword box and a search button; search (button or keyboard) and back report through callbacks.
 */
public class SearchView extends LinearLayout {
    private final EditText editKeyword;
    private ICallBack searchCallBack;
    private bCallBack backCallBack;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView back = new TextView(context);
        back.setText("返回");
        back.setPadding(pad, pad, pad, pad);
        back.setOnClickListener(v -> {
            if (backCallBack != null) {
                backCallBack.BackAciton();
            }
        });
        bar.addView(back);

        editKeyword = new EditText(context);
        editKeyword.setHint("请输入搜索内容");
        editKeyword.setSingleLine(true);
        editKeyword.setBackgroundColor(Color.WHITE);
        editKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editKeyword.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search();
                return true;
            }
            return false;
        });
        bar.addView(editKeyword, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView searchButton = new TextView(context);
        searchButton.setText("搜索");
        searchButton.setPadding(pad, pad, pad, pad);
        searchButton.setOnClickListener(v -> search());
        bar.addView(searchButton);
    }

    private void search() {
        if (searchCallBack != null) {
            searchCallBack.SearchAciton(getKeywordText());
        }
    }

    public String getKeywordText() {
        return editKeyword.getText().toString().trim();
    }

    public void setOnClickSearch(ICallBack callBack) {
        this.searchCallBack = callBack;
    }

    public void setOnClickBack(bCallBack callBack) {
        this.backCallBack = callBack;
    }
}
