/*
 * Shows the signed-in user's palettes in a paged grid and lets the user search them by name or
 * create a new one. Every action first passes through getMainActivity().checkLoginStatus, and only
 * its success callback does the work. Each full reload follows the same steps: clear paletteList,
 * set pageIndex to 1, then call loadPaletteList, which appends the returned page and advances the
 * page counter. bindGridView builds the adapter over the shared paletteList. Each cell shows the
 * palette's image, or a drawn placeholder when it has none, and tapping a cell opens the palette
 * detail screen with that palette's number.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.NSTimer;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import scut.carson_ho.searchview.SearchView;

public class PaletteFragment extends BaseFragment {
    private SearchView search_view;
    private CommonAdapter<Map> adapter;
    private List<Map> paletteList;
    /**
     * Holds the "total" value from the most recent list response; the load-more listener compares
     * it against the rows already requested.
     */
    private int totalRecords = 0;
    private final int pageSize = 15;
    /**
     * The 1-based index of the next page to request, not the page last shown; it moves forward
     * only after a non-empty page arrives.
     */
    private int pageIndex = 1;
    private GridView gridview;
    private KProgressHUD hud;
    /**
     * Optional name filter; when Utility.isObjectNull reports it empty, loadPaletteList adds no
     * name condition.
     */
    private String keyword;

    @Override
    protected void init() {
        setTitle("调色板");
        enableLeftButton(R.mipmap.icon_search);
        enableRightButton("", R.mipmap.icon_add);

        initView();

        paletteList = new ArrayList<>();
        bindGridView();

        // This dialog is shown by loadPaletteList; saveFavority later replaces this field with its
        // own instance, so loads after a save show that one instead.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // The first load waits for the login check; on failure nothing is requested and the grid
        // stays empty.
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map result) {
                paletteList.clear();
                pageIndex = 1;
                loadPaletteList();
            }

            @Override
            public void failure(String message) {

            }
        });
    }

    @Override
    protected void navLeftClicked() {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map result) {
                // The left button toggles search: the first press opens the search view, and the
                // second press closes it and runs the search.
                if (search_view.getVisibility() == View.GONE) {
                    setSearchIsVisible(true);
                } else {
                    PaletteFragment.this.setSearchIsVisible(false);

                    // The keyword is read before reloading so that loadPaletteList builds its
                    // filter from the new text.
                    PaletteFragment.this.keyword = search_view.getKeywordText();
                    paletteList.clear();
                    pageIndex = 1;
                    loadPaletteList();
                }
            }

            @Override
            public void failure(String message) {

            }
        });
    }

    /**
     * While searching, the grid and the main activity's radio group and Bluetooth button are
     * hidden; the soft keyboard is hidden only when closing.
     */
    private void setSearchIsVisible(boolean isVisible) {
        if (isVisible) {
            search_view.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reload() {
        // The refresh is delayed through NSTimer and then posted to the UI thread, because the
        // list, adapter and views must be touched there.
        NSTimer.scheduledTimerWithTimeInterval(1, new TimerTask() {
            @Override
            public void run() {
                // requireActivity throws when the fragment is no longer attached; that exception
                // is swallowed, so a late timer tick does nothing.
                try {
                    PaletteFragment.this.requireActivity().runOnUiThread(() -> {
                        paletteList.clear();
                        pageIndex = 1;
                        loadPaletteList();
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    protected void navRightClicked() {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map result) {
                // Asks for a name for the new palette; the dialog stays open until a non-empty
                // name is confirmed or the dialog is cancelled.
                MyAlertInputDialog myAlertInputDialog =
                        new MyAlertInputDialog(context).builder()
                                .setTitle("请输入")
                                .setEditText("调色板名称");
                myAlertInputDialog
                        .setPositiveButton(
                                "确认",
                                v -> {
                                    if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                                        ToastUtility.showLong("调色板名称不能为空!");
                                        return;
                                    }
                                    KeyboardUtils.hideSoftInput(v);
                                    saveFavority(myAlertInputDialog.getResult());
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

            @Override
            public void failure(String message) {

            }
        });
    }

    private void initView() {
        gridview = getView().findViewById(R.id.gridview);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh starts again from page 1; the refresh indicator closes on a fixed delay,
        // not when the response arrives.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            paletteList.clear();
            pageIndex = 1;
            loadPaletteList();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example: totalRecords 30 with pageSize 15; after two loaded pages pageIndex is 3,
            // and since 30 <= (3-1)*15 the listener reports no more data, while after one page (30
            // > 15) it loads page 2.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // Submitting a search calls navLeftClicked while the search view is visible, so it takes
        // the branch that hides the view, applies the keyword and reloads.
        search_view.setOnClickSearch(string -> navLeftClicked());

        // Leaving search clears the keyword and reloads the unfiltered list from page 1.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);

            keyword = "";
            paletteList.clear();
            pageIndex = 1;
            loadPaletteList();
        });
    }

    private void loadPaletteList() {
        hud.show();

        // Server-side filter for organisation "02", entries with StopFlag 0, and the current
        // user's client number, with values wrapped in '#' delimiters.
        String strWhere = String.format("OrgNum=#02# and StopFlag=0 and ClientNum=#%s#", StaticVariable.getUserNum());
        // Adds a name prefix match: "%%" in the format yields a literal '%', and '#' inside the
        // keyword is doubled before it is placed between the '#' delimiters. Example: keyword
        // "a#b" gives "Name like #a##b%#".
        if (!Utility.isObjectNull(keyword)) strWhere = String.format("%s and Name like #%s%%#", strWhere, keyword.replace("#", "##"));

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(apiResult.Data, JSONObject.class);
                // The total is read before the rows and is kept even when the page comes back
                // empty, so the load-more check uses the latest count.
                totalRecords = jsonObject.getIntValue("total");

                JSONArray recordList = jsonObject.getJSONArray("recordList");
                List<Map> list = recordList.toJavaList(Map.class);
                // Rows are appended at the end and pageIndex moves forward only when rows came
                // back, so an empty response never skips a page.
                if (list != null && list.size() > 0) {
                    paletteList.addAll(paletteList.size(), list);
                    pageIndex++;
                }

                // An empty result rebuilds the adapter through bindGridView instead of calling
                // setData on the old one.
                if (paletteList.size() > 0) {
                    adapter.setData(paletteList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();

            }
        });
    }

    private void bindGridView() {
        // The adapter reads the fields "fileUrl", "l", "a", "b", "name", "subItemCount",
        // "createTime" and "number" from each record map.
        adapter = new CommonAdapter<Map>(context, R.layout.layout_palettelist_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                ImageView imageView = holder.getView(R.id.imageView);
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    String filePath = Utility.myConvertToString(item.get("fileUrl"));
                    ClassFun.getInstance().imageFromUrl(imageView, filePath);
                } else {
                    // 没有图片时绘制纯色占位图并居中显示提示文字
                    int width = ConvertUtils.dp2px(150);
                    int height = ConvertUtils.dp2px(96);
                    Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    int bgColor = ColorUtils.getColor(R.color.gray_light);
                    String tipText;
                    Canvas canvas = new Canvas(myBitmap);
                    // A positive "l" value is treated as a stored colour: the Lab values are
                    // light-compensated, converted to the fill colour, and paired with the first
                    // tip text; otherwise the gray fill is kept and the second tip text is used.
                    if (Utility.myConvertDouble(item.get("l")) > 0) {
                        LAB lab = new LAB(ColorSpaceHelper.illuminant,
                                Utility.myConvertDouble(item.get("l")),
                                Utility.myConvertDouble(item.get("a")),
                                Utility.myConvertDouble(item.get("b")));
                        lab = ClassFun.getInstance().LightCompensate(lab, true);
                        bgColor = ColorSpaceHelper.getInstance().Lab2Color(lab);
                        tipText = "没有空间图";
                    } else {
                        tipText = "没有色卡";
                    }
                    canvas.drawColor(bgColor);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // The text colour is chosen from the background colour so the tip stays
                    // readable on any fill.
                    paint.setColor(Util.getTextColorForBackground(bgColor));
                    paint.setTextSize(ConvertUtils.sp2px(9));
                    Rect rect = new Rect();
                    paint.getTextBounds(tipText, 0, tipText.length(), rect);
                    int w = rect.width();
                    int h = rect.height();
                    // The x position centres the text width; the y value is a baseline, and adding
                    // half the text height centres the glyphs vertically. Example: a 450x288 px
                    // bitmap with 60x20 text draws at (195, 154).
                    canvas.drawText(tipText, (width - w) / 2, (height + h) / 2, paint);
                    imageView.setImageBitmap(myBitmap);
                }
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textsum, String.format("共有%s个色卡", Utility.myConvertInt(item.get("subItemCount"))));
                // The creation time goes through Utility.myConvertToLong before
                // TimeUtil.getTimeStr formats it.
                holder.setText(R.id.textcreatetime, String.format("%s", TimeUtil.getTimeStr(Utility.myConvertToLong(item.get("createTime")))));
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // Only the rows currently attached to the GridView are deselected, because
            // getChildCount counts visible children, not every item in the adapter.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);

            // The item is read from the adapter, so it is the same map object that is held in
            // paletteList.
            Map map = (Map) parent.getAdapter().getItem(position);
            String paletteNum = Utility.myConvertToString(map.get("number"));
            getMainActivity().openPaletteDetailFragment(paletteNum);
        });
    }

    /**
     * Creates an empty palette with the given name for the current user, then reloads the list
     * from page 1 so the new entry appears.
     */
    private void saveFavority(String palettename) {
        JSONObject newMain = new JSONObject();
        // ID 0, an empty Number and an empty "sub" list describe a new record with no colour
        // cards; the server's reply supplies the number.
        newMain.put("ID", 0);
        newMain.put("Number", "");
        newMain.put("Name", palettename);
        newMain.put("OrgNum", "02");
        newMain.put("ClientNum", StaticVariable.getUserNum());
        newMain.put("FileUrl", "");
        newMain.put("Remark", "");
        newMain.put("StopFlag", false);
        newMain.put("CreateTime", System.currentTimeMillis());

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        // The double-brace initializer creates an anonymous JSONObject subclass holding the main
        // record and its empty sub-item list.
        JSONObject paramJson = new JSONObject() {{
            put("main", newMain);
            put("sub", new ArrayList<JSONObject>());
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", paramJson, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                // A successful HTTP call can still carry a non-zero Errno; only Errno 0 is treated
                // as created.
                if (apiResult.Errno == 0) {
                    JSONObject jsonObject = JSONObject.parseObject(apiResult.Data, JSONObject.class);
                    // The name and the server-assigned number are saved in shared preferences
                    // under the "lastSavePattan" keys, where other screens can read them.
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", palettename);
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", jsonObject.getString("number"));

                    paletteList.clear();
                    pageIndex = 1;
                    loadPaletteList();
                } else {
                    ToastUtility.showShort("新建调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();

                ToastUtility.showShort("新建调色板发生错误！" + apiResult.Errmsg);
            }
        });
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_palette;
    }

    /**
     * Declares a callback for closing a modal fragment, with a flag asking the previous screen to
     * refresh.
     */
    public interface ColorPaletteFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean refreshPrevious);
    }
}
