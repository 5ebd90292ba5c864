/*
 * Reuses AppRun, so the app's HTTP calls are answered before anything is printed. NATIVE graphics
 * mode makes drawing into the bitmap produce real pixels.
 */
package com.miberen.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test, run by name: mvn -B test -Dtest=StartApp): the config server replacement
 * serves stubs/server/api.json, Robolectric launches main from the manifest's launcher intent, and
 * what the screen then shows is printed, with a screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the run must start from the project
        // root; a missing file throws.
        AppRun app = new AppRun(new String(Files.readAllBytes(Paths.get("stubs/server/api.json")), "UTF-8"));
        WebView webview = app.activity.findViewById(R.id.webview);
        System.out.println("== screen of " + app.activity.getComponentName().getClassName());
        System.out.println("page loaded: " + shadowOf(webview).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs already dismissed, such as a finished ad dialog, are skipped. One without a
            // message view prints an empty "dialog:" line.
            if (!dialog.isShowing()) continue;
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message == null ? "" : message.getText()));
        }
        // Guarded so nothing is printed when no toast was shown.
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View screen = app.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The write needs target/ to exist, as it
        // does after a Maven build.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        app.close();
    }
}
