package com.smart.android.ourstuccocolor.modules;

import android.graphics.Bitmap;

/**
 * 图片按比例压缩
 */
public class PictureCompressUtil {

    //按比例缩放到宽高都不超过 maxWidth x maxHeight
    public Bitmap ratio(Bitmap image, float maxWidth, float maxHeight) {
        if (image == null) {
            return null;
        }
        float scale = Math.min(maxWidth / image.getWidth(), maxHeight / image.getHeight());
        if (scale >= 1) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
    }
}
