/*
 * Wraps one AlertDialog with a spinner that back and outside taps cannot close, so only dismiss()
 * ends it. The message can be replaced while it shows, and the same dialog can be shown again.
 */
package com.miberen.pro;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** 广告流程的进度弹窗：用户关不掉，只由广告流程更新文字和关闭。 */
public class MD3AlertDialog {

    private final AlertDialog dialog;

    public MD3AlertDialog(Context context, String message) {
        dialog = new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setView(new ProgressBar(context))
                .setCancelable(false)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void updateMessage(String message) {
        dialog.setMessage(message);
    }
}
