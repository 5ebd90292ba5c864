/*
 * Builds and shows a dialog at once. Its positive and negative buttons each open their own link in
 * the system browser through BrowserUtils.
 */
package com.miberen.pro;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** 公告弹窗：一段文字和两个按钮，每个按钮用系统浏览器打开自己的链接。 */
public class CustomDialog {

    public static void show(Context context, String text, String btnaName, String btnaLink, String btnbName, String btnbLink) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(text)
                .setPositiveButton(btnaName, (dialog, which) -> BrowserUtils.openInSystemBrowser(context, btnaLink))
                .setNegativeButton(btnbName, (dialog, which) -> BrowserUtils.openInSystemBrowser(context, btnbLink))
                .show();
    }
}
