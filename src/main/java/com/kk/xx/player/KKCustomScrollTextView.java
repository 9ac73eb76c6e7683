/*
 * TextView that always reports itself as focused, so that TextView's marquee scrolling runs
 * without real focus.
 */
package com.kk.xx.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class KKCustomScrollTextView extends TextView {
    private boolean focused = false;
    public KKCustomScrollTextView(Context context) {
        super(context);
    }

    public KKCustomScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 由于TextView的滚动字母的属性必须要在焦点的状态下才会进行，所以检测焦点
     * TextView必须为获取到焦点才能滚动，否则一开起软件就不会自动的活动了
     */
    public void forceFocus() {
        //设置为true
        focused = true;
        //提醒一个改变，告诉系统更新View
        super.onFocusChanged(focused, FOCUS_RIGHT, null);
        refreshDrawableState();
        //请求重新布局
        requestLayout();
    }

    /**
     * Returning true whatever the real focus lets marquee text scroll from the start, even while
     * another view holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
