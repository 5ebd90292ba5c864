/*
 * Handles one gesture at a time. ACTION_DOWN records the finger's raw screen position and the
 * current offset. Each move past the touch slop sets the offset to that start plus the finger's
 * travel and passes it to EasyFloat under the tag. ACTION_UP counts as a click only if nothing
 * moved. The offset starts at 0 and changes only here.
 */
package com.miberen.pro;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lzf.easyfloat.EasyFloat;

/**
 * 悬浮窗拖动把手：手指移动时跟着移动 tag 对应的悬浮窗；
 * 按下后没有移动（不超过系统的触摸阈值）就当作一次点击。
 */
public class FloatDragHelper {

    private final String tag;
    private final int touchSlop;
    private View.OnClickListener clickListener;
    // 悬浮窗相对初始位置的偏移（EasyFloat 以 Gravity 为基准）
    private int x, y;
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean moved;

    public FloatDragHelper(String tag, Activity activity) {
        this.tag = tag;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setOnFloatClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public View.OnTouchListener getDragTouchListener() {
        return (v, event) -> {
            // dx and dy are computed before the switch; on ACTION_DOWN they use the previous
            // gesture's start and are ignored.
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = x;
                    downY = y;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once moved is set, the slop no longer applies, so small moves follow too.
                    // With slop 8, a 5 px move does nothing, while a move to 120,80 from 0,0 sets
                    // the offset to 120,80.
                    if (!moved && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) return true;
                    moved = true;
                    x = downX + Math.round(dx);
                    y = downY + Math.round(dy);
                    EasyFloat.updateFloat(tag, x, y);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved && clickListener != null) clickListener.onClick(v);
                    return true;
                default:
                    // Other actions, CANCEL included, are not consumed and leave moved unchanged.
                    return false;
            }
        };
    }
}
