/*
 * Renders one chosen colour onto two scene pictures, a high-light and a low-light one, and lets
 * the user enlarge, replace and share them. onCreate reads a non-zero "color" extra, and initView
 * loads the scene and light bitmaps from assets and wires the buttons. createscheme then builds
 * both renders on a worker thread and posts them to the two image views. The replace buttons open
 * SpaceHelperActivity, and its result downloads a new scene and light image, then renders again.
 * Sharing watermarks both renders, uploads them and then an HTML page in turn, and finally shows a
 * QR-code dialog, which waits in pendingShare while mStateSaved is true.
 */
package com.smart.android.ourstuccocolor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.fragment.ShareAsQcCodeFragment;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ImageHander;
import com.smart.android.ourstuccocolor.modules.ImageUtil;
import com.smart.android.ourstuccocolor.modules.OssObj;
import com.smart.android.ourstuccocolor.modules.PictureCompressUtil;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 功能描述：颜色仿真
 */
public class SimulationActivity extends BaseActivity {
    private static final int CODE_RESULT_HIGHT = 1;
    private static final int CODE_RESULT_LOW = 2;

    private ImageView imageViewh, imageViewl;
    /**
     * imageh and imagel hold the latest finished renders, read by the enlarge handlers and
     * shareImage; the four imageSpace fields are the source scenes and light maps that
     * createscheme reads and downloadSpace replaces.
     */
    private Bitmap imageh, imagel, imageSpaceH = null, imageSpaceL = null, imageSpaceH_light = null, imageSpaceL_light = null;
    /**
     * ARGB colour taken from the intent; onCreate treats 0 as missing, so a fully transparent
     * black can never be simulated.
     */
    private int color;
    LinearLayout frameView;
    private KProgressHUD hud;
    private boolean mStateSaved;
    /**
     * Deferred sendShare call with its two file names captured; onResume runs it once and clears
     * it, and a newer deferral replaces an older one.
     */
    private Runnable pendingShare;

    //当前选择的空间信息
    private Map currentSpace = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here as well as in onStart and onResume, so a recreated activity never starts
        // with a share deferred.
        mStateSaved = false;
        setContentView(R.layout.activity_simulation);

        setTitle("颜色仿真");
        //设置顶部显示和事件
        showBackwardView("返回", true);
        showShareView("分享", true);

