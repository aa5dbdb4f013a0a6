/*
 * Lists saved colour measurements from the local database and opens one in the scan colour page
 * when tapped. toCard rebuilds a ColorCard from a history row's L, A, B, Source and CreateTime. It
 * is used both to draw each row and to handle the click. historyList is kept as a field so a click
 * position maps to the same row the adapter shows.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.text.TextUtils;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.TimeUtil;

import java.util.List;

/**
 * 说明：测色历史，最新的在前；点击一条按读取的颜色打开
 **/
public class HistoryFragment extends BaseFragment {

    /**
     * Loaded once in init; the same list backs both the adapter and the click handler.
     */
    private List<JSONObject> historyList;

    @Override
    protected int layoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void init() {
        setTitle("历史");
        enableLeftButton("返回", 0);
        historyList = SqlLiteHelper.getInstance(context).getHistoryList();
        ListView listView = getView().findViewById(R.id.listview);
        // The textempty view is shown in place of the list when there are no rows.
        listView.setEmptyView(getView().findViewById(R.id.textempty));
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_history_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject history, int position) {
                ColorCard card = toCard(history);
                // Each row's swatch applies LightCompensate with true to the LAB from toCard
                // before converting it to a screen colour.
                int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(card.getLab(), true));
                holder.getView(R.id.viewcolor).setBackgroundColor(color);
                holder.setText(R.id.textname, history.getString("Name"));
                holder.setText(R.id.textsource, String.format("%s  %s", card.getSource(), TimeUtil.getTimeStr(card.getCreateTime())));
            }
        };
        adapter.setData(historyList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> getMainActivity().openScanColorFragment(toCard(historyList.get(position))));
    }

    private ColorCard toCard(JSONObject history) {
        ColorCard card = new ColorCard();
        // Uses the shared ColorSpaceHelper illuminant. fastjson's getDoubleValue reads a missing
        // field as 0.
        LAB lab = new LAB(ColorSpaceHelper.illuminant, history.getDoubleValue("L"), history.getDoubleValue("A"), history.getDoubleValue("B"));
        // 仪器测色（有SerialNo）存的是色卡色，其余来源存的是屏幕色
        card.setLab(TextUtils.isEmpty(history.getString("SerialNo")) ? ClassFun.getInstance().LightCompensate(lab, false) : lab);
        card.setSource(history.getString("Source"));
        card.setCreateTime(history.getLongValue("CreateTime"));
        return card;
    }

    public interface HistoryFragmentDelegate {
        void openScanColorFragment(ColorCard colorCard);
    }
}
