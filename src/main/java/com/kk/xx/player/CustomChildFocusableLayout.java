/*
 * A FrameLayout whose touch handling can be switched off. After setChildCanFocusable(false), it
 * takes ACTION_UP away from its children and consumes every touch that reaches it; with true, it
 * behaves like a plain FrameLayout.
 */
package com.kk.xx.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomChildFocusableLayout extends FrameLayout {

    private Context context;
    private boolean childFocusable = true;

    public CustomChildFocusableLayout(Context context) {
        super(context);
        this.context = context;
    }

    public CustomChildFocusableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is intercepted, so children still see the down and move events; in place
        // of the up, they get ACTION_CANCEL.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!childFocusable) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!childFocusable) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 为false时拦截并消费触摸事件，子控件收不到抬起事件
     */
    public void setChildCanFocusable(boolean canFocusable) {
        childFocusable = canFocusable;
    }
}
