/*
 * Shows one palette's detail screen. loadPaletteDetail fetches the palette's rows, and every row
 * repeats the palette's main fields and adds one color card's fields. Row 0 becomes paletteMain
 * and all rows fill a grid of swatches. Each user action (remark edit, rename, clone, delete
 * palette or card, set a card's usage label, upload an effect image, share, order the sample
 * service) sends an API or object-storage request. Its callback then patches paletteList in place,
 * reloads, or closes the modal with a refresh flag. paletteList, paletteMain, hud and
 * isNeedReflashed are shared by all these callbacks, and a receiver registered in onResume marks
 * the palette as shared when a share broadcast arrives.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.CameraPreviewActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.ColouredServiceActivity;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.api.TextWatcherAdapter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.base.GridViewForScrollView;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.AlbumPhoto;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ImageHander;
import com.smart.android.ourstuccocolor.modules.ImageUtil;
import com.smart.android.ourstuccocolor.modules.OssObj;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Uses the inherited context, self, fragmentManager and getMainActivity() for every dialog, toast
 * and HUD, and to close itself as a modal.
 */
public class PaletteDetailFragment extends BaseFragment {

    /**
     * Palette number given through setArgs. It is the only key used to query the palette's rows,
     * so it must be set before init runs.
     */
    private String paletteNum;
    /**
     * Loaded rows, one per color card. Each row repeats the main palette fields (name, remark,
     * fileUrl, number, isShared) and adds sub fields such as subId, l, a, b, sampleName and
     * subRemark. It is null until the first load succeeds.
     */
    private List<JSONObject> paletteList;
    /**
     * Main palette record: row 0 after a load or a local edit, or the object the server returns
     * after a card is deleted. While it is null, most action handlers return without doing
     * anything.
     */
    private Map paletteMain;
    /**
     * Delete mode for the grid, toggled by the delete button and by a long press. While it is
     * true, tapping a swatch asks to delete that card instead of editing its label.
     */
    private boolean isShowDelete = false;
    private CommonAdapter<JSONObject> adapter;
    /**
     * True when the remark box differs from paletteMain's stored remark. The back button and the
     * add-picture action then save the remark silently first.
     */
    private boolean isEdited = false;
    /**
     * Single HUD slot. Each long operation replaces it with a new HUD labelled for its task, so
     * onDetach can only dismiss the most recent one.
     */
    private KProgressHUD hud;

    private ImageView imageView;
    private TextView textremark;
    private GridViewForScrollView gridview;
    private RelativeLayout linedelopt;
    private TextView btn_delecoloritem;
    /**
     * Passed to closeModalFragment on the way back. Any successful save, deletion, copy or upload
     * sets it so the previous screen reloads.
     */
    private boolean isNeedReflashed = false;
    /**
     * Kept in a field so onResume registers the receiver at most once and onDetach can unregister
     * it.
     */
    private ShareReceiver receiver;

    @Override
    protected int layoutId() {
        return R.layout.fragment_palettedetail;
    }

    @Override
    protected void init() {
        setTitle("调色板详情");
        enableLeftButton("返回", 0);
        enableRightButton("调色", 0);

        // The HUD must exist before loadPaletteDetail calls show() on it.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // initView runs before the load because the load callback's bindGridView writes into the
        // views that initView looks up.
        initView();

        loadPaletteDetail();
    }

    @Override
    protected void navLeftClicked() {
        // The remark save is only started here. The modal closes right away without waiting for
        // the response, and isNeedReflashed is set beforehand so the previous screen reloads
        // whatever the save's outcome.
        if (paletteMain != null && isEdited) {
            KeyboardUtils.hideSoftInput(getView());
            isNeedReflashed = true;
            savePalette(paletteMain, "remark", textremark.getText().toString(), true);
        }
        getMainActivity().closeModalFragment(self, isNeedReflashed);
    }

    @Override
    protected void navRightClicked() {
        KeyboardUtils.hideSoftInput(getView());

        // checkCanOrder reads the palette number from paletteMain, so ordering does nothing before
        // the first load.
        if (paletteMain == null) {
            return;
        }

        // Three outcomes: no existing order leads to orderColouredService; a request error with a
        // message shows that message; a null or empty error (an order already exists) shows the
        // "cannot apply twice" dialog.
        checkCanOrder(new IMapCallBack() {
            @Override
            public void success(Map map) {
                orderColouredService();
            }

            @Override
            public void failure(String error) {
                if (!Utility.isObjectNull(error)) {
                    ToastUtility.showShort(error);
                } else {
                    new MyAlertDialog(context).builder().setTitle("订购服务")
                            .setMsg("该调色板已经申请过调色服务，不能重复申请。 您可以将此调色板克隆为一个新调色板再重新申请调色服务!")
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                }
            }
        });

    }

    //#region interface
    public interface ColorPaletteDetailFragmentDelegate {
        void closeModalFragment(Fragment f, boolean refreshPrevious);

        void openColorDetail(ColorCard colorCard);
    }
    //#endregion

    public void setArgs(final String palNum) {
        // Must be called before the fragment's init, because loadPaletteDetail formats this value
        // into its filter.
        paletteNum = palNum;
    }

