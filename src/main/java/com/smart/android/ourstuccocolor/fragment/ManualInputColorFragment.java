/*
 * Lets the user enter a color by value or choose a way to pick one, then opens a measuring screen
 * for the chosen color. A ViewPager holds three ColorInputView pages, and three segment buttons
 * are kept in step with it. Both share activeSegment and the current LAB color in lab, which the
 * pages update through the delegate callbacks. Searching saves a history record to SQLite and
 * opens the measuring screen with a light-compensated copy of the color. Pick actions first go
 * through runtime permission launchers, which then start the camera, photo picker or album. Image
 * results go to the auto-analysis screen or the manual point-pick screen, depending on
 * isAutoAnalysed.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.guoqi.actionsheet.ActionSheet;
import com.smart.android.ourstuccocolor.CameraPreviewActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.TabAdapter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.modules.AlbumPhoto;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.smart.android.ourstuccocolor.view.ColorInputView;
import com.smart.android.ourstuccocolor.whatcolor.CameraPickColorActivity;
import com.smart.android.ourstuccocolor.whatcolor.ColorPickerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives callbacks from each ColorInputView page: searchColor, colorHadChanged and
 * OnClickPickMethod.
 */
public class ManualInputColorFragment extends BaseFragment implements ColorInputView.IColorInputDetegate {

    public interface ManualInputColorFragmentDelegate {
        void openMeasureFragment(ColorCard color);

        void openHistoryFragment();
    }

