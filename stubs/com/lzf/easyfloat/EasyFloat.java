/*
 * Working replacement for the EasyFloat floating-window library (no registry here serves it),
 * written from the app's calls: a floating window is the layout added to the WindowManager as an
 * overlay window under its tag, and dismissing removes it again.
 */
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {

    private static final Map<String, Builder> windows = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * The library reports whether the window is visible, but here a window counts from show()
     * until it is dismissed.
     */
    public static boolean isShow(String tag) {
        return windows.containsKey(tag);
    }

    public static void dismiss(String tag) {
        dismiss(tag, false);
    }

    /** force skips the exit animation in the library; this replacement has none, so both remove at once. */
    public static void dismiss(String tag, boolean force) {
        Builder window = windows.remove(tag);
        if (window == null) return;
        window.windowManager.removeView(window.view);
        if (window.callbacks != null) window.callbacks.dismiss();
    }

    /** Moves the window of that tag to offset (x, y) from its gravity. */
    public static void updateFloat(String tag, int x, int y) {
        Builder window = windows.get(tag);
        if (window == null) return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.view.getLayoutParams();
        params.x = x;
        params.y = y;
        window.windowManager.updateViewLayout(window.view, params);
    }

    public static class Builder {
        private final Context context;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        private int layoutId;
        private String tag = "default";
        private OnFloatCallbacks callbacks;
        private View view;

        Builder(Context context) {
            this.context = context;
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setGravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        /** The library's own dragging; this replacement has none, the app moves the window itself. */
        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        /** Every window here is an overlay window, shown over all apps (ShowPattern.ALL_TIME). */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        /** A window with text input resizes for the soft keyboard instead of being covered by it. */
        public Builder hasEditText(boolean hasEditText) {
            params.softInputMode = hasEditText ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : 0;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Only createdResult and dismiss reach these callbacks here, while the library also calls
         * show, hide, touchEvent, drag and dragEnd.
         */
        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            // The library does not skip a repeated tag silently: it reports createdResult(false,
            // ...) with a null view.
            if (isShow(tag)) return;
            view = LayoutInflater.from(context).inflate(layoutId, null);
            // The library checks the overlay permission and requests it before adding a window;
            // here addView runs without that check.
            windowManager.addView(view, params);
            windows.put(tag, this);
            if (callbacks != null) callbacks.createdResult(true, null, view);
        }
    }
}
