package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Always reports focus and ignores focus losses, so text set to scroll keeps moving even after
 * another view or window takes focus.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // always reports focus, so the text keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }

    // only focus gains are passed on to the superclass
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    // same as above, for window focus
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) super.onWindowFocusChanged(focused);
    }
}