    private ViewPager vp;
    /**
     * Latest color entered or picked on any page, or null when none is set. Choosing camera or
     * album in showPhoto resets it to null.
     */
    private LAB lab;
    /**
     * Set by OnClickPickMethod and read later by the image-result callbacks. True sends the image
     * to the auto-analysis screen, false to the manual pick screen.
     */
    private boolean isAutoAnalysed;
    /**
     * Index of the selected segment and ViewPager page: 0 for RGB, 1 for HSB, 2 for Lab.
     */
    private int activeSegment;
    private Button buttonRgb;
    private Button buttonHsb;
    private Button buttonLab;
    /**
     * The three input pages, in segment order, so pageView.get(activeSegment) is the page for the
     * selected button.
     */
    private List<View> pageView;
    /**
     * Registered in a field initializer, because registerForActivityResult must run before the
     * fragment is created. Nothing follows a grant; the dialog appears only in the cases checked
     * below.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        // A null entry means the result map has no answer for that permission, which is treated
        // like a denial.
        if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) == null || result.get(Manifest.permission.ACCESS_FINE_LOCATION) == null) {
            ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
        } else {
            // Any explicit FALSE for either permission leads to the permissions dialog.
            if (!(Boolean.FALSE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                    Boolean.FALSE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION)))){
                // 都没有拒绝
            }else {
                ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
            }
        }
    });

    @Override
    protected void init() {
        setTitle("色卡校验");
        enableLeftButton("比较");
        enableRightButton("", R.mipmap.icon_search);
        initView();
        // The pages must exist before setupSegmentedControl, because its click listener indexes
        // pageView.
        loadTabViews();

        // Always starts on the RGB segment; setupSegmentedControl also paints RGB as selected.
        activeSegment = 0;
        setupSegmentedControl();

        // lab is a field, so it can still hold a color when the view is rebuilt for an existing
        // instance. activeSegment was just set to 0, so this branch clicks the HSB button, which
        // pushes lab into the HSB page.
        if (lab != null) {
            if (activeSegment != 1) {
                buttonHsb.performClick();
            } else {
                buttonRgb.performClick();
            }
        }

        // 申请定位权限
        if (ClassFun.getInstance().alertPermissionMessage(context, 1)) {
            locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        }

        // Unless the "ignoreLoginStatus" preference is "yes", login is checked every time. When it
        // is "yes", the check runs only if alertPermissionMessage returns true for code 2.
        if (!"yes".equals(ClassFun.getInstance().readSharedPre(context, "ignoreLoginStatus"))) {
            getMainActivity().checkLoginStatus(null);
        } else {
            if (ClassFun.getInstance().alertPermissionMessage(context, 2)) {
                getMainActivity().checkLoginStatus(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void navLeftClicked() {
        KeyboardUtils.hideSoftInput(getView());
        // With no color yet, the compare screen opens with 0. Otherwise it gets lab converted to a
        // color int.
        if (lab == null) {
            getMainActivity().openCompareColorFragment(0);
        } else {
            getMainActivity().openCompareColorFragment(ColorSpaceHelper.getInstance().Lab2Color(lab));
        }
    }

    @Override
    protected void navRightClicked() {
        KeyboardUtils.hideSoftInput(getView());
        // Passes the current lab, which may be null; searchColor then returns without doing
        // anything.
        searchColor(lab);
    }

    private void initView() {
        vp = getView().findViewById(R.id.vp);
    }

    /**
     * Builds three identical input pages that share one LayoutParams object. Only their position
     * in pageView tells them apart, and the selected page is told its mode through setViewColor.
     */
    private void loadTabViews() {
        pageView = new ArrayList<>();
        ColorInputView view = new ColorInputView(context);
        view.setDetegate(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        pageView.add(view);
        view = new ColorInputView(context);
        view.setDetegate(this);
        view.setLayoutParams(lp);
        pageView.add(view);
        view = new ColorInputView(context);
        view.setDetegate(this);
        view.setLayoutParams(lp);
        pageView.add(view);
        TabAdapter adapter = new TabAdapter(pageView);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe is mirrored onto the segment buttons. performClick runs the shared
                // listener, which updates the button colors and pushes lab into the new page.
                activeSegment = position;
                switch (activeSegment) {
                    case 0:
                        buttonRgb.performClick();
                        break;
                    case 1:
                        buttonHsb.performClick();
                        break;
                    case 2:
                        buttonLab.performClick();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // 显示拍照选项的弹框
    private void showPhoto() {
        if (!isAdded()) {
            return;
        }
        // The action sheet reports item 200 for the camera and item 100 for the album. Any other
        // value does nothing.
        ActionSheet.showSheet(context, item -> {
            switch (item) {
                case 200: {
                    cameraPermission.launch(Manifest.permission.CAMERA);
                    // Clears the typed color, so the comparison and search buttons no longer use
                    // it while a picture is being chosen.
                    lab = null;
                    break;
                }

                case 100: {
                    // On API 33 (TIRAMISU) and later, image access needs READ_MEDIA_IMAGES. Older
                    // versions use READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    lab = null;
                    break;
                }
            }
        }, null);
    }

    /**
     * Needs a non-null lab; searchColor sets it just before calling this. The record stores the
     * uncompensated color. Lrv is Y from XYZ scaled by 100 and rounded, so Y = 0.4237 gives 42.
     */
    private void inserHistory() {
        String strNumber = ColorSpaceHelper.getInstance().Lab2String(lab);
        LCHab lchabColor = LCHab.fromLAB(lab);
        // Double-brace initialization: an anonymous JSONObject subclass whose instance initializer
        // fills in the fields.
        JSONObject history = new JSONObject() {{
            put("Name", strNumber.toUpperCase());
            put("H", lchabColor.getH());
            put("C", lchabColor.getC());
            put("L", lab.getL());
            put("A", lab.getA());
            put("B", lab.getB());
            put("Lrv", Math.round(lab.toXYZ().getY() * 100));
            put("OrgNum", "02");
            // Customer and client numbers come straight from shared preferences, with no fallback
            // if they are missing.
            put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
            put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
            put("Source", "颜色值输入");
            put("CreateTime", System.currentTimeMillis());
            put("CreateIp", StaticVariable.getLocalIp());
            put("MobileType", "Android");
            put("MobileVersionName", DeviceUtils.getSDKVersionName());
            put("MobileModel", DeviceUtils.getModel());
            put("MobileManufacturer", DeviceUtils.getManufacturer());
            put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
            put("Latitude", StaticVariable.getLatitude());
            put("Longitude", StaticVariable.getLongitude());
            put("SerialNo", "");
        }};

        SqlLiteHelper.getInstance(context).addHistory(history);
    }

    /**
     * Must run after loadTabViews, because the listener reads pageView and vp.
     */
    private void setupSegmentedControl() {
        buttonRgb = getView().findViewById(R.id.toggleButtonRgb);
        buttonHsb = getView().findViewById(R.id.toggleButtonHsb);
        buttonLab = getView().findViewById(R.id.toggleButtonLab);

        refreshSegmentedButtonColors(buttonRgb, true);
        refreshSegmentedButtonColors(buttonHsb, false);
        refreshSegmentedButtonColors(buttonLab, false);

        // One listener serves all three buttons. It finds the segment by comparing view identity,
        // repaints the buttons so exactly one looks selected, then fills that page from lab and
        // moves the pager to it.
        View.OnClickListener listener = view -> {
            if (view == buttonRgb) {
                activeSegment = 0;
                refreshSegmentedButtonColors(buttonRgb, true);
                refreshSegmentedButtonColors(buttonHsb, false);
                refreshSegmentedButtonColors(buttonLab, false);
            } else if (view == buttonHsb) {
                activeSegment = 1;
                refreshSegmentedButtonColors(buttonRgb, false);
                refreshSegmentedButtonColors(buttonHsb, true);
                refreshSegmentedButtonColors(buttonLab, false);
            } else if (view == buttonLab) {
                activeSegment = 2;
                refreshSegmentedButtonColors(buttonRgb, false);
                refreshSegmentedButtonColors(buttonHsb, false);
                refreshSegmentedButtonColors(buttonLab, true);
            }
            ((ColorInputView) pageView.get(activeSegment)).setViewColor(activeSegment, lab);
            vp.setCurrentItem(activeSegment);
        };

        buttonRgb.setOnClickListener(listener);
        buttonHsb.setOnClickListener(listener);
        buttonLab.setOnClickListener(listener);
    }

    /**
     * Selected buttons are white text on blue; unselected buttons are blue text on white.
     */
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if (selected) {
            button.setTextColor(ColorUtils.getColor(R.color.white));
            button.setBackgroundColor(ColorUtils.getColor(R.color.material_blue));
        } else {
            button.setTextColor(ColorUtils.getColor(R.color.material_blue));
            button.setBackgroundColor(ColorUtils.getColor(R.color.white));
        }
    }

    @Override
    public void searchColor(LAB color) {

        // The color-card check comes first, so without downloaded cards the download prompt shows
        // even when color is null.
        if (!StaticVariable.getIsColorCardReady()) {
            getMainActivity().showDownloadColorCard();
            return;
        }

        if (color == null) {
            return;
        }
        // Stores the color before inserHistory, which reads the field rather than the parameter.
        lab = color;
        inserHistory();
        ColorCard card = new ColorCard();
        // The measuring screen gets the light-compensated color, while the history record keeps
        // the raw input.
        card.setLab(ClassFun.getInstance().LightCompensate(color, false));
        card.setSource("颜色值输入");
        getMainActivity().openMeasureFragment(card);
    }

    @Override
    public void colorHadChanged(LAB color) {
        // Keeps lab in step with whatever a page reports, so the navigation buttons and segment
        // switches see the latest value.
        lab = color;
    }

    @Override
    public void OnClickPickMethod(int buttonIndex) {
        KeyboardUtils.hideSoftInput(getView());

        if (!StaticVariable.getIsColorCardReady()) {
            getMainActivity().showDownloadColorCard();
            return;
        }
        // Defaults to auto-analysis. Only index 0 switches to manual picking, and it applies to
        // whichever image callback fires later.
        isAutoAnalysed = true;
        switch (buttonIndex) {
            // 0: manual point pick from a photo, 1: auto-analysed photo, 2: live camera picking,
            // 3: color picker screen. Other indices do nothing.
            case 0:
                isAutoAnalysed = false;
                showPhoto();
                break;
            case 1:
                showPhoto();
                break;
            case 2:
                cameraLivePermission.launch(Manifest.permission.CAMERA);
                break;
            case 3:
                Intent intent = new Intent(context, ColorPickerActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Handles the system photo picker used on API 33 and later. The returned Uri is turned into a
     * file path before it is routed by isAutoAnalysed.
     */
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {

            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // Handle the returned Uri
                Uri uri = result.getData().getData();
                String imagePath = AlbumPhoto.handleImgeOnKitKat(context, uri);

                // A null or empty path shows an error toast instead of opening a screen.
                if (!Utility.isObjectNull(imagePath)) {
                    if (isAutoAnalysed) {
                        getMainActivity().openManualAutoColorFragment(imagePath);
                    } else {
                        getMainActivity().openManualPickPictureFragment(imagePath);
                    }
                } else {
                    ToastUtility.showShort("打开图片发生错误!");
                }
            }
        }
    });

    // 打开相册
    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            if (uri != null) {
                // Handle the returned Uri
                String imagePath = AlbumPhoto.handleImgeOnKitKat(context, uri);

                if (!Utility.isObjectNull(imagePath)) {
                    if (isAutoAnalysed) {
                        getMainActivity().openManualAutoColorFragment(imagePath);
                    } else {
                        getMainActivity().openManualPickPictureFragment(imagePath);
                    }
                } else {
                    ToastUtility.showShort("打开图片发生错误!");
                }
            }
        }
    });

    /**
     * CameraPreviewActivity returns the saved picture's path in the "ImagePath" extra. A cancelled
     * capture or missing data is ignored.
     */
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            if (isAutoAnalysed) {
                getMainActivity().openManualAutoColorFragment(result.getData().getStringExtra("ImagePath"));
            } else {
                getMainActivity().openManualPickPictureFragment(result.getData().getStringExtra("ImagePath"));
            }
        }
    });

    /**
     * Once camera permission is granted, the capture screen starts for a result, which comes back
     * through takePhotoLauncher.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // Permission is granted. Continue the action or workflow in your app.
            Intent intent = new Intent(context, CameraPreviewActivity.class);
            takePhotoLauncher.launch(intent);
        } else {
            // Explain to the user that the feature is unavailable because the feature requires a permission that the user has denied.
            ClassFun.getInstance().showPermissionsDialog(context, "相机");
        }
    });

    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // Permission is granted. Continue the action or workflow in your app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                openPhotoLauncher33.launch(intent);
            } else {
                openPhotoLauncher.launch(new String[]{"image/*"});
            }
        } else {
            // Explain to the user that the feature is unavailable because the feature requires a permission that the user has denied.
            ClassFun.getInstance().showPermissionsDialog(context, "相册");
        }
    });


    /**
     * Live camera picking needs no result, so the activity is started directly once permission is
     * granted.
     */
    private final ActivityResultLauncher<String> cameraLivePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // Permission is granted. Continue the action or workflow in your app.
            Intent intent = new Intent(context, CameraPickColorActivity.class);
            startActivity(intent);
        } else {
            // Explain to the user that the feature is unavailable because the feature requires a permission that the user has denied.
            ClassFun.getInstance().showPermissionsDialog(context, "相机");
        }
    });

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualinputcolor;
    }
}
