/*
 * Checks behaviour the custom views add, by drawing them into bitmaps under native graphics mode
 * and by driving focus and attachment. Each scrim layout is given a red insetForeground and must
 * paint it only over the insets handed to fitSystemWindows. ScrollingTextView must still report
 * focus after focus is cleared, and DetachingRecyclerView must drop its adapter once removed from
 * its parent.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet scrimAttrs() {
        // Sets insetForeground to opaque red, the colour the pixel checks expect.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    private static Bitmap drawn(View view) {
        // Measuring and laying out at exactly 100 by 100 makes view and bitmap coordinates line up
        // pixel for pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsDrawTheScrimOverTheInsetsOnly() throws Exception {
        // fitSystemWindows is protected on View, so reflection is used to hand insets to each
        // layout.
        java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, scrimAttrs()),
                new ScrimInsetsLinearLayout(activity, scrimAttrs()),
                new ScrimInsetsRelativeLayout(activity, scrimAttrs())};
        for (ViewGroup layout : layouts) {
            // Before any insets are set, nothing is drawn at the top.
            assertEquals(Color.TRANSPARENT, drawn(layout).getPixel(50, 5));
            // Top inset 10 and bottom inset 20 should paint rows 0 to 9 and 80 to 99: (50,5) and
            // (50,90) fall inside them, (50,50) between them.
            fit.invoke(layout, new Rect(0, 10, 0, 20));
            Bitmap bitmap = drawn(layout);
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterLosingFocus() {
        TextView text = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(text);
        // Losing window focus and clearing focus are the two ways a view normally stops being
        // focused; isFocused must still return true.
        text.onWindowFocusChanged(false);
        text.clearFocus();
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        RecyclerView recycler = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A three-item adapter, so there is something for detaching to release.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from its parent detaches it from the window, which is where the
        // adapter must be cleared.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
