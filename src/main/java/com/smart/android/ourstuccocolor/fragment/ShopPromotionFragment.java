/*
 * Shows the promotion list: init sets the title and back button, builds a progress indicator and
 * at once starts the query. loadPromotionList asks the server's App_Promotion source for one page
 * of records. It passes the progress indicator, an empty-result text and an error text into a
 * RecordListCallBack. The callback hands the returned JSON objects to bindListView, which fills
 * the rows and sends taps to getMainActivity().openPromotionDetailFragment, the call that
 * ShopPromotionFragmentDelegate declares. The progress indicator is shared state: it must exist
 * before loadPromotionList shows it.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.api.RecordListCallBack;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;

/**
 * 优惠活动
 */
public class ShopPromotionFragment extends BaseFragment {
    /**
     * Created in init before the request starts and handed to RecordListCallBack, so it is
     * non-null while the request is in flight.
     */
    private KProgressHUD hud;

    protected int layoutId() {
        return R.layout.fragment_shoppromotion;
    }

    protected void init() {
        setTitle("优惠活动");
        enableLeftButton("返回", 0);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(context.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        loadPromotionList();
    }

    private void loadPromotionList() {
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere("OrgNum=#02# and StopFlag=0");
        filter.setSortField("ID");
        // Only page 1 with 50 records, ordered by ID, is requested; no other page index is ever
        // asked for, so rows past the first 50 are not loaded.
        filter.setSortDirection(1);
        filter.setPageSize(50);
        filter.setPageIndex(1);
        hud.show();
        ApiUtils.getInstance().request("App_Promotion", filter, new RecordListCallBack(hud, "暂时没有优惠活动", "查询优惠活动发生错误，稍候再试") {
            @Override
            protected boolean isShowing() {
                // Reports whether the fragment is still attached, so the callback can tell if this
                // screen still exists when the response arrives.
                return isAdded();
            }

            @Override
            public void onList(List<JSONObject> list) {
                bindListView(list);
            }
        });
    }

    private void bindListView(List<JSONObject> list) {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_promotion_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject jo, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(jo.get("title")));
                holder.setText(R.id.textcreatetime, TimeUtil.getTimeStr(Utility.myConvertToLong(jo.get("createTime"))));
                ImageView imageView = holder.getView(R.id.imageView);
                // The picture is loaded only when the record has a fileUrl; a row without one
                // leaves the image view as it is.
                if (!Utility.isObjectNull(jo.get("fileUrl")))
                    ClassFun.getInstance().imageFromUrl(imageView, jo.getString("fileUrl"));
            }
        };
        adapter.setData(list);
        ListView listView = getView().findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The tapped record is read back from the adapter by position and passed whole to the
        // detail screen.
        listView.setOnItemClickListener((parent, view, position, id) ->
                getMainActivity().openPromotionDetailFragment((JSONObject) parent.getAdapter().getItem(position)));
    }

    /**
     * Navigation calls this fragment makes on the host through getMainActivity().
     */
    public interface ShopPromotionFragmentDelegate {
        /**
         * Receives the raw server record of the tapped row, exactly as the list request returned
         * it.
         */
        void openPromotionDetailFragment(JSONObject promotion);
    }
}
