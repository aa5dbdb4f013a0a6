package com.smart.android.ourstuccocolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.android.ourstuccocolor.activity.InfoProtectActivity;
import com.smart.android.ourstuccocolor.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app for a person: the backend stand-in on this machine, then the launcher activity as the
 * system starts it; agrees to the privacy notice and follows the app to the main screen. What shows on
 * each screen goes to target/start/ (visible texts, and a screenshot).
 * Run: mvn test -Dtest=StartExample (add -Dgraphics.mode=NATIVE on x86_64 for screenshots with text)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Backend.startFor(MyApp.getInstance());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(MyApp.getInstance(), SplashAdvActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashAdvActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(InfoProtectActivity.class.getName())) {
            // a first start asks for consent; agree as a person would
            Activity info = Robolectric.buildActivity(InfoProtectActivity.class, next).setup().get();
            show("1-consent", info);
            info.findViewById(R.id.btn_continute).performClick();
            shadowOf(splash).receiveResult(next, shadowOf(info).getResultCode(), null);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity current = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("2-main", current);
        System.out.println("start example: screens written to " + out.getAbsolutePath());
    }

    /** writes the visible texts of the screen (and of a dialog on top of it) and a screenshot */
    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        Files.write(new File(out, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.print(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
