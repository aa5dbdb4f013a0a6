package com.smart.android.ourstuccocolor.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片处理
 */
public class ImageHander {
    private static final int MAX_WIDTH = 720;

    //按比例缩放到不超过 720 像素宽
    public static Bitmap ResizeImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= MAX_WIDTH) {
            return bitmap;
        }

        int height = bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, Math.max(height, 1), true);
    }

    //按矩形裁剪
    public static Bitmap ImageCropWithRect(Bitmap bitmap, int x, int y, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        width = Math.min(width, bitmap.getWidth() - x);
        height = Math.min(height, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /*************** 颜色仿真：光影与叠加 ***************/
    //正片叠底：光影图与颜色层逐像素相乘，保留光影图的透明度（颜色层按比例对应到光影图尺寸）
    public static Bitmap SetMultiply(Context context, Bitmap light, Bitmap colorLayer) {
        if (light == null || colorLayer == null) {
            return null;
        }
        int w = light.getWidth(), h = light.getHeight();
        int cw = colorLayer.getWidth(), ch = colorLayer.getHeight();
        int[] pixels = new int[w * h];
        int[] colors = new int[cw * ch];
        light.getPixels(pixels, 0, w, 0, 0, w, h);
        colorLayer.getPixels(colors, 0, cw, 0, 0, cw, ch);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = pixels[y * w + x];
                int c = colors[(y * ch / h) * cw + x * cw / w];
                pixels[y * w + x] = Color.argb(Color.alpha(l),
                        Color.red(l) * Color.red(c) / 255,
                        Color.green(l) * Color.green(c) / 255,
                        Color.blue(l) * Color.blue(c) / 255);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    //提亮：光影图以 50% 灰为本色，相乘后亮度加倍，灰处还原颜色，暗处为阴影，亮处为高光
    public static Bitmap SetImageLight(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p),
                    Math.min(255, Color.red(p) * 2),
                    Math.min(255, Color.green(p) * 2),
                    Math.min(255, Color.blue(p) * 2));
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    //把光影颜色层按透明度覆盖到效果图上（光影层按比例对应到效果图尺寸）
    public static Bitmap SetImageOverlay(Context context, Bitmap scene, Bitmap light) {
        if (scene == null || light == null) {
            return null;
        }
        int w = scene.getWidth(), h = scene.getHeight();
        int lw = light.getWidth(), lh = light.getHeight();
        int[] pixels = new int[w * h];
        int[] lights = new int[lw * lh];
        scene.getPixels(pixels, 0, w, 0, 0, w, h);
        light.getPixels(lights, 0, lw, 0, 0, lw, lh);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = pixels[y * w + x];
                int l = lights[(y * lh / h) * lw + x * lw / w];
                int a = Color.alpha(l);
                pixels[y * w + x] = Color.argb(Math.max(Color.alpha(s), a),
                        (Color.red(l) * a + Color.red(s) * (255 - a)) / 255,
                        (Color.green(l) * a + Color.green(s) * (255 - a)) / 255,
                        (Color.blue(l) * a + Color.blue(s) * (255 - a)) / 255);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
