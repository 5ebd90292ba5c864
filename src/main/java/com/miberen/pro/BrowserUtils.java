/*
 * Hands a URL to any app that handles ACTION_VIEW, and shows a short toast instead of throwing
 * when none does.
 */
package com.miberen.pro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** 用系统浏览器打开链接。 */
public class BrowserUtils {

    public static void openInSystemBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed when the context is not an Activity, such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此链接的浏览器", Toast.LENGTH_SHORT).show();
        }
    }
}
