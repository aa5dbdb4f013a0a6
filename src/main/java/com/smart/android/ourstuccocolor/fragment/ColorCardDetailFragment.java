/*
 * Lists every colour of one colour card in a grid. init loads records with StopFlag=0 from the
 * local database and keeps those whose card type number equals cardNum. Each one is rendered
 * through LightCompensate as a name, hex code, brand and card type, and swatch. The grid scrolls
 * to the requested position, and a tap opens that colour's detail through the host.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一套色卡的全部颜色，点击打开颜色详情
 */
public class ColorCardDetailFragment extends BaseFragment {
    private String cardType;
    private String cardNum;
    private int position;

    /**
     * These are the host callbacks this page uses; openColorDetail is reached through
     * getMainActivity when an item is tapped.
     */
    public interface ColorCardDetailFragmentDelegate {
        void closeModalFragment(Fragment f, boolean refreshPrevious);

        void openColorDetail(ColorCard colorCard);
    }

    /**
     * @param cardType 色卡名称（标题）
     * @param cardNum  色卡编号
     * @param position 首先显示的颜色序号
     */
    public void setArgs(String cardType, String cardNum, int position) {
        // init reads all three values, and cardNum.equals throws if cardNum is still null, so this
        // must be called before init.
        this.cardType = cardType;
        this.cardNum = cardNum;
        this.position = position;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_colorcarddetail;
    }

    @Override
    protected void init() {
        setTitle(cardType);
        enableLeftButton("返回", 0);

        GridView gridview = getView().findViewById(R.id.gridview);
        CommonAdapter<ColorCard> adapter = new CommonAdapter<ColorCard>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, ColorCard card, int position) {
                // The stored LAB is compensated once, and the same value feeds both the hex text
                // and the swatch, so the two always agree.
                LAB labc = ClassFun.getInstance().LightCompensate(card.getLab(), true);
                // A leading # is added only when Lab2String did not already produce one.
                String hex = ColorSpaceHelper.getInstance().Lab2String(labc).toUpperCase();
                ((TextView) holder.getView(R.id.textname)).setText(card.getName());
                ((TextView) holder.getView(R.id.texthex)).setText(hex.startsWith("#") ? hex : "#" + hex);
                ((TextView) holder.getView(R.id.textcardtype)).setText(String.format("%s-%s", card.getBrandName(), card.getCardTypeName()));
                holder.getView(R.id.imagecolor).setBackgroundColor(ColorSpaceHelper.getInstance().Lab2Color(labc));
            }
        };
        List<ColorCard> cards = new ArrayList<>();
        // Filtering happens in memory after the query, so only cards this query returns can
        // appear. Because the comparison is cardNum.equals, a card with a null type number is
        // simply skipped.
        for (ColorCard card : SqlLiteHelper.getInstance(context).queryData("StopFlag=0", 0, 180)) {
            if (cardNum.equals(card.getCardTypeNum())) {
                cards.add(card);
            }
        }
        adapter.setData(cards);
        gridview.setAdapter(adapter);
        // position here is the field set by setArgs, not the adapter callback's parameter of the
        // same name.
        gridview.setSelection(position);
        gridview.setOnItemClickListener((parent, view, i, id) ->
                getMainActivity().openColorDetail((ColorCard) parent.getAdapter().getItem(i)));
    }
}
