/*
 * Lists the colour card types the server offers, marks each one by comparing it with the card
 * types stored locally, and downloads the chosen ones into local SQLite storage one after another.
 * The server list comes either from the StaticVariable cache or from loadData, and bindDataView
 * turns it into cardTypeList rows grouped under brand headers. Item clicks and the select-all
 * button change each row's "isChecked" flag in place and then redraw the list. syncColorCard
 * collects the checked rows and starts download, which moves through them with dowloadCount. When
 * every card is done, downloadFinished saves the card type records, reloads the local list and
 * rebuilds the view.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CardTypeAdapter;
import com.smart.android.ourstuccocolor.adapters.Category;
import com.smart.android.ourstuccocolor.adapters.CategoryAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.BadgeUtils;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class UpdateColorCardActivity extends BaseActivity {
    /**
     * One field holds two HUDs: loadData's indeterminate spinner and the pie progress HUD that
     * syncColorCard creates. onDestroy dismisses whichever one is showing.
     */
    private KProgressHUD hud;

    /**
     * Card types stored in SQLite, read in initView and read again after downloads; isDownloaded
     * compares server rows against this list.
     */
    private List<JSONObject> localCardTypeList;
    /**
     * Raw server records, kept in StaticVariable so reopening the screen skips the network
     * request.
     */
    private List<JSONObject> serverCardTypeList;
    /**
     * Display rows built from the server list; bindDataView rebuilds them only when this list is
     * empty.
     */
    private List<JSONObject> cardTypeList;

    private CategoryAdapter mCategoryAdapter;
    private ListView listView;

    /**
     * State of the select-all button: false means the next press checks rows and true means it
     * unchecks them.
     */
    private boolean isSelAll;

    /**
     * Index, within the list passed to download, of the card being downloaded; set to 0 before a
     * run starts and again on failure.
     */
    private int dowloadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatecolorcard);

        setTitle("同步色彩库");
        showBackwardView("返回", true);
        showShareView("全选", true);

        if(Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")){
            BadgeUtils.setCount(0, this);//设置角标
        }

        cardTypeList = new ArrayList<>();

        initView();

        // May still hold the records from an earlier visit to this screen, in which case no
        // request is made.
        serverCardTypeList = StaticVariable.getServerCardTypeList();

        if (serverCardTypeList == null || serverCardTypeList.size() == 0){
            loadData();
        }else{
            bindDataView();
        }

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onBackward() {
        // RESULT_OK is returned on back whether or not anything was downloaded.
        setResult(RESULT_OK);
        super.onBackward();
    }

    private void initView(){
        listView = findViewById(R.id.listview);

        // Must be loaded before bindDataView runs, because isDownloaded reads it to set each row's
        // state.
        localCardTypeList = SqlLiteHelper.getInstance(this).getCardTypeList();

        findViewById(R.id.btn_start).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                syncColorCard();
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                choiceCards();
            }
        });
    }

    private void loadData(){
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在更新色卡...");
        hud.show();
        // Requests page 1 with up to 200 records, sorted by OrderBy.
        PagerFilter filter = new PagerFilter(){{
            setStrWhere("OrgNum=#" + "02" + "# and StopFlag=0");
            setSortField("OrderBy");
            setSortDirection(0);
            setPageSize(200);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("Gy_CardType", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                hud.dismiss();

                // response.Data is expected to be a JSON object whose "recordList" array holds the
                // card type records.
                JSONObject jsonObject = JSON.parseObject(response.Data, JSONObject.class);
                serverCardTypeList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);

                if(serverCardTypeList == null || serverCardTypeList.size() == 0){
                    ToastUtility.showShort("没有可供下载的色卡！");
                }else{
                    // The list is cached only when it is non-empty, so an empty result leads to a
                    // fresh request on the next visit.
                    StaticVariable.setServerCardTypeList(serverCardTypeList);

                    bindDataView();
                }
            }

            @Override
            public void failure(ApiResult error) {
                hud.dismiss();
                ToastUtility.showShort(error.Errmsg);
            }
        });
    }

    private void bindDataView(){
        /*** 创建Category示例  开始 ***/
        mCategoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject category, int position, View convertView, ViewGroup parent) {
                // A header view is reused when the list recycles one and inflated only when none
                // is given.
                if(convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.layout_brand_title, null);
                ((TextView) convertView.findViewById(R.id.texttitle)).setText(category.getString("brandName"));
                String brandLogo = category.getString("brandLogo");
                ImageView imageView = convertView.findViewById(R.id.imagelogo);
                if(Utility.isObjectNull(brandLogo)){
                    imageView.setImageResource(R.mipmap.ic_launcher);
                }else {
                    Bitmap myBitmap = null;
                    try {
                        // For brandLogo "abc" this opens "brand/abc.png" from the assets. A
                        // missing file (IOException) or an undecodable image leaves myBitmap null,
                        // which falls back to the launcher icon.
                        String brandLogoPath = String.format("brand/%s.png", brandLogo);
                        InputStream in = getAssets().open(brandLogoPath);
                        myBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                    if(myBitmap == null){
                        imageView.setImageResource(R.mipmap.ic_launcher);
                    }else{
                        imageView.setImageBitmap(myBitmap);
                    }
                }
                return convertView;
            }
        };
        /*** 创建Category示例  结束 ***/

        /*** 创建Item数据 开始 ***/
        // 保存品牌信息，先去重后绑定
        LinkedHashSet<JSONObject> brands = new LinkedHashSet<>();

        // The list is built only while cardTypeList is empty. downloadFinished empties it first,
        // so the rebuilt list shows the new download states.
        if(cardTypeList.isEmpty()){
            // Each server record is read as a Map. Records with stopFlag true have their colour
            // data and their card type record deleted locally, and they get no row and no brand
            // entry.
            for (Map<String,Object> cardType: serverCardTypeList
            ) {
                if(Utility.myConvertBool(cardType.get("stopFlag")))
                {
                    SqlLiteHelper.getInstance(this).deleteAllColorCardData(Utility.myConvertToString(cardType.get("number")));
                    SqlLiteHelper.getInstance(this).deleteCardType(Utility.myConvertToString(cardType.get("number")));
                    continue;
                }
                JSONObject newCardType = new JSONObject();
                newCardType.put("number", cardType.get("number"));
                newCardType.put("logo", cardType.get("logo"));
                newCardType.put("name", cardType.get("name"));
                newCardType.put("brandNum", cardType.get("brandNum"));
                newCardType.put("brandName", cardType.get("brandName"));
                newCardType.put("brandLogo", cardType.get("brandLogo"));
                newCardType.put("count", cardType.get("cardCount"));
                newCardType.put("orderby",cardType.get("orderBy"));
                // isDownload is 0, 1 or 2 (see isDownloaded). Only state 2 starts checked: with
                // local version 3 and server version 4 the result is 2, so that card is
                // preselected for update.
                int isDownload = isDownloaded(cardType.get("number"), cardType.get("version"));
                newCardType.put("isDownload", isDownload);
                newCardType.put("isChecked", isDownload==2);
                newCardType.put("version", cardType.get("version"));
                cardTypeList.add(newCardType);

                // The brand entry holds only name, number and logo, so cards of the same brand
                // yield equal objects, and the LinkedHashSet keeps one of them in first-seen
                // order.
                JSONObject newBrand = new JSONObject();
                newBrand.put("brandName", newCardType.get("brandName"));
                newBrand.put("brandNum", newCardType.get("brandNum"));
                newBrand.put("brandLogo", newCardType.get("brandLogo"));
                brands.add(newBrand);
            }
        }

        for(JSONObject brand : brands){
            // Each brand header gets an adapter over just that brand's rows. These are the same
            // JSONObject instances held in cardTypeList, so flag changes made through either one
            // show up in both.
            mCategoryAdapter.addCategory(brand, new CardTypeAdapter(this, getBrandCardType(brand.getString("brandNum"))));
        }

        // 添加到ListView
        listView.setAdapter(mCategoryAdapter);
        // 设置Item的点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks on brand header rows are ignored.
            if(parent.getAdapter().getItem(position).getClass().equals(Category.class)){
                return;
            }
            JSONObject item = (JSONObject)parent.getAdapter().getItem(position);
            // Checking a card that is already downloaded needs confirmation: "确定" checks it and
            // "取消" leaves it unchecked. Every other click simply flips isChecked.
            if(item != null && item.getIntValue("isDownload") == 1 && !item.getBooleanValue("isChecked")){
                new MyAlertDialog(UpdateColorCardActivity.this).builder().setTitle("选择色卡品牌")
                        .setMsg("该品牌色已经完成下载，重新下载会影响更新速度，是否确定要重新下载？")
                        .setPositiveButton("确定",v -> {
                            item.put("isChecked",true);
                            mCategoryAdapter.notifyDataSetChanged();
                        }).setNegativeButton("取消",v -> {
                            item.put("isChecked",false);
                            mCategoryAdapter.notifyDataSetChanged();
                        }).show();
            }else{
                item.put("isChecked",!item.getBooleanValue("isChecked"));
                mCategoryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A linear scan that keeps the order of cardTypeList and returns the same row objects, not
     * copies.
     */
    private List<JSONObject> getBrandCardType(String brandNum){
        List<JSONObject> brandCardTypes = new ArrayList<>();
        for(JSONObject cardType: cardTypeList){
            if(brandNum.equals(cardType.getString("brandNum"))){
                brandCardTypes.add(cardType);
            }
        }
        return brandCardTypes;
    }

    /**
     * 判断是否已经下载
     * @param cardTypeNum 服务器色卡的编号
     * @param version 服务器色卡的版本号
     * @return 0：未下载 1：已下载 2：有更新
     */
    private int isDownloaded(Object cardTypeNum, Object version){
        if (localCardTypeList != null && localCardTypeList.size() != 0){
            for(JSONObject localCardType : localCardTypeList){
                if(localCardType.getString("number").equals(cardTypeNum)){
                    if(localCardType.getIntValue("version")<Utility.myConvertInt(version)){
                        return 2;
                    }
                    if(SqlLiteHelper.getInstance(this).getCounts(Utility.myConvertToString(cardTypeNum))==0){
                        return 0;
                    }else{
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * On select-all, every unchecked row whose isDownload is not 1 becomes checked, and rows
     * already downloaded keep their current flag. On deselect-all, every row is unchecked.
     */
    private void choiceCards(){
        if(cardTypeList == null || cardTypeList.size() == 0){
            ToastUtility.showShort("获取色卡信息发生错误，请检查网络是否正常");
            return;
        }
        for(int i = 0; i < cardTypeList.size(); i++){
            JSONObject cardType = cardTypeList.get(i);
            if(!isSelAll){
                if(!cardType.getBooleanValue("isChecked") && cardType.getIntValue("isDownload")!=1){
                    cardType.put("isChecked",true);
                }
            }else{
                cardType.put("isChecked",false);
            }
        }

        // The button label shows the action its next press will take.
        if(isSelAll){
            showShareView("全选", true);
        }else{
            showShareView("全消", true);
        }

        isSelAll = !isSelAll;
        mCategoryAdapter.notifyDataSetChanged();
    }

    private void syncColorCard(){
        if(cardTypeList == null || cardTypeList.size() == 0 ){
            ToastUtility.showShort("获取色卡信息发生错误，请检查网络是否正常");
            return;
        }

        // A separate list is collected here, so the later cardTypeList.clear() in downloadFinished
        // does not empty the cards being downloaded.
        List<JSONObject> choiceCardTypeList = new ArrayList<>();
        for(int i = 0; i < cardTypeList.size(); i++){
            if(cardTypeList.get(i).getBooleanValue("isChecked")){
                choiceCardTypeList.add(cardTypeList.get(i));
            }
        }

        if(choiceCardTypeList.size() == 0){
            ToastUtility.showShort("请选择需要下载的色卡品牌");
            return;
        }

        String msg = "更新色卡的整个过程大概需要 3~5 分钟，请耐心等待，是否确定现在就要更新？";
        // More than five selected cards get a warning message that shows the count, for example "6
        // 套色卡".
        if(choiceCardTypeList.size() > 5){
            msg = String.format("您一次性选择下载 %s 套色卡，这有可能由于下载时间过长而导致更新失败。是否确定现在就要更新？", choiceCardTypeList.size());
        }
        new MyAlertDialog(UpdateColorCardActivity.this).builder().setTitle("更新色卡")
                .setMsg(msg).setPositiveButton("是", v -> {
                    // The HUD is only created here; download sets its maximum and label and shows
                    // it for each card.
                    hud = KProgressHUD.create(UpdateColorCardActivity.this)
                            .setStyle(KProgressHUD.Style.PIE_DETERMINATE).setSize(180,90);
                    dowloadCount = 0;
                    download(choiceCardTypeList);
                }).setNegativeButton("否", v -> {}).show();
    }

    private void download(List<JSONObject> cardTypes){
        // The chain ends once the index passes the last card; only this path calls
        // downloadFinished.
        if(dowloadCount >= cardTypes.size()){
            downloadFinished(cardTypes);
            if(hud != null && hud.isShowing()) {
                if (!isFinishing() && !isDestroyed()) {
                    hud.dismiss();
                }
            }
            return;
        }

        JSONObject cardType = cardTypes.get(dowloadCount);
        // The progress maximum is count/100+1 pages: 250 gives 3, and 200 also gives 3 because of
        // integer division.
        int pageMax = cardType.getIntValue("count")/100+1;
        if(hud != null){
            // Guards like this one keep the HUD from being touched once the activity is finishing
            // or destroyed.
            if(!isFinishing() && !isDestroyed()) {
                hud.setMaxProgress(pageMax);
                hud.setDetailsLabel(String.format("正在更新 %s...", cardType.getString("name")));
                hud.show();
            }
        }

        // The success callback may arrive more than once, and each call updates progress from
        // pageIndex. The chain moves to the next card only when the reported totalRecord equals
        // the card's count.
        SqlLiteHelper.getInstance(this).updateDatabase(cardType.getString("number"), new IMapCallBack() {
            @Override
            public void success(Map map) {
                if (hud != null && hud.isShowing()) {
                    if(!isFinishing() && !isDestroyed()) {
                        hud.setProgress(Utility.myConvertInt(map.get("pageIndex")));
                    }
                }
                if (cardType.getIntValue("count") == Utility.myConvertInt(map.get("totalRecord"))) {
                    if(hud != null && hud.isShowing()) {
                        if(!isFinishing() && !isDestroyed()) {
                            // The HUD is dismissed here and shown again by the recursive call for
                            // the next card.
                            hud.dismiss();
                        }
                    }
                    dowloadCount++;
                    download(cardTypes);
                }
            }

            @Override
            public void failure(String msg) {
                ToastUtility.showShort(msg);
                // A failure stops the chain and resets the index. downloadFinished is not called,
                // so no card type records are updated for that run.
                dowloadCount = 0;
                if(hud != null && hud.isShowing()) {
                    if(!isFinishing() && !isDestroyed()) {
                        hud.dismiss();
                    }
                }
            }
        });
    }

    /**
     * updateCardType stores each downloaded card's record, including its version. The local list
     * is then reloaded, so isDownloaded sees the new versions when bindDataView rebuilds the
     * cleared rows.
     */
    private void downloadFinished(List<JSONObject> cardTypes){
        for (JSONObject cardType:cardTypes
        ) {
            SqlLiteHelper.getInstance(this).updateCardType(cardType);
        }
        localCardTypeList = SqlLiteHelper.getInstance(this).getCardTypeList();
        cardTypeList.clear();
        bindDataView();
        // The filter prompt appears only when a saved filter list exists and its size differs from
        // the new local card count.
        List<JSONObject> filterCardTypeList = StaticVariable.getLocalCardTypeList();
        StaticVariable.setIsColorCardReady(true);
        isSelAll = false;
        showShareView("全选", true);
        if(filterCardTypeList.size() != 0 && filterCardTypeList.size() != localCardTypeList.size()){
            addCardToFilter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here covers a HUD still showing when the activity is destroyed in the middle
        // of a download.
        if(hud!= null && hud.isShowing()){
            hud.dismiss();
        }
    }

    private void addCardToFilter(){
        new MyAlertDialog(UpdateColorCardActivity.this).builder().setTitle("更新色卡成功")
                .setMsg("您选择的色卡已经更新完毕。如需色卡生效，还须将相关色卡加入筛选, 是否现在就进行设置？")
                .setPositiveButton("确定", v -> {
                    Intent intent = new Intent(UpdateColorCardActivity.this, CardTypeFilterActivity.class);
                    // The whole reloaded local card type list is passed as a JSON string, together
                    // with a flag asking the filter screen to save its selection.
                    intent.putExtra("allCardTypeList", JSON.toJSONString(localCardTypeList));
                    intent.putExtra("isSaveFilter", true);
                    startActivity(intent);
                }).setNegativeButton("取消", v -> {})
                .show();
    }
}
