/*
 * Lets the user choose which card types take part in matching. Every type passed in the
 * allCardTypeList JSON extra appears in a multi-choice list, pre-checked from the current filter
 * in StaticVariable. Confirm writes the checked types to the cardTypeFilterList preference and to
 * StaticVariable, and returns them as the cardTypeList JSON extra. List positions index
 * allCardTypeList directly, so the two stay in the same order.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.base.BaseApplication;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：选择参与匹配的色卡类型；选中的保存为筛选条件，并作为 cardTypeList 返回
 **/
public class CardTypeFilterActivity extends BaseActivity {

    private List<JSONObject> allCardTypeList;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardtypefilter);
        setTitle("色卡筛选");
        showBackwardView("返回", true);
        showShareView("确定", true);

        // A missing extra parses to null and is replaced by an empty list, so the screen opens
        // empty instead of failing.
        allCardTypeList = JSON.parseArray(getIntent().getStringExtra("allCardTypeList"), JSONObject.class);
        if (allCardTypeList == null) {
            allCardTypeList = new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (JSONObject cardType : allCardTypeList) {
            // Each row shows brand name and type name separated by two spaces; a missing key
            // prints as null.
            names.add(String.format("%s  %s", cardType.getString("brandName"), cardType.getString("name")));
        }
        listView = findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // 当前的筛选为空（所有色卡）或刚下载完色卡需加入筛选时全选，否则选中已在筛选中的色卡
        List<String> filterNums = new ArrayList<>();
        // Types are matched to the filter by their number field, not by object identity.
        List<JSONObject> filterList = StaticVariable.getLocalCardTypeList();
        if (filterList != null) {
            for (JSONObject cardType : filterList) {
                filterNums.add(cardType.getString("number"));
            }
        }
        // Example: an empty filter checks every row. A filter holding two numbers, with
        // isSaveFilter false, checks only the rows with those numbers.
        boolean checkAll = filterNums.isEmpty() || getIntent().getBooleanExtra("isSaveFilter", false);
        for (int i = 0; i < allCardTypeList.size(); i++) {
            listView.setItemChecked(i, checkAll || filterNums.contains(allCardTypeList.get(i).getString("number")));
        }

        findViewById(R.id.btn_share).setOnClickListener(v -> saveFilter());
    }

    private void saveFilter() {
        List<JSONObject> chosen = new ArrayList<>();
        // Walks the positions in order, so chosen keeps the order of allCardTypeList. Saving with
        // nothing checked stores an empty filter, so every row is checked on the next visit.
        for (int i = 0; i < allCardTypeList.size(); i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(allCardTypeList.get(i));
            }
        }
        // The same JSON string is persisted and returned, so the preference and the result always
        // match.
        String json = JSON.toJSONString(chosen);
        ClassFun.getInstance().saveSharedPre(this, "cardTypeFilterList", json);
        StaticVariable.setLocalCardTypeList(chosen);

        Intent intent = new Intent();
        intent.putExtra("cardTypeList", json);
        setResult(RESULT_OK, intent);
        // setResult comes before finishing so the caller receives RESULT_OK with the list.
        BaseApplication.getInstance().finishActivity(this);
    }
}
