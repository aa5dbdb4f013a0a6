/*
 * Shows the colours of one order as a grid. The caller passes the colour list and a remark through
 * setArgs, which must happen before init, because initView and bindGridView read those fields.
 * Each JSON item's Lab values are light-compensated and turned into a hex label and a swatch
 * colour. Tapping a colour looks up its card on the server by sample name. A stopped card opens
 * the scan view; any other card opens the colour detail.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.base.GridViewForScrollView;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;

public class OrderColouredFragment extends BaseFragment {
    private GridViewForScrollView gridview;
    private List<JSONObject> colorsList;
    private String remark;
    private KProgressHUD hud;
    protected int layoutId() {
        return R.layout.fragment_ordercoloured;
    }
    protected void init() {
        setTitle("订单调色详情");
        enableLeftButton("返回" , 0);
        // Built once and reused for every lookup. It is shown before each request and dismissed in
        // both callbacks.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        bindGridView();
    }
    /**
     * Stores the references only, so calling it after init refreshes neither the grid nor the
     * remark.
     */
    public void setArgs(List<JSONObject> colorsList, String remark){
        this.colorsList = colorsList;
        this.remark = remark;
    }

    private void initView(){
        ((TextView) getView().findViewById(R.id.textremark)).setText(remark);
        gridview = getView().findViewById(R.id.gridview);
    }

    private  void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                TextView textname = holder.getView(R.id.textname);
                TextView texthex = holder.getView(R.id.texthex);
                TextView textcardtype = holder.getView(R.id.textcardtype);
                textname.setText(Utility.myConvertToString(item.get("sampleName")));
                // fastjson's getDoubleValue reads a missing l, a or b key as 0, so an item without
                // Lab data is drawn from Lab(0, 0, 0).
                LAB lab = new LAB(ColorSpaceHelper.illuminant, item.getDoubleValue("l"), item.getDoubleValue("a"), item.getDoubleValue("b"));
                LAB labc = ClassFun.getInstance().LightCompensate(lab, true);
                // The hex text and the swatch both come from the compensated labc, not from the
                // raw Lab, so the two always agree.
                String hex = ColorSpaceHelper.getInstance().Lab2String(labc).toUpperCase();
                // Brand and card type are joined as "brand-type". Missing values are passed
                // through myConvertToString.
                textcardtype.setText(String.format("%s-%s", Utility.myConvertToString(item.get("brandName")), Utility.myConvertToString(item.get("cardTypeName"))));
                // A leading # is added only when Lab2String did not return one already.
                texthex.setText(hex.startsWith("#") ? hex : "#"+hex);
                LinearLayout imagecolor = holder.getView(R.id.imagecolor);
                imagecolor.setBackgroundColor(ColorSpaceHelper.getInstance().Lab2Color(labc));
            }
        };
        adapter.setData(colorsList);
        gridview.setAdapter(adapter);
        // 绑定GridView的单击事件
        gridview.setOnItemClickListener((adapterView, view, position, id) -> {
            // 隐藏键盘
            KeyboardUtils.hideSoftInput(view);
            // The tapped item is read back from the adapter by position, not from colorsList.
            viewColorDetail((JSONObject) adapterView.getAdapter().getItem(position));
        });
    }

    private void viewColorDetail(JSONObject data){
        PagerFilter filter = new PagerFilter() {
            {
                // Matches a card whose Name equals the sample name, with the name wrapped in #
                // delimiters. Page size 1 with page index 1 fetches at most the first match.
                setStrWhere("Name=#" + data.get("sampleName") + "#");
                setPageSize(1);
                setPageIndex(1);
            }
        };
        hud.show();
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Errno 0 marks success. Any other value leads to the generic lookup-failed toast.
                if (result.Errno == 0) {
                    JSONObject jsonRet = JSONObject.parseObject(result.Data);
                    List<ColorCard> list = jsonRet.getJSONArray("recordList").toJavaList(ColorCard.class);
                    // Only the first record is used. A null or empty list is reported as the card
                    // possibly having been deleted.
                    if (list != null && list.size() != 0) {
                        ColorCard colorCard = list.get(0);
                        // A card with stop flag 1 can still be viewed, but only through
                        // openScanColorFragment, and a toast warns that it may be stopped.
                        if (colorCard.getStopFlag() == 1) {
                            ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                            getMainActivity().openScanColorFragment(colorCard);
                        } else {
                            getMainActivity().openColorDetail(colorCard);
                        }
                    } else {
                        ToastUtility.showShort("该色卡可能已被删除！");
                    }
                } else {
                    ToastUtility.showShort("查询色卡失败！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                // The HUD is dismissed on transport failure too, and the server's Errmsg is
                // appended to the toast.
                hud.dismiss();
                ToastUtility.showShort("查询色卡失败！" + result.Errmsg);
            }
        });
    }
}
