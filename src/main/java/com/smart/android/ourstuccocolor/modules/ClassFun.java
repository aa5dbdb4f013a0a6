/*
 * Bundles app-wide helpers behind one lazily created instance: string storage in a single private
 * SharedPreferences file, image decoding and QR generation, and sharing to WeChat through
 * MyApp.mWxApi. It also does color adaptation and ranking built on ColorSpaceHelper, and server
 * calls through ApiUtils for login, SMS, push notices, IP lookup and usage traces. The instance
 * has no fields of its own, so the helpers share only the preferences file and the globals in
 * StaticVariable and ColorSpaceHelper. userAutoLogin and alertPermissionMessage read through
 * readSharedPre, and every share method turns its thumbnail into JPEG bytes via bitmap2Bytes.
 */
package com.smart.android.ourstuccocolor.modules;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.XYZ;
import com.smart.android.ourstuccocolor.wxapi.WXLogin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ClassFun {
    private static ClassFun instance;

    /**
     * Synchronized so that two threads calling at once still end up with one instance.
     */
    public static synchronized ClassFun getInstance() {
        if (instance == null) {
            instance = new ClassFun();
        }
        return instance;
    }

    //region 本地存储（SharedPreferences）及版本
    private static final String SHARED_NAME = "ourstuccocolor";

    // 读取本地存储，不存在时返回 ""
    public String readSharedPre(Context context, String key) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public void saveSharedPre(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after already sees the new value.
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void deleteSharedPre(Context context, String key) {
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public String getLocalVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing package and a null version name both come back as "", so callers can
            // compare without a null check.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    //endregion

    //region 图片与二维码
    public void imageFromUrl(ImageView imageView, String url) {
        // Display and caching are left to the Universal Image Loader singleton, which must be
        // initialised with a configuration before this is called.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public byte[] bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90; any transparency is lost because JPEG has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return baos.toByteArray();
    }

    // 读取图片并按 EXIF 方向转正；scaleToScreen 为 true 时按屏幕尺寸缩小采样。读取失败返回 null
    public Bitmap adjustBitmapOritation(String imagePath, boolean scaleToScreen) {
        if (imagePath == null || !new File(imagePath).canRead()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (scaleToScreen) {
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the size is read into outWidth and outHeight; no pixels
            // are allocated.
            BitmapFactory.decodeFile(imagePath, options);
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            int max = Math.max(dm.widthPixels, dm.heightPixels);
            options.inSampleSize = 1;
            // Doubles the sample size while the halved longest side would still reach the screen's
            // longest side, so the decoded image stays at least screen size. Example with a
            // 2340-pixel screen: a 6000-pixel image gives 6000/2=3000 ≥ 2340, so 2; then
            // 6000/4=1500 < 2340 stops, and it decodes at 3000 pixels.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= max) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // decodeFile returns null for data it cannot decode.
        if (bitmap == null) {
            return null;
        }
        int degree = 0;
        try {
            // Only the three rotation values are handled; normal and mirrored orientations leave
            // degree at 0, and the bitmap is returned unchanged.
            switch (new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            // An unreadable EXIF block is treated as upright instead of failing the whole decode.
            degree = 0;
        }
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Rotating by 90 or 270 swaps width and height in the new bitmap; the filter flag smooths
        // the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public String getRandomString(int length) {
        // 36 characters, lowercase letters and digits; a length of 0 or less returns "".
        final String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    //生成中间带 logo 的二维码
    public Bitmap createQRCodeWithLogo(String content, int size, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // High error correction keeps the code readable with part of it covered, which leaves
            // room for the logo in the middle.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major fill: pixel (x, y) goes to index y*size+x, black for set modules
                    // and white otherwise.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            if (logo != null) {
                // The logo is scaled into a centred square a fifth of the side. Example: size 500
                // gives logoSize 100 and left 200, so the logo covers 200..300 on both axes, 4% of
                // the area.
                int logoSize = size / 5;
                int left = (size - logoSize) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
            }
            return bitmap;
        } catch (Exception ex) {
            // Encoding errors such as empty content, and failures creating the bitmap, end here as
            // null.
            return null;
        }
    }
    //endregion

    //region 微信分享
    //scene: 0 会话, 1 朋友圈, 2 收藏
    public void WXshareWebUrl(Context context, String title, String description, String url, Bitmap thumb, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The thumbnail is optional; thumbBytes passes null through.
        msg.thumbData = thumbBytes(thumb);

        sendToWX("webpage", msg, scene);
    }

    public void WXsharePic(Context context, Bitmap bitmap, String description, int scene) {
        // The full bitmap travels as the image and a 120-pixel copy of it as the thumbnail.
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        msg.description = description;
        msg.thumbData = thumbBytes(bitmap);

        sendToWX("img", msg, scene);
    }

    public void WXshareToMiniProgram(Context context, String orgId, String miniPath, String webpageUrl,
                                     String title, String description, Bitmap thumb) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgram.userName = orgId;
        miniProgram.path = miniPath;

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;
        msg.thumbData = thumbBytes(thumb);

        // Mini program cards always go to the chat scene; this method takes no scene parameter.
        sendToWX("miniProgram", msg, SendMessageToWX.Req.WXSceneSession);
    }

    private byte[] thumbBytes(Bitmap bitmap) {
        // Every thumbnail is scaled to a fixed 120×120 square before JPEG encoding, which keeps
        // the thumb data small.
        return bitmap == null ? null : bitmap2Bytes(Bitmap.createScaledBitmap(bitmap, 120, 120, true));
    }

    private void sendToWX(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix plus the current millisecond gives each request its own transaction id.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        MyApp.mWxApi.sendReq(req);
    }
    //endregion

    //region 颜色
    // 光源补偿：色卡 Lab 以 D50 光源给出，屏幕（sRGB）白点为 D65，用 Bradford 色适应变换互转
    private static final double[] WHITE_D50 = {0.96422, 1.0, 0.82521};
    /**
     * Bradford cone-response matrix; BRADFORD_INV below is its inverse, so going there and back
     * returns the original XYZ up to rounding of the listed digits.
     */
    private static final double[][] BRADFORD = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INV = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

    /**
     * toScreen 为 true：色卡 Lab 转为屏幕显示的 Lab；false：屏幕 Lab 转回色卡 Lab
     */
    public LAB LightCompensate(LAB lab, boolean toScreen) {
        if (lab == null) {
            return null;
        }
        XYZ d65 = ColorSpaceHelper.illuminant;
        // The source white is D50 when going to the screen and the D65 illuminant when coming
        // back; to is always the other one.
        double[] from = toScreen ? WHITE_D50 : new double[]{d65.getX(), d65.getY(), d65.getZ()};
        double[] to = toScreen ? new double[]{d65.getX(), d65.getY(), d65.getZ()} : WHITE_D50;
        // The input Lab is first turned back into XYZ relative to the source white.
        XYZ xyz = new LAB(new XYZ(from[0], from[1], from[2]), lab.getL(), lab.getA(), lab.getB()).toXYZ();
        double[] cone = multiply(BRADFORD, new double[]{xyz.getX(), xyz.getY(), xyz.getZ()});
        double[] coneFrom = multiply(BRADFORD, from);
        double[] coneTo = multiply(BRADFORD, to);
        for (int i = 0; i < 3; i++) {
            // Von Kries scaling in cone space: each cone response is multiplied by the ratio of
            // the destination white's response to the source white's. The source white therefore
            // becomes exactly the destination white, and the Lab computed below is L=100, a=0, b=0
            // in either direction.
            cone[i] = cone[i] * coneTo[i] / coneFrom[i];
        }
        double[] adapted = multiply(BRADFORD_INV, cone);
        // Lab is rebuilt against the destination white with the same piecewise function as the CIE
        // formula, then wrapped in a LAB carrying ColorSpaceHelper.illuminant.
        double fx = labF(adapted[0] / to[0]), fy = labF(adapted[1] / to[1]), fz = labF(adapted[2] / to[2]);
        return new LAB(ColorSpaceHelper.illuminant, 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz));
    }

    private static double[] multiply(double[][] m, double[] v) {
        // Plain 3×3 matrix times column vector.
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    private static double labF(double t) {
        // Cube root above ε=216/24389 and a linear segment below it, so the curve has no infinite
        // slope at 0; t=1 gives 1 and t=0 gives 16/116.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    public double formatTo360(double hue) {
        // Java's % keeps the sign of the dividend, hence the correction: -30 stays -30 and becomes
        // 330, while 725 becomes 5.
        double h = hue % 360;
        return h < 0 ? h + 360 : h;
    }

    /**
     * 计算每个候选色与样品的 ΔE2000 和 ΔCMC(2:1)，保留小于容差的，按 ΔE 从小到大排序
     */
    public List<ColorCard> getDeltaList(ColorCard sample, List<ColorCard> candidates, double deltaTolerance) {
        List<ColorCard> list = new ArrayList<>();
        if (candidates == null) {
            return list;
        }
        for (ColorCard card : candidates) {
            // Both differences are written onto every candidate, including those the tolerance
            // drops, so the passed cards are modified in place; the sample is the standard for
            // CMC.
            card.setDeltaE(ColorSpaceHelper.getInstance().DeltaE2000(sample.getLab(), card.getLab()));
            card.setDeltaCMC(ColorSpaceHelper.getInstance().DeltaCMC21(sample.getLab(), card.getLab()));
            // Strict comparison: a card exactly at the tolerance is left out.
            if (card.getDeltaE() < deltaTolerance) {
                list.add(card);
            }
        }
        // List.sort is stable, so cards with equal ΔE keep their input order.
        list.sort((c1, c2) -> Double.compare(c1.getDeltaE(), c2.getDeltaE()));
        return list;
    }
    //endregion

    //region 帐号：自动登录、短信验证码、推送通知、IP、使用统计、权限提示
    // 按上次的登录方式用保存的手机号密码或微信令牌自动登录，没有保存时失败
    public void userAutoLogin(Context context, IMapCallBack callBack) {
        String mobile = readSharedPre(context, "userLoginMobile");
        String password = readSharedPre(context, "userLoginPassword");
        String accessToken = readSharedPre(context, "access_token");
        // Method 0 needs a saved access token and method 1 a saved mobile and password.
        // readSharedPre returns "" for missing keys, so length checks are enough. The token is
        // only tested here, not passed on.
        if (StaticVariable.getLastLoginMethord() == 0 && accessToken.length() > 0) {
            WXLogin.getInstance().getUserInfo(callBack);
        } else if (StaticVariable.getLastLoginMethord() == 1 && mobile.length() > 0 && password.length() > 0) {
            WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login, mobile, password, callBack);
        } else {
            // Also reached when the last method is neither 0 nor 1, or when the values it needs
            // are empty.
            callBack.failure("没有保存的登录信息");
        }
    }

    // 6位数字短信验证码
    public String getSmsRandomCode() {
        // nextInt(1000000) gives 0..999999 and %06d pads with zeros, so 42 becomes "000042".
        return String.format("%06d", new Random().nextInt(1000000));
    }

    // 通过服务器的短信网关发送短信
    public void SendSmsToUser(String templateCode, String mobile, JSONObject params, IMapCallBack callBack) {
        JSONObject sms = new JSONObject();
        sms.put("Mobile", mobile);
        sms.put("TemplateCode", templateCode);
        // The template parameters are embedded as a JSON string, not as a nested object.
        sms.put("Params", params.toJSONString());
        sms.put("CreateTime", System.currentTimeMillis());
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Sys_SmsLog", sms, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Success carries no data to the caller; failure passes the server's Errmsg.
                callBack.success(null);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }

    // 推送通知给表 table 中编号为 number 的用户/客户
    public void PushNoticeToUser(String table, String number, String title, String content) {
        JSONObject notice = new JSONObject();
        notice.put("TableName", table);
        notice.put("Number", number);
        notice.put("Title", title);
        notice.put("Content", content);
        notice.put("CreateTime", System.currentTimeMillis());
        // No callback is given, so the caller learns nothing of the outcome.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Sys_PushNotice", notice, null);
    }

    // 由服务器得到本机的网络地址
    public void GetNetIp() {
        // Unlike the record posts above, this calls the Sys action GetNetIp with an empty body.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Sys", "GetNetIp", new JSONObject(), new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Data is parsed as a JSON object and its ip field is stored globally; on failure
                // the previous value stays.
                StaticVariable.setLocalIp(JSONObject.parseObject(result.Data).getString("ip"));
            }

            @Override
            public void failure(ApiResult result) {
            }
        });
    }

    // 菜单及页面使用统计
    public void appMenuTrace(String menu, String item) {
        appTrace(menu, item, "");
    }

    public void appPagesTrace(String page) {
        appTrace("", "", page);
    }

    /**
     * Menu traces leave page empty and page traces leave menu and item empty, so each record fills
     * one of the two kinds.
     */
    private void appTrace(String menu, String item, String page) {
        JSONObject trace = new JSONObject();
        // The client number is read from StaticVariable at send time.
        trace.put("ClientNum", StaticVariable.getUserNum());
        trace.put("Menu", menu);
        trace.put("Item", item);
        trace.put("Page", page);
        trace.put("CreateTime", System.currentTimeMillis());
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Sys_AppTrace", trace, null);
    }

    // 是否提示（kind 1 定位权限，2 登录/通知）：同一类每天最多提示一次，定位权限已授予时不再提示
    public boolean alertPermissionMessage(Context context, int kind) {
        // For kind 1, once location permission is granted this returns false without touching
        // storage.
        if (kind == 1 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        // Dates are compared as yyyyMMdd strings in the device's time zone, so the limit resets at
        // local midnight.
        if (today.equals(readSharedPre(context, "alertPermission" + kind))) {
            return false;
        }
        // The date is saved before the caller shows anything, so a true result counts as today's
        // one prompt.
        saveSharedPre(context, "alertPermission" + kind, today);
        return true;
    }

    // 权限被拒绝时提示到系统设置中打开
    public void showPermissionsDialog(Context context, String permissionLabel) {
        new MyAlertDialog(context).builder()
                .setTitle("权限提示")
                .setMsg("没有“" + permissionLabel + "”权限，相关功能无法使用，请到系统设置中允许该权限。")
                .setPositiveButton("去设置", v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    // NEW_TASK lets this start from a non-activity context such as the
                    // application.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton("取消", v -> {
                })
                .show();
    }
    //endregion
}
