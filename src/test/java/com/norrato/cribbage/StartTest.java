/*
 * Checks that the app starts on its home screen under Robolectric, with the Node server started
 * first by the class rule. The launch intent is read from the package manager, and the activity it
 * names is built, made visible and given a drained main looper. The test then checks the
 * activity's buttons and draws its decor view into a PNG.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host: the stand-in servers come up, Robolectric launches the launcher
 * activity that the manifest names, and a picture of what it shows is written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void launcherShowsTheHomeScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs the work posted to the main thread during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class, launcher);
        for (int id : new int[] {R.id.newBtn, R.id.loadBtn, R.id.btnMulti, R.id.settingsBtn, R.id.statsBtn, R.id.helpBtn, R.id.leaderboardBtn}) {
            // isShown is true only if the view and all of its ancestors are visible.
            assertTrue(home.findViewById(id).isShown());
        }

        View root = home.getWindow().getDecorView();
        // 360dp by 640dp at xhdpi, which is 2 pixels per dp, gives the 720 by 1280 pixels that are
        // measured, laid out and drawn here.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (OutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
