/*
 * Turns a picked image Uri into a readable file path. File Uris are used in place. Any other Uri
 * is copied through the content resolver into the app cache under album/, and the copy's path is
 * returned. Null comes back for a null Uri, an unreadable file, a missing stream or any copy
 * error.
 */
package com.smart.android.ourstuccocolor.modules;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 相册图片：把选择的图片转为本地文件路径
 */
public class AlbumPhoto {

    //file 直接返回路径；content 复制到缓存目录后返回路径；读取失败返回 null
    public static String handleImgeOnKitKat(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.canRead() ? file.getAbsolutePath() : null;
        }
        File dir = new File(context.getCacheDir(), "album");
        dir.mkdirs();
        // The millisecond timestamp keeps successive copies from overwriting each other.
        File file = new File(dir, "album_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception ex) {
            // A partly written copy is removed so no broken file stays in the cache.
            file.delete();
            return null;
        }
    }
}