        //将颜色值取出
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("color", 0) != 0) {
            // The condition above already proved the extra is non-zero, so the default passed here
            // is never used.
            color = getIntent().getExtras().getInt("color", color);
            // The progress HUD is built before initView because initView and createscheme dismiss
            // it, including on their error paths.
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("请稍候")
                    .setBackgroundColor(getColor(R.color.gray3))
                    .setDetailsLabel("正在生成仿真图...");
            hud.show();

            // Runs before the worker starts so the image views, frameView and asset bitmaps are
            // set before createscheme reads them.
            initView();
            //生成仿真图，并显示
            new Thread(() -> {
                // Compositing runs off the main thread; createscheme posts only the view updates
                // back with runOnUiThread.
                createscheme();
            }).start();

        } else {
            ToastUtility.showShort("参数错误");
            // Closes through the app-wide MyApp helper when the colour extra is missing or 0.
            MyApp.getInstance().finishActivity(SimulationActivity.this);
        }
    }

    private void initView() {
        frameView = findViewById(R.id.frameview);
        frameView.setVisibility(View.GONE);
        imageViewh = findViewById(R.id.imageh);
        imageViewl = findViewById(R.id.imagel);
        // All four assets are decoded in order; an IOException on one skips the rest, leaving
        // those fields null for the checks below.
        try {
            imageSpaceH = BitmapFactory.decodeStream(getAssets().open("imageh.png"));
            imageSpaceH_light = BitmapFactory.decodeStream(getAssets().open("imageh_light.png"));
            imageSpaceL = BitmapFactory.decodeStream(getAssets().open("imagel.png"));
            imageSpaceL_light = BitmapFactory.decodeStream(getAssets().open("imagel_light.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both checks return before any click listener is set, so on a load failure the enlarge,
        // share and replace buttons do nothing.
        if (imageSpaceH == null || imageSpaceL == null) {
            ToastUtility.showShort("加载效果图发生错误");
            hud.dismiss();
            return;
        }
        if (imageSpaceH_light == null || imageSpaceL_light == null) {
            ToastUtility.showShort("创建光影图发生错误");
            hud.dismiss();
            return;
        }

        //点击查看大图
        imageViewh.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The name depends only on the colour, so each colour's high-light render is
                // always saved under the same name.
                String filename = "ourstuccocolor_highlightscene_" + ColorSpaceHelper.getInstance().Color2String(color);
                //保存至本地缓存目录
                String srcimagefile = ImageUtil.saveImageToLocal(imageh, filename);
                // saveImageToLocal returning null means nothing was written, so no viewer opens.
                if (srcimagefile != null)
                    ImageUtil.viewBigImage(SimulationActivity.this, srcimagefile);
            }
        });

        imageViewl.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String filename = "ourstuccocolor_lowlightscene_" + ColorSpaceHelper.getInstance().Color2String(color);
                //保存至本地缓存目录
                String srcimagefile = ImageUtil.saveImageToLocal(imagel, filename);
                if (srcimagefile != null)
                    ImageUtil.viewBigImage(SimulationActivity.this, srcimagefile);
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // shareImage shows the HUD and chains the uploads; the HUD is dismissed on the
                // first failure or when the final upload returns.
                shareImage();
            }
        });

        // Both replace buttons open the same picker with isNeedShare false and differ only in the
        // launcher, which decides which scene is replaced.
        findViewById(R.id.btn_replaceH).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isFinishing() && !isDestroyed()) {
                    // 初始化Intent
                    Intent intent = new Intent(SimulationActivity.this, SpaceHelperActivity.class);
                    intent.putExtra("isNeedShare", false);
                    launcherH.launch(intent);
                }
            }
        });

        findViewById(R.id.btn_replaceL).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isFinishing() && !isDestroyed()) {
                    // 初始化Intent
                    Intent intent = new Intent(SimulationActivity.this, SpaceHelperActivity.class);
                    intent.putExtra("isNeedShare", false);
                    launcherL.launch(intent);
                }
            }
        });
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires; an OK result with extras reads the "space" Map and
     * downloads its "fileUrl" file as the high-light scene (state 0).
     */
    private final ActivityResultLauncher<Intent> launcherH = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Bundle bundle = null;
                    if (data != null && (bundle = data.getExtras()) != null) {
                        // Both launchers overwrite this same field, so it holds whichever space
                        // was picked last.
                        currentSpace = (Map) bundle.getSerializable("space");
                        String fileName = Utility.myConvertToString(currentSpace.get("fileUrl"));
                        downloadSpace(0, fileName);
                    }
                }
            });

    /**
     * Same as launcherH, but passes state 1 so the download replaces the low-light scene and its
     * light map.
     */
    private final ActivityResultLauncher<Intent> launcherL = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Bundle bundle = null;
                    if (data != null && (bundle = data.getExtras()) != null) {
                        currentSpace = (Map) bundle.getSerializable("space");
                        String fileName = Utility.myConvertToString(currentSpace.get("fileUrl"));
                        downloadSpace(1, fileName);
                    }
                }
            });

    // state: 0 表示高光场景，其他表示低光场景
    private void downloadSpace(int state, String fileName) {
        // The HUD stays up until the scene download fails or the light-image download returns.
        hud.show();
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
        // The scene and its light map share one file name; only the folder differs, Space for the
        // scene and Space/Light for the light map.
        String url = String.format("%s/ImagesStore/02/Space/%s", "https://images.example", fileName);
        // The position argument is not used; 0 is passed and ignored by this callback.
        asyncImageLoader.downloadImage(url, 0, true, (bitmap, position) -> {
            if (bitmap != null) {
                if (state == 0)
                    imageSpaceH = bitmap;
                else
                    imageSpaceL = bitmap;
            } else {
                // On a failed scene download the old scene stays, nothing is rendered and the
                // light map is not fetched.
                hud.dismiss();
                ToastUtility.showLong("下载效果图发生错误");
                return;
            }

            //读取光影图
            String lightUrl = String.format("%s/ImagesStore/02/Space/Light/%s", "https://images.example", fileName);
            asyncImageLoader.downloadImage(lightUrl, 0, true, (lightBitmap, lightPosition) -> {
                // Dismissed whether or not the light map arrived; a failure here shows no toast
                // and keeps the previous light map.
                hud.dismiss();
                if (lightBitmap != null) {
                    if (state == 0)
                        imageSpaceH_light = lightBitmap;
                    else
                        imageSpaceL_light = lightBitmap;
                    //更新显示
                    createscheme();
                }
            });
            // This renders at once with the new scene and the previous light image. The light-image
            // callback renders again when the light image arrives. If that download fails, the first render
            // stays on screen.
            createscheme();
        });
    }

    private void createscheme() {
        // One 1080x691 layer filled with the chosen colour is shared by both scenes, so both
        // renders use the same colour source.
        Bitmap backgroundColor = Bitmap.createBitmap(1080, 691, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundColor);
        canvas.drawColor(color);
        canvas.setBitmap(backgroundColor);
        canvas.save(); //保存涂层，记录了背景颜色，不可少

        //设置光影效果
        Bitmap imagelight_h = ImageHander.SetMultiply(this, imageSpaceH_light, backgroundColor);
        Bitmap imagelight_l = ImageHander.SetMultiply(this, imageSpaceL_light, backgroundColor);
        imagelight_h = ImageHander.SetImageLight(this, imagelight_h);
        imagelight_l = ImageHander.SetImageLight(this, imagelight_l);

        //将光影效果覆盖到效果图上
        imageh = ImageHander.SetImageOverlay(this, imageSpaceH, imagelight_h);
        imagel = ImageHander.SetImageOverlay(this, imageSpaceL, imagelight_l);
        // A null from either overlay ends the render before any view changes, so the screen keeps
        // the previous pictures.
        if (imageh == null || imagel == null) {
            ToastUtility.showShort("生成效果发生错误");
            hud.dismiss();
            return;
        }

        //图片太大按比例压缩，未考虑不需要压缩也会执行的情况
        PictureCompressUtil pictureCompressUtil = new PictureCompressUtil();
        // The 960x614 target is close to the 1080x691 layer's proportions (about 1.563 to 1), so
        // the shape barely changes.
        imageh = pictureCompressUtil.ratio(imageh, 960f, 614f);
        imagel = pictureCompressUtil.ratio(imagel, 960f, 614f);

        // The HUD is dismissed here before the views update, on both the first render and each
        // re-render after a download.
        hud.dismiss();
        //重新显示
        runOnUiThread(() -> {
            // imageh and imagel are already final here; the lambda only hands them to the views
            // and reveals the hidden frame.
            imageViewh.setImageBitmap(imageh);
            imageViewl.setImageBitmap(imagel);
            frameView.setVisibility(View.VISIBLE);
        });
    }

    private void shareImage() {
        hud.show();
        String colorname = ColorSpaceHelper.getInstance().Color2String(color);
        // substring(1) drops the first character of the colour string; the same trimmed string
        // names both images and the HTML page.
        String filename_h = "highlightscene_" + colorname.substring(1);
        String filename_l = "lowlightscene_" + colorname.substring(1);

        String strMsg = String.format("%s © 版权所有", getString(R.string.app_name));
        // The fields are replaced with the watermarked results, so later enlarge and share actions
        // use the watermarked bitmaps.
        imageh = ImageUtil.drawTextToRightBottom(this, imageh, strMsg, 9, Color.WHITE, 10, 10);
        imagel = ImageUtil.drawTextToRightBottom(this, imagel, strMsg, 9, Color.WHITE, 10, 10);
        byte[] bytesh = ClassFun.getInstance().bitmap2Bytes(imageh);
        byte[] bytesl = ClassFun.getInstance().bitmap2Bytes(imagel);
        // A failed conversion stops the share before anything is uploaded.
        if (bytesh == null || bytesl == null) {
            ToastUtility.showShort("上传图片错误！");
            hud.dismiss();
            return;
        }

        //定义文件名
        String srcfilename_h = String.format("%s/%s/Simulation/%s.jpg", "SmartColor", "02", filename_h);
        //上传到OSS
        OssObj.getInstance().uploadObjecctAsync("example-bucket", srcfilename_h, bytesh, "image/jpeg", new OssObj.OssCallBack() {
            // The low-light upload starts only after the high-light one succeeds, so the page is
            // sent only once both images exist.
            @Override
            public void onSuccess(InputStream response) {
                //定义文件名
                String srcfilename_l = String.format("%s/%s/Simulation/%s.jpg", "SmartColor", "02", filename_l);
                //上传到OSS
                OssObj.getInstance().uploadObjecctAsync("example-bucket", srcfilename_l, bytesl, "image/jpeg", new OssObj.OssCallBack() {
                    // Both images are uploaded; sendShare now builds and uploads the page or
                    // defers until onResume.
                    @Override
                    public void onSuccess(InputStream response) {
                        //上传成功后
                        sendShare(filename_h, filename_l);

                    }

                    @Override
                    public void onFailure(String err) {
                        // A failure at either upload stage ends the chain with the error text and
                        // no page is uploaded.
                        hud.dismiss();
                        ToastUtility.showShort(err);
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                hud.dismiss();
                ToastUtility.showShort(err);
            }
        });
    }

    private void sendShare(String filename_h, String filename_l) {
        // Once the activity's state has been saved or it has stopped, the share waits here and
        // onResume carries it on.
        if (mStateSaved) {
            // The lambda keeps both file names so the deferred call repeats the same share
            // unchanged.
            pendingShare = () -> sendShare(filename_h, filename_l);
            return;
        }
        String colorname = ColorSpaceHelper.getInstance().Color2String(color);
        // The page key uses the same trimmed colour string as the images, all under the
        // SmartColor/02/Simulation folder.
        String srcfilename = String.format("%s/%s/Simulation/%s.html", "SmartColor", "02", colorname.substring(1));

        String template = createHtml(filename_h, filename_l);
        // createHtml has already shown its own toast on failure, so only the HUD is dismissed
        // here.
        if (Utility.isObjectNull(template)) {
            hud.dismiss();
            return;
        }
        //上传html到OSS
        OssObj.getInstance().uploadObjecctAsync("example-bucket", srcfilename, template.getBytes(), "text/html", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream response) {
                hud.dismiss();
                // A finishing activity skips the dialog; the uploaded page stays on the server.
                if (isFinishing()) {
                    return;
                }
                // A null user name is formatted into this text as-is; only the page template
                // replaces it with a placeholder.
                String sharetxt = String.format("您的朋友：%s, 为您分享了 %s 颜色的应用场景的仿真图片",
                        StaticVariable.getUserName(), colorname.toUpperCase());

                // A random 10-character query makes each share URL different; the path is the uploaded page.
                String shareurl = String.format("%s/%s/%s/Simulation/%s.html?%s", "http://vr.example",
                        "SmartColor", "02", colorname.substring(1),
                        ClassFun.getInstance().getRandomString(10));

                // The screen may have stopped while the page uploaded; the dialog then shows when it
                // starts again.
                getSupportFragmentManager().beginTransaction().add(ShareAsQcCodeFragment
                        .newInstance(shareurl, "点击查看内容", sharetxt,
                                ImageUtil.saveImageToLocal(imageh, "ourstuccocolor_shareImage_simulation"),
                                "扫描二维码查看仿真图，或直接微信分享"), "qccode").commitAllowingStateLoss();
            }

            @Override
            public void onFailure(String err) {
                hud.dismiss();
                ToastUtility.showShort(err);
            }
        });

    }

    private String createHtml(String filename_h, String filename_l) {
        // The page uses the full colour string, with its first character kept, while its image
        // file names use the trimmed form.
        String colorname = ColorSpaceHelper.getInstance().Color2String(color);

        //读取模板文件
        AssetManager assetManager = getResources().getAssets();
        try {
            InputStream in = assetManager.open("scenetemplate.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            // The stream from lines() is ordered, so joining keeps the template's line order even
            // with parallel().
            String template = br.lines().parallel().collect(Collectors.joining("\n"));
            in.close();

            //替换
            template = template.replace("{#colorname#}", colorname);
            template = template.replace("{#appname#}", getString(R.string.app_name));
            // The user name is HTML-escaped before insertion; a null name becomes a placeholder so
            // the page never shows "null".
            template = template.replace("{#username#}", TextUtils.htmlEncode(StaticVariable.getUserName() == null ? " 匿名用户" : StaticVariable.getUserName()));
            template = template.replace("{#orgnum#}", "02");
            template = template.replace("{#datetime#}", Utility.myConvertLongToDate(System.currentTimeMillis()));
            // ".jpg" is added to match the keys the two images were uploaded under.
            template = template.replace("{#hfilename#}", filename_h + ".jpg");
            template = template.replace("{#lfilename#}", filename_l + ".jpg");
            template = template.replace("{#iosurl#}", "https://apps.apple.com/cn/app/idYOUR_APP_ID?l=zh&ls=1");
            template = template.replace("{#androidurl#}", "https://app-link.example/download");
            template = template.replace("{#corpurl#}", getString(R.string.corp_url));
            template = template.replace("{#copyright#}", getString(R.string.corp_copyright));
            return template;
        }catch (Exception ex){
            ToastUtility.showShort("生成html文件错误");
        }
        return null;
    }

    /**
     * mStateSaved is true between onSaveInstanceState or onStop and the next onStart or onResume.
     * sendShare reads it before uploading the page and showing the QR dialog.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so the deferred share below proceeds instead of deferring again.
        mStateSaved = false;
        if (pendingShare != null) {
            // The field is cleared before the call runs, so any value the call stores stays in
            // place.
            Runnable share = pendingShare;
            pendingShare = null;
            share.run();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also set on stop, since a stopped activity may not get onSaveInstanceState before a
        // share completes.
        mStateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart clears the flag before onResume runs any deferred share.
        mStateSaved = false;
    }
}
