/*
 * Takes one photo with the system camera and returns its path. onCreate makes a file in the
 * cache's photos folder and hands the camera a FileProvider URI for it. The result callback
 * returns the absolute path as the ImagePath extra, or RESULT_CANCELED when the shot failed or
 * left an empty file. The file name is kept across recreation through the saved state, so the
 * callback still points at the file the camera wrote.
 */
package com.smart.android.ourstuccocolor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.smart.android.ourstuccocolor.modules.ToastUtility;

import java.io.File;

/**
 * 拍照：调用系统相机拍照存入缓存文件，返回 ImagePath
 */
public class CameraPreviewActivity extends AppCompatActivity {
    private File photoFile;

    /**
     * Registered as a field initialiser so it exists before the activity starts, as the Activity
     * Result API requires. A zero-length file counts as failure even when the camera reports
     * success.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
        if (success && photoFile.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("ImagePath", photoFile.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getCacheDir(), "photos");
        dir.mkdirs();
        // A fresh timestamped name is made only on first creation; after recreation the name saved
        // in onSaveInstanceState is reused.
        photoFile = new File(dir, savedInstanceState == null ? "photo_" + System.currentTimeMillis() + ".jpg" : savedInstanceState.getString("photo"));
        // After recreation the camera launch is already pending and its result comes back through
        // takePicture, so launching again would open a second camera.
        if (savedInstanceState != null) {
            return;
        }
        try {
            // Any failure while building the URI or launching the camera cancels the result and
            // closes the screen.
            takePicture.launch(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        } catch (Exception ex) {
            ToastUtility.showShort("打开相机发生错误!");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo", photoFile.getName());
    }
}