    private void initView() {
        // getView() must already return the inflated layout, so this method only works after the
        // view has been created.
        imageView = getView().findViewById(R.id.imageView);

        textremark = getView().findViewById(R.id.textremark);
        linedelopt = getView().findViewById(R.id.linedelopt);
        btn_delecoloritem = getView().findViewById(R.id.btn_delecoloritem);

        btn_delecoloritem.setOnClickListener((v) -> {
            // There is nothing to delete before rows load. This toggle mirrors the long-press
            // handler in bindGridView, and both must keep the label, text color and adapter flag
            // in step.
            if (paletteList == null || paletteList.size() == 0) {
                return;
            }

            isShowDelete = !isShowDelete;
            if (isShowDelete) {
                btn_delecoloritem.setText("取消");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_blue));
            } else {
                btn_delecoloritem.setText("删除色卡");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_red));
            }
            adapter.setIsShowDelete(isShowDelete);
        });

        textremark.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Before the palette loads, typing does not count as an edit.
                if (paletteMain == null) {
                    isEdited = false;
                } else {
                    // Typing the original text back clears the flag. bindGridView's setText also
                    // runs this watcher, after paletteMain is set, so a fresh load normally leaves
                    // isEdited false.
                    isEdited = !s.toString().equals(paletteMain.get("remark"));
                }
            }
        });

        MyOneLineView btn_addPic = getView().findViewById(R.id.btn_addPic);
        MyOneLineView btn_del = getView().findViewById(R.id.btn_del);
        MyOneLineView btn_rename = getView().findViewById(R.id.btn_rename);
        MyOneLineView btn_send = getView().findViewById(R.id.btn_send);
        MyOneLineView btn_copy = getView().findViewById(R.id.btn_copy);

        btn_send.init(R.mipmap.icon_order, "分享调色板");
        btn_send.setOnRootClickListener((v) -> {
            // From API 33 the share runs without asking. Below that, WRITE_EXTERNAL_STORAGE is
            // requested first and sharePalettePermission continues the share once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sharePalette();
            } else {
                sharePalettePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }, 0);

        btn_addPic.init(R.mipmap.item_add, "增加效果图");
        btn_addPic.setOnRootClickListener((v) -> {
            KeyboardUtils.hideSoftInput(v);

            showPic();
        }, 1);

        btn_del.init(R.mipmap.item_del, "删除调色板");
        btn_del.setOnRootClickListener((v) -> {
            KeyboardUtils.hideSoftInput(v);

            // del reads paletteMain's id, so the confirmation is only offered after a load.
            if (paletteMain == null) {
                return;
            }

            new MyAlertDialog(context).builder().setTitle("删除调色板").setMsg("删除后，数据将不可恢复，是否确定要删除该调色板")
                    .setPositiveButton("确定", (view) -> del())
                    .setNegativeButton("取消", (view) -> {
                    }).show();
        }, 2);

        btn_rename.init(R.mipmap.inco_rename, "重命名调色板");
        btn_rename.setOnRootClickListener((v) -> {
            KeyboardUtils.hideSoftInput(v);
            rename();
        }, 3);

        btn_copy.init(R.mipmap.item_copy, "克隆为新调色板");
        btn_copy.setOnRootClickListener((v) -> {
            KeyboardUtils.hideSoftInput(v);
            copy();
        }, 4);

        // Only looked up here. The adapter and the click handlers are attached in bindGridView
        // once the data has arrived.
        gridview = getView().findViewById(R.id.gridview);
    }

    private void loadPaletteDetail() {
        hud.show();

        // Where-clause in the API's filter syntax: the palette number between # marks and
        // StopFlag=0. Only page 1 with up to 50 rows is requested, so cards beyond the 50th are
        // not shown.
        final String strWhere = String.format("Number=#%s# and StopFlag=0", paletteNum);

        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("SubId");
            setSortDirection(0);
            setPageSize(50);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_PaletteMain", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                // result.Data is a JSON string whose recordList array holds the rows; each row is
                // kept as a JSONObject.
                JSONObject jsonRet = JSONObject.parseObject(result.Data, JSONObject.class);
                paletteList = jsonRet.getJSONArray("recordList").toJavaList(JSONObject.class);

                // An empty result means the palette no longer exists. The modal closes without
                // asking the previous screen to refresh.
                if (paletteList == null || paletteList.size() <= 0) {
                    ToastUtility.showShort("该调色板可能已被删除！");
                    getMainActivity().closeModalFragment(self, false);
                    return;
                }

                // Every row repeats the main fields, so row 0 serves as the palette record and its
                // name becomes the title.
                paletteMain = paletteList.get(0);
                setTitle(Utility.myConvertToString(paletteMain.get("name")));
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                ToastUtility.showLong("查询调色板发生错误！" + result.Errmsg);
                getMainActivity().closeModalFragment(self, false);
            }
        });
    }

    private void bindGridView() {
        // Setting the text fires the remark watcher, which now compares against this same
        // paletteMain and resets isEdited.
        textremark.setText(Utility.myConvertToString(paletteMain.get("remark")));

        //效果图
        if (Utility.isObjectNull(paletteMain.get("fileUrl"))) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(paletteMain.get("fileUrl")));

            // The URL is read again at click time, so after an image replacement the enlarged view
            // shows the new file.
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    ImageUtil.viewBigImage(context, Utility.myConvertToString(paletteMain.get("fileUrl")));
                }
            });
        }

        // A cardId of 0 on row 0 means the palette has no cards. An existing adapter from an
        // earlier bind is emptied, and the delete bar is hidden.
        if (Utility.myConvertInt(paletteMain.get("cardId")) == 0) {
            if (adapter != null) {
                adapter.setData(new ArrayList<JSONObject>());
            }

            linedelopt.setVisibility(View.GONE);
            return;
        }

        // A new adapter is built on every bind. convert fills one grid cell per row, in
        // paletteList order.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                TextView textname = holder.getView(R.id.textname);
                TextView texthex = holder.getView(R.id.texthex);
                TextView textcardtype = holder.getView(R.id.textcardtype);
                TextView textremark = holder.getView(R.id.textremark);

                textname.setText(item.getString("sampleName"));

                // The swatch fill uses the light-compensated LAB value, while the hex text comes
                // from the raw LAB value, so the shown hex and the fill can differ.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, item.getDoubleValue("l"), item.getDoubleValue("a"), item.getDoubleValue("b"));
                int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
                String colorStr = ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase();

                //可以进行小罐漆调色
                if (Utility.myConvertBool(item.get("canTrial"))) {
                    // Cards that can be sampled show "brand-card type" and a blue status:
                    // supported while stopFlag is false, stopped otherwise. Other cards show the
                    // card type and the hex string, with a leading # added only if it is missing.
                    textcardtype.setText(String.format("%s-%s", item.getString("brandName"), item.getString("cardTypeName")));

                    if (!item.getBooleanValue("stopFlag")) {
                        texthex.setText("支持小罐漆");
                    } else {
                        texthex.setText("已停用");
                    }

                    texthex.setTextColor(context.getColor(R.color.material_blue));
                } else {
                    textcardtype.setText(item.getString("cardTypeName"));

                    if (!Utility.isObjectNull(colorStr)) {
                        texthex.setText(colorStr.startsWith("#") ? colorStr : ("#" + colorStr));
                        texthex.setTextColor(context.getColor(R.color.colorPrimaryDark));
                    }
                }

                // The swatch background is only set when the LAB value produced a non-empty hex
                // string.
                if (!Utility.isObjectNull(colorStr)) {
                    LinearLayout imagecolor = holder.getView(R.id.imagecolor);
                    imagecolor.setBackgroundColor(color);
                }

                // The usage label is drawn in a text color picked for contrast against the swatch
                // color.
                if (!Utility.isObjectNull(item.get("subRemark"))) {
                    textremark.setVisibility(View.VISIBLE);
                    textremark.setText(Utility.myConvertToString(item.get("subRemark")));
                    textremark.setTextColor(Util.getTextColorForBackground(color));
                }
            }
        };

        adapter.setData(paletteList);
        gridview.setAdapter(adapter);

        // position indexes paletteList, because the adapter's data is that list. In normal mode an
        // unlabelled card opens the label picker and a labelled one offers "view card" or "change
        // label". In delete mode a confirmation leads to deleteColor(position).
        gridview.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            KeyboardUtils.hideSoftInput(view);
            final JSONObject jitem = (JSONObject) parent.getAdapter().getItem(position);

            if (!isShowDelete) {
                if (Utility.isObjectNull(jitem.get("subRemark"))) {
                    showRemakDialog(position);
                } else {
                    new MyAlertDialog(context).builder().setTitle("请选择")
                            .setMsg("您可以查看色卡详情或修改色卡的应用对象")
                            .setPositiveButton("查看色卡", (v) -> viewColorDetail(jitem))
                            .setNegativeButton("修改对象", (v) -> showRemakDialog(position))
                            .show();
                }
            } else {
                new MyAlertDialog(context).builder().setTitle("删除色卡")
                        .setMsg("删除此色卡后，数据将不可恢复，是否确定要删除？")
                        .setPositiveButton("确定", (v) -> deleteColor(position))
                        .setNegativeButton("取消", (v) -> {
                        }).show();

                adapter.setIsShowDelete(isShowDelete);
            }
        });

        // Returning true consumes the long press, so the same gesture does not also fire the item
        // click above.
        gridview.setOnItemLongClickListener((parent, view, position, id) -> {
            isShowDelete = !isShowDelete;
            if (isShowDelete) {
                btn_delecoloritem.setText("取消");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_blue));
            } else {
                btn_delecoloritem.setText("删除色卡");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_red));
            }

            adapter.setIsShowDelete(isShowDelete);
            return true;
        });
    }

    private void del() {
        // Replaces the shared HUD with one labelled for deletion; the callbacks dismiss this
        // instance through the field.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在删除调色板...");
        hud.show();

        JSONObject jsonParam = new JSONObject() {{
            put("id", Utility.myConvertToString(paletteMain.get("id")));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain",
                "DeletePalette", jsonParam, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();

                        // Errno 0 is success. Storage cleanup only runs when the response Data
                        // reports isDelete true.
                        if (result.Errno == 0) {
                            ToastUtility.showShort("删除调色板成功！");

                            JSONObject jsonRet = JSONObject.parseObject(result.Data, JSONObject.class);
                            if (jsonRet.getBooleanValue("isDelete")) {
                                // The effect image is deleted under "tutue", using the stored URL
                                // minus its first 23 characters as the object path.
                                if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                                    final String ossFilrUrl = Utility.myConvertToString(paletteMain.get("fileUrl"));
                                    final String _path = ossFilrUrl.substring(23);

                                    OssObj.getInstance().deleteObject("tutue", _path, null);
                                }

                                // A shared palette also has an uploaded page at the same key that
                                // sharePalette writes. Its space and VR folders are removed by
                                // path only when spaceNum or vrRoomNum is set.
                                if (Utility.myConvertBool(paletteMain.get("isShared"))) {
                                    //删除分享的调色板页面
                                    String objectKey = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "02",
                                            StaticVariable.getUserNum(), paletteMain.get("number"));
                                    OssObj.getInstance().deleteObject("tutue-vr", objectKey, null);

                                    //删除分享的space
                                    if (!Utility.isObjectNull(paletteMain.get("spaceNum"))) {
                                        objectKey = String.format("%s/%s/Space/%s", "SmartColor", "02",
                                                paletteMain.get("number"));
                                        OssObj.getInstance().deleteObjectByPath("tutue-vr", objectKey, null);
                                    }

                                    //删除分享的vr
                                    if (!Utility.isObjectNull(paletteMain.get("vrRoomNum"))) {
                                        objectKey = String.format("VRRoom/%s/%s/%s", "SmartColor", "02",
                                                paletteMain.get("number"));
                                        OssObj.getInstance().deleteObjectByPath("tutue-vr", objectKey, null);
                                    }
                                }
                            }

                            // Closes with a refresh whenever Errno is 0, even when isDelete is
                            // false and no storage object was removed.
                            getMainActivity().closeModalFragment(self, true);
                        } else {
                            ToastUtility.showShort("删除调色板发生错误！");
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort("删除调色板发生错误！" + result.Errmsg);
                    }
                });
    }

    private void deleteColor(final int position) {
        // subId identifies the card row. A value of 0 means the row has no card, so no request is
        // sent.
        final int delId = Utility.myConvertInt(paletteList.get(position).get("subId"));
        if (delId == 0) {
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在删除调色卡...");
        hud.show();

        // The request carries the whole main record plus the sub id to remove.
        JSONObject jsonMain = new JSONObject() {{
            put("main", paletteMain);
            put("id", Utility.myConvertToString(delId));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain",
                "DeleteColorPalette", jsonMain, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();

                        if (result.Errno == 0) {
                            isNeedReflashed = true;

                            // Removes by index, so position must still point at the same row as
                            // when the dialog opened; the grid is rebound afterwards.
                            paletteList.remove(position);
                            if (paletteList.size() > 0) {
                                // The server returns the updated main record in Data. It replaces
                                // paletteMain even though it is not an element of paletteList; a
                                // later savePalette puts paletteMain back on row 0.
                                paletteMain = JSONObject.parseObject(result.Data, JSONObject.class);
                                setTitle(Utility.myConvertToString(paletteMain.get("name")));

                                adapter.setData(paletteList);
                                gridview.setAdapter(adapter);
                            } else {
                                // Removing the last card leaves an empty palette view, so the
                                // modal closes and asks for a refresh.
                                getMainActivity().closeModalFragment(self, true);
                            }
                        } else {
                            ToastUtility.showShort("删除色卡发生错误！");
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort("删除色卡发生错误！" + result.Errmsg);
                    }
                });
    }

    //复制为新调色板
    private void copy() {
        if (paletteMain == null) {
            return;
        }

        final MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入").setEditText("目标调色板名称");
        inputDialog.setPositiveButton("确认", (view) -> {
            // An empty name keeps the dialog open with a toast. A valid name starts the copy and
            // dismisses the dialog at once, without waiting for the server.
            if (Utility.isObjectNull(inputDialog.getResult())) {
                ToastUtility.showLong("目标调色板名称不能为空!");
                return;
            }

            KeyboardUtils.hideSoftInput(view);
            copyPalette(inputDialog.getResult());
            inputDialog.dismiss();
        }).setNegativeButton("取消", (v) -> {
            KeyboardUtils.hideSoftInput(v);
            inputDialog.dismiss();
        });

        inputDialog.show();
    }

    //重命名
    private void rename() {
        if (paletteMain == null) {
            return;
        }

        final MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder().setTitle("请输入")
                .setEditText(Utility.myConvertToString(paletteMain.get("name")));
        inputDialog.setPositiveButton("确认", (view) -> {
            if (Utility.isObjectNull(inputDialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }

            KeyboardUtils.hideSoftInput(view);
            // Saves only when the name actually changed. The save is not silent, so success
            // retitles the screen and reloads the rows.
            if (!inputDialog.getResult().equals(Utility.myConvertToString(paletteMain.get("name")))) {
                savePalette(paletteMain, "name", inputDialog.getResult(), false);
            }

            inputDialog.dismiss();
        }).setNegativeButton("取消", (view) -> {
            KeyboardUtils.hideSoftInput(view);
            inputDialog.dismiss();
        });
        inputDialog.show();
    }

    //复制
    private void copyPalette(final String name) {
        List<JSONObject> newSub = new ArrayList<>();
        JSONObject newMain = new JSONObject();
        // ID 0 and an empty Number ask the server to create a new palette. The response Data
        // carries the new palette, including its assigned number.
        newMain.put("ID", 0);
        newMain.put("Number", "");
        newMain.put("Name", name);
        newMain.put("OrgNum", "02");
        newMain.put("ClientNum", StaticVariable.getUserNum());
        newMain.put("CreateTime", System.currentTimeMillis());
        newMain.put("FileUrl", "");
        // The new palette's remark records the source palette's name, not the source's own remark.
        newMain.put("Remark", String.format("复制自调色板：%s", paletteMain.get("name")));
        newMain.put("StopFlag", false);
        newMain.put("IsShared", false);
        newMain.put("SpaceNum", "");
        newMain.put("VRRoomNum", "");

        for (JSONObject item : paletteList) {
            // Rows without a sampleNum have no card to copy and are skipped, so a palette without
            // cards is cloned with an empty sub list.
            if (Utility.isObjectNull(item.get("sampleNum"))) {
                continue;
            }

            JSONObject jsonSub = new JSONObject();
            jsonSub.put("MainId", 0);
            jsonSub.put("L", Utility.myConvertDouble(item.get("l")));
            jsonSub.put("A", Utility.myConvertDouble(item.get("a")));
            jsonSub.put("B", Utility.myConvertDouble(item.get("b")));
            jsonSub.put("hexString", Utility.myConvertToString(item.get("hexString")));
            jsonSub.put("Remark", Utility.myConvertToString(item.get("subRemark")));
            jsonSub.put("SampleNum", Utility.myConvertToString(item.get("sampleNum")));
            jsonSub.put("SampleName", Utility.myConvertToString(item.get("sampleName")));
            jsonSub.put("CardTypeName", Utility.myConvertToString(item.get("cardTypeName")));
            jsonSub.put("CardTypeNum", Utility.myConvertToString(item.get("cardTypeNum")));
            jsonSub.put("BrandName", Utility.myConvertToString(item.get("brandName")));
            jsonSub.put("CardId", Utility.myConvertInt(item.get("cardId")));
            jsonSub.put("FloorPrice", Utility.myConvertDouble(item.get("floorPrice")));

            newSub.add(jsonSub);
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在复制调色板...");
        hud.show();

        JSONObject jsonParam = new JSONObject() {{
            put("main", newMain);
            put("sub", newSub);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain",
                "AddPalette", jsonParam, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();

                        if (result.Errno == 0) {
                            isNeedReflashed = true;

                            JSONObject jsonRet = JSONObject.parseObject(result.Data, JSONObject.class);

                            if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                                // Prefix that stored effect-image URLs start with for this user.
                                // The object name is whatever follows it and one separator
                                // character.
                                final String ossFilrUrl = String.format("%s/%s/%s/paletten/%s", "https://images.example", "SmartColor",
                                        "02", StaticVariable.getUserNum());
                                // For example, if fileUrl is the prefix followed by "/P1-abc.jpg",
                                // _path is "P1-abc.jpg", and the source object becomes
                                // ".../paletten/<user>/P1-abc.jpg".
                                final String _path = Utility.myConvertToString(paletteMain.get("fileUrl")).substring(ossFilrUrl.length() + 1);

                                String copyObjectName = String.format("%s/%s/paletten/%s/%s", "SmartColor",
                                        "02", StaticVariable.getUserNum(), _path);
                                // The copied image is named after the new palette's number, giving
                                // "<number>.jpg" in the same user folder.
                                String newObjectName = String.format("%s/%s/paletten/%s/%s.jpg", "SmartColor",
                                        "02", StaticVariable.getUserNum(), Utility.myConvertToString(jsonRet.get("number")));

                                OssObj.getInstance().copyObject("tutue", copyObjectName,
                                        "tutue", newObjectName, new OssObj.OssCallBack() {
                                            @Override
                                            public void onSuccess(InputStream data) {
                                                String newFileUrl = String.format("%s/%s.jpg", ossFilrUrl, jsonRet.get("number"));

                                                // Silent save on the new palette. Since the target
                                                // is jsonRet and not paletteMain, savePalette leaves
                                                // this screen's rows untouched.
                                                savePalette(jsonRet, "fileUrl", newFileUrl, true);

                                                ToastUtility.showShort("复制调色板成功！");
                                                getMainActivity().closeModalFragment(self, true);
                                            }

                                            @Override
                                            public void onFailure(String error) {
                                                // The new palette already exists at this point. Only
                                                // the image copy failed, and the screen stays open.
                                                ToastUtility.showShort("复制调色板图片发生错误！");
                                            }
                                        });
                            } else {
                                ToastUtility.showShort("复制调色板成功！");
                                getMainActivity().closeModalFragment(self, true);
                            }
                        } else {
                            ToastUtility.showShort("复制调色板发生错误！");
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort("复制调色板发生错误！" + result.Errmsg);
                    }
                });
    }

    /**
     * Sends a copy of target with one field changed, as a PUT to App_PaletteMain. Local rows
     * change only after the server accepts and only when target is paletteMain. isSlient
     * suppresses the success path's title update, toast and reload, and also the error toasts.
     */
    private void savePalette(final Map target, final String field, final String newValue, final boolean isSlient) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");
        hud.show();

        // A JSON round trip through toString gives a separate object, so target itself stays
        // unchanged if the request fails.
        JSONObject jsonMain = JSONObject.parseObject(target.toString(), JSONObject.class);
        jsonMain.put(field, newValue);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteMain", jsonMain, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                if (result.Errno == 0) {
                    // 只有本页的调色板才更新本地数据（克隆出的新调色板不是）
                    if (target == paletteMain) {
                        // The field is written into every row because each row repeats the main
                        // fields; paletteMain is then set back to row 0.
                        for (int i = 0; i < paletteList.size(); i++) {
                            paletteList.get(i).put(field, newValue);
                        }

                        paletteMain = paletteList.get(0);
                        // The saved name and number are also stored in shared preferences under
                        // "lastSavePattan" and "lastSavePattanNum".
                        ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", Utility.myConvertToString(paletteMain.get("name")));
                        ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", Utility.myConvertToString(paletteMain.get("number")));
                    }

                    if (!isSlient) {
                        setTitle(Utility.myConvertToString(paletteMain.get("name")));
                        ToastUtility.showShort("保存调色板成功！");

                        // A full reload rebinds the title source, the image and the grid from the
                        // server's data.
                        loadPaletteDetail();
                    }

                    isNeedReflashed = true;
                } else {
                    if (!isSlient) {
                        ToastUtility.showShort("保存调色板发生错误！");
                    }
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                if (!isSlient) {
                    ToastUtility.showShort("保存调色板发生错误！" + result.Errmsg);
                }
            }
        });
    }

    private void orderColouredService() {
        // Only rows that have a locally stored card and are marked canTrial can be ordered.
        final List<Map> colouredList = getColouredList();

        // With 5 rows and 3 eligible, the dialog reports 2 colors that will be ignored. With 0
        // eligible only a toast is shown, and with all 5 eligible the service screen opens
        // directly.
        if (colouredList.size() == 0) {
            ToastUtility.showShort("该调色板没有可以进行小罐漆调色的色卡");
        } else if (colouredList.size() == paletteList.size()) {
            Intent intent = new Intent(context, ColouredServiceActivity.class);
            intent.putExtra("colouredList", (Serializable) colouredList);
            launcherColoured.launch(intent);
        } else {
            new MyAlertDialog(context).builder().setTitle("色卡不可打样")
                    .setMsg(String.format("您选择的调色板中有 %s 种颜色不可打样，可能是因为您没有下载相应的色卡，" +
                                    "该部份色卡将自动忽略。是否继续订购调色服务？",
                            (paletteList.size() - colouredList.size())))
                    .setPositiveButton("是", (view) -> {
                        Intent intent = new Intent(context, ColouredServiceActivity.class);
                        intent.putExtra("colouredList", (Serializable) colouredList);

                        launcherColoured.launch(intent);
                    })
                    .setNegativeButton("否", (view -> {
                    })).show();
        }
    }

    private void checkCanOrder(final IMapCallBack callBack) {
        // Looks up existing sample-service orders for this user and palette number. One result per
        // page is enough, because only the total count is read.
        final String strWhere = String.format("OrgNum=#%s# and ClientNum=#%s# and PaletteNum=#%s#",
                "02", StaticVariable.getUserNum(), paletteMain.get("number"));

        //检查是否已经申请过小罐漆调色服务，如果有则提示!
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(1);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_ColouredOrder", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject jsonFilter = JSONObject.parseObject(result.Data, JSONObject.class);

                // A total above 0 calls failure with a null message, which navRightClicked turns
                // into the "already applied" dialog.
                if (jsonFilter.getIntValue("total") > 0) {
                    callBack.failure(null);
                } else {
                    callBack.success(null);
                }
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    //region 上传效果图
    // 打开图库图片（Android 13 及以上）
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Result of the API 33+ system photo picker; the returned URI is turned into a file path
        // before the upload.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                String paiPicPath = AlbumPhoto.handleImgeOnKitKat(context, data.getData());
                if (!Utility.isObjectNull(paiPicPath)) {
                    savePhoto(paiPicPath);
                } else {
                    ToastUtility.showShort("打开图片发生错误!");
                }
            }
        }
    });

    // 打开图库图片
    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
        // OpenDocument returns a null URI when the user cancels, so nothing happens in that case.
        if (uri != null) {
            String paiPicPath = AlbumPhoto.handleImgeOnKitKat(context, uri);

            if (!Utility.isObjectNull(paiPicPath)) {
                savePhoto(paiPicPath);
            } else {
                ToastUtility.showShort("打开图片发生错误!");
            }
        }
    });

    // 拍照
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // The camera screen returns the saved image's path in the "ImagePath" extra. A
                // missing path is caught by savePhoto's own check.
                String paiPicPath = data.getStringExtra("ImagePath");
                savePhoto(paiPicPath);
            }
        }
    });

    // 相机权限
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Intent intent = new Intent(context, CameraPreviewActivity.class);
            takePhotoLauncher.launch(intent);
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相机");
        }
    });

    // 相册权限
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                openPhotoLauncher33.launch(intent);
            } else {
                openPhotoLauncher.launch(new String[]{"image/*"});
            }
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相册");
        }
    });

    // 分享调色板所需的存储权限
    private final ActivityResultLauncher<String> sharePalettePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            sharePalette();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
        }
    });

    // 订购调色服务
    private final ActivityResultLauncher<Intent> launcherColoured = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Only a completed order closes this screen, and no refresh is requested.
        if (result.getResultCode() == Activity.RESULT_OK) {
            getMainActivity().closeModalFragment(self, false);
        }
    });

    private void showPic() {
        if (paletteMain == null) {
            return;
        }

        // Saves an edited remark silently before choosing a picture, because the upload's
        // non-silent save reloads the screen and resets the remark box to the stored value.
        if (isEdited) {
            KeyboardUtils.hideSoftInput(getView());
            savePalette(paletteMain, "remark", textremark.getText().toString(), true);
        }

        addPic();
    }

    private void addPic() {
        // The album option asks for READ_MEDIA_IMAGES on API 33+ and READ_EXTERNAL_STORAGE below;
        // storagePermission then opens the matching picker.
        new ActionSheetDialog(context).builder().setTitle("请选择")
                .addSheetItem("从相册打开", null, (which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                })
                .addSheetItem("拍照获取", null, (which) -> {
                    cameraPermission.launch(Manifest.permission.CAMERA);
                })
                .show();
    }

    private void savePhoto(final String photoPath) {
        if (Utility.isObjectNull(photoPath)) {
            ToastUtility.showShort("请选择图片！");
            return;
        }

        // The photo is rotated upright from its orientation data and resized. A null bitmap means
        // the file could not be decoded, and the upload stops.
        Bitmap bitmap = ImageHander.ResizeImage(ClassFun.getInstance().adjustBitmapOritation(photoPath, true));

        if (bitmap == null) {
            ToastUtility.showLong("请选择图片");
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在上传图片...");
        hud.show();

        String markText = String.format("%s © 版权所有", getString(R.string.app_name));
        final Bitmap showBitmap = ImageUtil.drawTextToRightBottom(context, bitmap, markText, 9, Color.WHITE, 10, 10);
        final byte[] byts = ClassFun.getInstance().bitmap2Bytes(showBitmap);

        if (byts == null) {
            hud.dismiss();
            ToastUtility.showShort("上传图片错误！");
            return;
        }

        // The old URL is captured before the upload so that the old object can be deleted once the
        // new one is saved.
        final String oldImgUrl = Utility.myConvertToString(paletteMain.get("fileUrl"));
        // A 15-character random suffix gives each upload a new key, so the new image never
        // overwrites the one about to be deleted.
        final String fileName = String.format("%s-%s.jpg", paletteMain.get("number"), ClassFun.getInstance().getRandomString(15));
        final String objectKey = String.format("%s/%s/paletten/%s/%s", "SmartColor", "02", StaticVariable.getUserNum(), fileName);

        OssObj.getInstance().uploadObjecctAsync("tutue", objectKey, byts, "image/jpeg", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream data) {
                hud.dismiss();

                isNeedReflashed = true;

                imageView.setVisibility(View.VISIBLE);

                String fileUrl = String.format("%s/%s", "https://images.example", objectKey);
                ClassFun.getInstance().imageFromUrl(imageView, fileUrl);

                // The non-silent save stores the new URL on the server and then reloads the
                // screen.
                savePalette(paletteMain, "fileUrl", fileUrl, false);

                // Only when an older image existed: that object is deleted and the shared page is
                // rebuilt. fileUrl is set on paletteMain here because createHtml reads it and the
                // save above has not answered yet.
                if (oldImgUrl.length() > 0) {
                    String _path = oldImgUrl.substring(23);
                    OssObj.getInstance().deleteObject("tutue", _path, null);

                    paletteMain.put("fileUrl", fileUrl);
                    reBuildShareHtml();
                }
            }

            @Override
            public void onFailure(String error) {
                hud.dismiss();
                ToastUtility.showShort("上传图片失败, " + error);
            }
        });
    }
    //endregion

    //查看色卡详情
    private void viewColorDetail(final Map item) {
        ColorCard colorCard = null;

        // The local card database is tried first, by sample name; only a local miss leads to a
        // server query.
        if (!Utility.isObjectNull(item.get("sampleName"))) {
            colorCard = SqlLiteHelper.getInstance(context).getColorCard(Utility.myConvertToString(item.get("sampleName")));
        }

        if (colorCard == null) {
            // A row with l at or below 0 has no measured color, so there is nothing to look up on
            // the server.
            if (Utility.myConvertDouble(item.get("l")) > 0) {
                PagerFilter filter = new PagerFilter() {{
                    setStrWhere("Name=#" + item.get("sampleName") + "#");
                    setPageSize(1);
                    setPageIndex(1);
                }};

                // Reuses the HUD field as it stands, so its label is whatever the last operation
                // set.
                hud.show();
                ApiUtils.getInstance().request("App_ColorCard", "ListExtend", filter, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();

                        if (result.Errno == 0) {
                            JSONObject jsonRet = JSONObject.parseObject(result.Data, JSONObject.class);
                            List<ColorCard> list = jsonRet.getJSONArray("recordList").toJavaList(ColorCard.class);

                            if (list == null || list.size() == 0) {
                                ToastUtility.showShort("该色卡可能已被删除！");
                                return;
                            }

                            final ColorCard _cardItem = list.get(0);
                            // A stopFlag of 1 opens the card in the scan view for viewing only;
                            // other cards open the normal detail view.
                            if (_cardItem.getStopFlag() == 1) {
                                ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");

                                getMainActivity().openScanColorFragment(_cardItem);
                            } else {
                                getMainActivity().openColorDetail(_cardItem);
                            }
                        } else {
                            ToastUtility.showShort("查询色卡失败！");
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort("查询色卡失败！" + result.Errmsg);
                    }
                });
            } else {
                ToastUtility.showShort("该色卡没有详情内容");
            }
        } else {
            if (colorCard.getStopFlag() == 1) {
                ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                getMainActivity().openScanColorFragment(colorCard);
            } else {
                getMainActivity().openColorDetail(colorCard);
            }
        }
    }

    //region 标注对象

    /**
     * 显示色卡应用对方对话框
     */
    private void showRemakDialog(final int position) {
        // Position is 0-based, so the title shows position + 1; the first card reads as card 1.
        String title = String.format("请选择第 %s 块色卡适用对象", position + 1);

        // The preset labels save at once. The custom entry opens an input dialog that calls
        // saveSubRemark with the typed text.
        new ActionSheetDialog(context).builder()
                .setTitle(title)
                .addSheetItem("墙身", null, (which) -> saveSubRemark(position, "墙身"))
                .addSheetItem("天花", null, (which) -> saveSubRemark(position, "天花"))
                .addSheetItem("背景墙", null, (which) -> saveSubRemark(position, "背景墙"))
                .addSheetItem("地板", null, (which) -> saveSubRemark(position, "地板"))
                .addSheetItem("家具", null, (which) -> saveSubRemark(position, "家具"))
                .addSheetItem("窗帘", null, (which) -> saveSubRemark(position, "窗帘"))
                .addSheetItem("自定义", null, (which) -> showDiyDialog(position))
                .show();
    }

    //弹出自定义对象
    private void showDiyDialog(final int position) {
        final MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入色卡适用对象").setEditText("");
        inputDialog.setPositiveButton("确认", (view) -> {
            // An empty label keeps the dialog open with a toast.
            if (Utility.isObjectNull(inputDialog.getResult())) {
                ToastUtility.showLong("适用对象不能为空!");
                return;
            }

            KeyboardUtils.hideSoftInput(view);
            saveSubRemark(position, inputDialog.getResult());

            inputDialog.dismiss();
        }).setNegativeButton("取消", (view) -> {
            KeyboardUtils.hideSoftInput(view);
            inputDialog.dismiss();
        });
        inputDialog.show();
    }

    private void saveSubRemark(int position, final String newRemark) {
        // The PUT to App_PaletteSub carries the whole sub record rebuilt from the row: ID comes
        // from subId, MainId from mainId, and only Remark takes the new value.
        final Map jitem = paletteList.get(position);

        JSONObject data = new JSONObject();
        data.put("L", Utility.myConvertDouble(jitem.get("l")));
        data.put("A", Utility.myConvertDouble(jitem.get("a")));
        data.put("B", Utility.myConvertDouble(jitem.get("b")));
        data.put("hexString", Utility.myConvertToString(jitem.get("hexString")));
        data.put("Remark", newRemark);
        data.put("SampleNum", Utility.myConvertToString(jitem.get("sampleNum")));
        data.put("SampleName", Utility.myConvertToString(jitem.get("sampleName")));
        data.put("CardTypeName", Utility.myConvertToString(jitem.get("cardTypeName")));
        data.put("CardTypeNum", Utility.myConvertToString(jitem.get("cardTypeNum")));
        data.put("BrandName", Utility.myConvertToString(jitem.get("brandName")));
        data.put("CardId", Utility.myConvertInt(jitem.get("cardId")));
        data.put("ID", Utility.myConvertInt(jitem.get("subId")));
        data.put("MainId", Utility.myConvertInt(jitem.get("mainId")));
        data.put("FloorPrice", Utility.myConvertDouble(jitem.get("floorPrice")));

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteSub", data, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // On success only this row's subRemark changes locally. paletteMain is pointed
                // back at row 0 and the grid is redrawn.
                paletteList.get(position).put("subRemark", newRemark);
                paletteMain = paletteList.get(0);
                adapter.setData(paletteList);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("更新应用对象发生错误");
            }
        });
    }
    //endregion

    private List<Map> getColouredList() {
        List<Map> items = new ArrayList<>();
        for (Map _item : paletteList) {
            // One local database lookup runs per row, keyed by sampleName.
            ColorCard colorCard = SqlLiteHelper.getInstance(context).getColorCard(Utility.myConvertToString(_item.get("sampleName")));
            if (colorCard != null && Utility.myConvertBool(_item.get("canTrial"))) {
                items.add(_item);
            }
        }

        return items;
    }

    /**
     * Regenerates the shared page at the same key sharePalette uses, overwriting it. The upload
     * has no callback, so a failure is not reported to the user.
     */
    private void reBuildShareHtml() {
        KeyboardUtils.hideSoftInput(getView());

        // A palette whose row 0 has l equal to 0 has no color to publish, so no page is built.
        if (paletteMain == null || Utility.myConvertDouble(paletteMain.get("l")) == 0) {
            return;
        }

        final String strHtml = createHtml();
        if (Utility.isObjectNull(strHtml)) {
            return;
        }

        String objectKey = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "02",
                StaticVariable.getUserNum(), paletteMain.get("number"));

        OssObj.getInstance().uploadObjecctAsync("tutue-vr", objectKey, strHtml.getBytes(), "text/html", null);
    }

    //region 分享调色板
    private void sharePalette() {
        KeyboardUtils.hideSoftInput(getView());

        // The same check as reBuildShareHtml, but here the user is told there is nothing to share.
        if (paletteMain == null || Utility.myConvertDouble(paletteMain.get("l")) == 0) {
            ToastUtility.showShort("没有可以分享的内容");
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成分享数据...");
        hud.show();

        final String strHtml = createHtml();
        // createHtml already showed a toast when it failed, so only the HUD is closed here.
        if (Utility.isObjectNull(strHtml)) {
            hud.dismiss();
            return;
        }

        String objectKey = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "02",
                StaticVariable.getUserNum(), paletteMain.get("number"));

        // The page must be uploaded before sendShare, because the shared link points at this
        // object key. The HUD stays up until sendShare closes it.
        OssObj.getInstance().uploadObjecctAsync("tutue-vr", objectKey, strHtml.getBytes(), "text/html", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream data) {
                sendShare();
            }

            @Override
            public void onFailure(String error) {
                hud.dismiss();
                ToastUtility.showShort(error);
            }
        });
    }

    private String createHtml() {
        StringBuilder htmlItem = new StringBuilder();
        StringBuilder htmItemTitle = new StringBuilder();

        // At most the first 6 rows are used. Rows with l equal to 0 are skipped but still count
        // toward the 6.
        final int filterSize = Math.min(paletteList.size(), 6);

        for (int i = 0; i < filterSize; i++) {
            if (paletteList.get(i).getDoubleValue("l") != 0) {
                LAB lab = new LAB(ColorSpaceHelper.illuminant, paletteList.get(i).getDoubleValue("l"),
                        paletteList.get(i).getDoubleValue("a"), paletteList.get(i).getDoubleValue("b"));
                LAB _lab = ClassFun.getInstance().LightCompensate(lab, true);

                int color = ColorSpaceHelper.getInstance().Lab2Color(_lab);
                String hex = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();
                // Integer average of R, G and B. For (240,230,220) it is 230, above 128, so the
                // class is "dark"; for (40,50,60) it is 50, so the class is "light".
                String swatch = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 128) ? "dark" : "light";

                // A row without a usage label is captioned by its 1-based index, such as "#3".
                String remark = paletteList.get(i).getString("subRemark");
                if (Utility.isObjectNull(remark)) {
                    remark = "#" + (i + 1);
                }

                // With an effect image, each color becomes an item div and a hex title div, each
                // followed by a white split div. Without one, each color becomes an article block
                // showing the card type, the sample name and the label.
                if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                    htmlItem.append("        <div class='item " + swatch + "' style='background: " + hex + ";'>" + TextUtils.htmlEncode(remark) + "</div>\n");
                    htmlItem.append("        <div class='split' style='background: #FFF;'></div>\n");

                    htmItemTitle.append("        <div class='item_title " + swatch + "'>" + hex + "</div>\n");
                    htmItemTitle.append("        <div class='split' style='background: #FFF;'></div>\n");
                } else {
                    htmlItem.append("    <article class=' swatch " + swatch + "' style='background-color: " + hex + ";'>\n");
                    htmlItem.append("      <header>\n");

                    final String cardName = paletteList.get(i).get("cardTypeName") + "    " + paletteList.get(i).get("sampleName");
                    htmlItem.append("        <span class='swatch-fandeck-color'>" + TextUtils.htmlEncode(cardName) + "</span>\n");
                    htmlItem.append("        <h2>\n");
                    if (Utility.isObjectNull(remark)) {
                        htmlItem.append("            颜色 " + remark + "\n");
                    } else {
                        htmlItem.append("            " + TextUtils.htmlEncode(remark) + "\n");
                    }
                    htmlItem.append("        </h2>\n");
                    htmlItem.append("      </header>\n");
                    htmlItem.append("    </article>\n");
                }
            }
        }

        // Two templates in the app's assets: htmltemplate.txt for palettes without an effect image
        // and htmltemplate_image.txt for those with one.
        String htmlTemplatePath = "htmltemplate.txt";

        if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
            htmlTemplatePath = "htmltemplate_image.txt";
        }

        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(htmlTemplatePath);
            // The joining collector keeps the lines in file order even on a parallel stream.
            String content = new BufferedReader(new InputStreamReader(is)).lines().parallel().collect(Collectors.joining("\n"));
            is.close();

            // User-supplied text (palette name, user name, labels, card names) is HTML-encoded
            // before it goes into the page. The {#vritems#} and {#spaceitems#} placeholders are
            // replaced with empty strings.
            return content.replace("{#palettlename#}", TextUtils.htmlEncode(Utility.myConvertToString(paletteMain.get("name"))))
                    .replace("{#appname#}", getString(R.string.app_name))
                    .replace("{#username#}", TextUtils.htmlEncode(Utility.myConvertToString(StaticVariable.getUserName())))
                    .replace("{#orgnum#}", "02")
                    .replace("{#datetime#}", Utility.myConvertLongToDate(Utility.myConvertToLong(paletteMain.get("createTime"))))
                    .replace("{#fileUrl#}", Utility.myConvertToString(paletteMain.get("fileUrl")))
                    .replace("{#item#}", htmlItem.toString())
                    .replace("{#itemtitle#}", htmItemTitle.toString())
                    .replace("{#iosurl#}", "https://apps.apple.com/cn/app/id0000000000?l=zh&ls=1")
                    .replace("{#androidurl#}", "https://applink.example/app")
                    .replace("{#corpurl#}", getString(R.string.corp_url))
                    .replace("{#copyright#}", getString(R.string.corp_copyright))
                    .replace("{#vritems#}", "")
                    .replace("{#spaceitems#}", "");
        } catch (Exception ex) {
            // Any failure, such as a missing asset or a read error, shows a toast and returns
            // null; both callers check for null.
            ToastUtility.showShort("生成html文件错误");
            return null;
        }
    }

    private void sendShare() {
        final String msg = String.format("您的朋友：%s, 为您分享了他设计的调色板", StaticVariable.getUserName());
        // The shared link follows the same Palette/<user>/<number>.html path that sharePalette
        // uploaded.
        final String shareLinkUrl = String.format("%s/%s/%s/Palette/%s/%s.html", "http://vr.example", "SmartColor", "02",
                StaticVariable.getUserNum(), paletteMain.get("number"));
        final String fileUrl = Utility.myConvertToString(paletteMain.get("fileUrl"));

        if (!Utility.isObjectNull(fileUrl)) {
            AsyncImageLoader imageLoader = new AsyncImageLoader(context);
            // With an effect image, it is downloaded and saved locally for the share dialog.
            // fileName stays null when the download fails, and the rows are passed as a JSON
            // string.
            imageLoader.downloadImage(fileUrl, 0, true, (bitmap, integer) -> {
                hud.dismiss();

                String fileName = null;

                if (bitmap != null) {
                    fileName = ImageUtil.saveImageToLocal(bitmap, "ourstuccocolor_shareImage_palatte");
                }

                SharePaletteFragment.newInstance(shareLinkUrl, "点击浏览调色板", msg, fileName, paletteList.toString()).show(fragmentManager, "qccode");
            });
        } else {
            hud.dismiss();
            // Without an effect image, only a QR code share dialog for the link is shown.
            ShareAsQcCodeFragment.newInstance(shareLinkUrl, "点击浏览调色板", msg, null, "扫描二维码查看调色板，或直接微信分享").show(fragmentManager, "qccode");
        }
    }

    private void sharePaletteAsPic(String filePath, String msg) {
        final String shareLinkUrl = String.format("https://color.example/palette?paletteid=%s&userId=%s",
                Utility.myConvertInt(paletteMain.get("mainId")), StaticVariable.getUserId());
        final Bitmap shareBitmap = getSharePic(shareLinkUrl, BitmapFactory.decodeFile(filePath));

        ClassFun.getInstance().WXsharePic(context, shareBitmap, msg, SendMessageToWX.Req.WXSceneTimeline);
    }

    private Bitmap getSharePic(final String shareLinkUrl, final Bitmap sourceBitmap) {
        // Builds the share picture: the resized photo with a color strip below it, a QR code for
        // the link with the launcher icon as its logo in the top-right corner, and a caption under
        // the QR code.
        final Bitmap colorBitmap = ImageHander.ResizeImage(sourceBitmap);
        final Bitmap showBitmap = drawColorImage(colorBitmap);
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        final int QR_WIDTH = 120;
        final Bitmap _qrBitmap = ClassFun.getInstance().createQRCodeWithLogo(shareLinkUrl, QR_WIDTH, iconBitmap);

        // For a 120-pixel QR bitmap these are x = 9 and y = 102; they are passed to
        // ImageCropWithRect to trim the code.
        int x = (int) (_qrBitmap.getWidth() * 0.075);
        int y = (int) (_qrBitmap.getWidth() * 0.85);

        final Bitmap _newQrBitmap = ImageHander.ImageCropWithRect(_qrBitmap, x, x, y, y);
        final Bitmap watermaskBitmap = ImageUtil.createWaterMaskRightTop(context, showBitmap, _newQrBitmap, 15, 5);

        Canvas canvas = new Canvas(watermaskBitmap);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(3);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14);

        final String footMsg = "长按识别二维码";
        // The caption starts 120 pixels plus 9dp left of the image's right edge, with its baseline
        // 120 pixels plus 5dp from the top.
        canvas.drawText(footMsg, showBitmap.getWidth() - QR_WIDTH - ConvertUtils.dp2px(9), QR_WIDTH + ConvertUtils.dp2px(5), textPaint);

        return watermaskBitmap;
    }

    private Bitmap drawColorImage(Bitmap old) {
        // Six equal columns after 15 pixels of spacing; for a 615-pixel-wide image, boxWidth is
        // 100.
        final int boxWidth = (old.getWidth() - 15) / 6;
        final Bitmap colorBitmap = Bitmap.createBitmap(old.getWidth(), 250, Bitmap.Config.ARGB_8888);

        Canvas drawColorImage = new Canvas(colorBitmap);
        drawColorImage.drawColor(Color.WHITE);

        final int filterSize = Math.min(paletteList.size(), 6);

        for (int i = 0; i < filterSize; i++) {
            if (paletteList.get(i).getDoubleValue("l") == 0) {
                continue;
            }

            LAB lab = new LAB(ColorSpaceHelper.illuminant, paletteList.get(i).getDoubleValue("l"), paletteList.get(i).getDoubleValue("a"), paletteList.get(i).getDoubleValue("b"));
            LAB _lab = ClassFun.getInstance().LightCompensate(lab, true);
            int color = ColorSpaceHelper.getInstance().Lab2Color(_lab);

            int textColor = Util.getTextColorForBackground(color);

            Paint boxPaint = new Paint();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(color);
            // With boxWidth 100, box 0 spans x 3 to 100 and box 1 spans x 106 to 203, each from y
            // 0 to 247.
            Rect rect = new Rect((i * boxWidth) + (i * 3) + 3, 0, ((i * boxWidth) + (i * 3)) + boxWidth, 247);
            drawColorImage.drawRect(rect, boxPaint);

            Paint hexPaint = new Paint();
            hexPaint.setAntiAlias(true);
            hexPaint.setStrokeWidth(3);
            hexPaint.setColor(textColor);
            hexPaint.setTextSize(24);

            String hex = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();
            int w = getTextWidth(hexPaint, hex);
            // Each text is centered on boxWidth from rect.left: the hex at size 24 on baseline 60,
            // then the label at size 30 on baseline 220.
            drawColorImage.drawText(hex, rect.left + ((boxWidth - w) / 2), 60, hexPaint);

            hexPaint.setTextSize(30);
            String remark = paletteList.get(i).getString("subRemark");
            if (Utility.isObjectNull(remark)) {
                remark = "#" + (i + 1);
            }

            w = getTextWidth(hexPaint, remark);
            drawColorImage.drawText(remark, rect.left + ((boxWidth - w) / 2), 220, hexPaint);
        }

        // The strip is placed 3 pixels below the photo, so the result is 253 pixels taller than
        // the photo.
        final Bitmap bitmap = Bitmap.createBitmap(old.getWidth(), old.getHeight() + 250 + 3, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(old, 0, 0, null);
        canvas.drawBitmap(colorBitmap, 0, old.getHeight() + 3, null);

        return bitmap;
    }

    private int getTextWidth(Paint paint, String str) {
        // Sums the per-character widths, each rounded up: widths 10.2 and 9.5 give 11 + 10 = 21. A
        // null or empty string gives 0.
        int iRet = 0;

        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];

            paint.getTextWidths(str, widths);

            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }

        return iRet;
    }

    private void updatePaletteData(final ApiUtils.ApiCallBack callBack) {
        // Marks the palette as shared on the server by sending a JSON copy of paletteMain with
        // isShared set to true.
        JSONObject data = JSONObject.parseObject(paletteMain.toString(), JSONObject.class);
        data.put("isShared", true);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteMain", data, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Only after the server replies is isShared set on every row, since each row
                // repeats the main fields; paletteMain returns to row 0.
                for (int i = 0; i < paletteList.size(); i++) {
                    paletteList.get(i).put("isShared", true);
                }

                paletteMain = paletteList.get(0);

                if (callBack != null) {
                    callBack.success(result);
                }
            }

            @Override
            public void failure(ApiResult result) {
                if (callBack != null) {
                    callBack.failure(result);
                }
            }
        });
    }
    //endregion

    //region 分享后异步更新调色板分享状态
    @Override
    public void onResume() {
        super.onResume();

        // 只注册一次，onDetach 时注销
        if (receiver == null) {
            receiver = new ShareReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.smart.ourstuccocolor.share");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The platform call
            // is used on API 33+ and ContextCompat below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters from the same context that onResume registered with.
        if (receiver != null) {
            this.context.unregisterReceiver(receiver);
        }

        // Only the HUD currently in the field is dismissed.
        if (hud != null) {
            hud.dismiss();
        }
    }

    /**
     * Inner class, so it can update this fragment's palette. Broadcasts without a "message" string
     * extra are ignored.
     */
    public class ShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null || bundle.getString("message") == null) {
                return;
            }

            // A null callback means a failed update gives no feedback and leaves the local rows
            // unchanged.
            updatePaletteData(null);
        }
    }
    //endregion
}
