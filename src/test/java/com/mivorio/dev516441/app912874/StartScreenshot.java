/*
 * Finds the launcher activity from the package manager's launch intent rather than by naming a
 * class, and brings it through Robolectric's full setup lifecycle. It then draws the activity's
 * decor view into an ARGB bitmap and writes that bitmap as a PNG. Native graphics mode makes the
 * drawing produce real pixels, and the size qualifier fixes the window size the bitmap copies.
 */
package com.mivorio.dev516441.app912874;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the manifest's launcher activity, as Android would,
 * and saves its screen as target/start.png; the screen is tall enough to show every station.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp")
public class StartScreenshot {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component's class is loaded by name; asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        View root = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
        // Sized from the decor view after setup() has laid it out; createBitmap throws if either
        // side is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect; the relative path resolves
            // against the working directory, whose target folder must already exist.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
