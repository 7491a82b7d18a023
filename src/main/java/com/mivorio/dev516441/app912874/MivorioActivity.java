package com.mivorio.dev516441.app912874;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the station screens: sets the screen's layout, makes the toolbar of layout
 * audio_main the action bar, hands the toolbar's colours to the screen and goes Up to the parent
 * screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private int toolbarColor = -1;
    private int toolbarTextColor = -1;
    private boolean toolbarColorKnown;

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes Up by closing itself, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** When true, the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** The class names of the parent screens, the first that the manifest declares is taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background and text colours, each -1 when unknown; called after onCreate. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Called some seconds after onCreate, to load the ads again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, theme));
                toolbar.setTitleTextColor(toolbarTextColor);
            }
            if (toolbar.getBackground() instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                toolbarColorKnown = true;
            }
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            Drawable up = toolbar.getNavigationIcon();
            if (up != null && theme != 0) {
                up.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        } else if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getHandleCustomWindowColor() && toolbarColorKnown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, toolbarTextColor);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the string as the toolbar's title; does nothing without a toolbar. */
    protected void setToolbarTitle(final int stringResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its own menu; the base has no
     * items of its own to add.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Intent parent = ActivityHelper.parentIntent(this);
        if (parent != null && isParentReachable() && !isDetailActivity()) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }

    /** Answers whether a screen can go Up to its parent. */
    public static class ActivityHelper {
        /**
         * True when the manifest declares one of the screen's parents. The style names the
         * screens' look ("material"), the only one there is; the answer doesn't depend on it.
         */
        public boolean isReachable(final MivorioActivity activity, final String style) {
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(final MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
