/*
 * Fluent wrapper around one builder for a one-button dialog that cannot be cancelled. Each show()
 * creates and displays a new dialog from the current settings.
 */
package com.miberen.pro;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** 只有一个按钮的提示框，不能点外面关闭。 */
public class MaterialDialog {

    private final MaterialAlertDialogBuilder builder;

    public MaterialDialog(Context context) {
        builder = new MaterialAlertDialogBuilder(context).setCancelable(false);
    }

    public MaterialDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialDialog setButton1(String text, View.OnClickListener listener) {
        // Adapts the dialog callback to a View listener by passing the clicked button view.
        // listener is called unchecked, so it must not be null.
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which)));
        return this;
    }

    public void show() {
        builder.show();
    }
}
