package com.smart.android.ourstuccocolor.modules;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片保存、查看与水印
 */
public class ImageUtil {

    //保存到应用图片目录，返回文件路径，失败返回 null
    public static String saveImageToLocal(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }

        File dir = Utils.getApp().getExternalFilesDir("Pictures");
        if (dir == null) {
            dir = Utils.getApp().getFilesDir();
        }

        File file = new File(dir, fileName + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return file.getAbsolutePath();
        } catch (Exception ex) {
            return null;
        }
    }

    //全屏查看大图，path 可以是本地文件或网址，点击关闭
    public static void viewBigImage(Context context, String path) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(v -> dialog.dismiss());

        if (path != null && path.startsWith("http")) {
            ClassFun.getInstance().imageFromUrl(imageView, path);
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }

        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    //在右下角写文字
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(ConvertUtils.sp2px(size));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap result = copyMutable(bitmap);
        Canvas canvas = new Canvas(result);
        canvas.drawText(text, result.getWidth() - bounds.width() - ConvertUtils.dp2px(paddingRight),
                result.getHeight() - ConvertUtils.dp2px(paddingBottom), paint);
        return result;
    }

    //在右上角加水印图片
    public static Bitmap createWaterMaskRightTop(Context context, Bitmap src, Bitmap watermark,
                                                 int paddingRight, int paddingTop) {
        Bitmap result = copyMutable(src);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth() - ConvertUtils.dp2px(paddingRight),
                ConvertUtils.dp2px(paddingTop), null);
        return result;
    }

    private static Bitmap copyMutable(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, true);
    }
}
