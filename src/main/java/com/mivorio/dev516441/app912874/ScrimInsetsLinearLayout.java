/*
 * Draws a drawable over the window-inset bands at the edges of a LinearLayout, above its children.
 * It reads the same styleable and attribute as the frame layout variant. Drawing stays off until
 * fitSystemWindows delivers insets, and is then on only when a drawable was set. draw paints
 * full-width top and bottom bands, then side bands confined between them.
 */
package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect frameRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * A null TypedArray ends setup early and leaves the scrim drawable null. recycle() runs only
     * after the drawable is read.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw draws the children first, so the bands are drawn on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset pins the bands to the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            frameRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(frameRect);
            scrimDrawable.draw(canvas);

            // Bottom
            frameRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(frameRect);
            scrimDrawable.draw(canvas);

            // Left
            frameRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(frameRect);
            scrimDrawable.draw(canvas);

            // Right
            frameRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(frameRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a private copy of the insets and returns true without calling super, so they are
        // not turned into padding here.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Connects the drawable's invalidation callback to this view while it is attached, and
            // clears it again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the callback supplied by the calling container.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
