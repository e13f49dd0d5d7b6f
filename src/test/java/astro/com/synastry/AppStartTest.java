/*
 * Checks the app's state right after start-up, then runs the first screens as a user would see
 * them. The test reads the application object filled from the bundled database and the ephemeris
 * file copied into files/ephe. It then builds MainActivity, checks the tabs and renders it. The
 * registration screen is not opened by the test directly: it takes the intent MainActivity started
 * and builds RegistrationActivity from that same intent, so the screen gets exactly the extras the
 * app sent. draw is shared by both screens.
 */
package astro.com.synastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import astro.com.synastry.Registration.RegistrationActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on a fresh install: the bundled database is loaded, the main screen shows its
 * three tabs, and the registration screen opens on top. Both screens are drawn to PNGs under
 * target/shots (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStartTest {

    private static void draw(Activity activity, String name) throws Exception {
        // Runs the pending main-thread work first, so layout has finished and the decor view has
        // its real width and height before a bitmap of that size is made.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The output folder comes from the shot.dir system property; mkdirs creates it when it is
        // not there yet.
        File out = new File(System.getProperty("shot.dir"), name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress returns false when it could not write the PNG, which fails the test instead
            // of leaving an empty file behind.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }

    @Test
    public void freshInstallOpensMainScreenWithRegistrationOnTop() throws Exception {
        AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();
        // Values loaded from the bundled database at start-up: five aspect types, label 0 is
        // "Sun", and one entry in each of the three site lists.
        assertEquals(5, app.opsis.size());
        assertEquals("Sun", app.getLabel(0));
        assertEquals(1, app.transitSites.size());
        assertEquals(1, app.houseSites.size());
        assertEquals(1, app.synastrySites.size());
        assertTrue(new File(app.getFilesDir(), "ephe/sepl_18.se1").exists());

        // visible() attaches the window, without which the decor view is never measured and draw
        // would get a zero size.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.mainTabs);
        assertEquals(3, tabs.getTabCount());
        draw(main, "main.png");

        // Robolectric does not launch the started activity; it only records the intent, which is
        // read here and started by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().visible().get();
        draw(registration, "registration.png");
    }
}
