/*
 * Checks the path from launch to game start. StartActivity, built from the package's launcher
 * intent plus an extra, normally starts RE4Activity with that extra and finishes. When the native
 * library folder is 32-bit arm on a device reporting 64-bit ABIs, or a wrong_build_test file
 * exists in external storage, it instead shows a non-cancelable warning, in the default locale's
 * language, and starts nothing until a button is pressed. The last test covers RE4Activity's
 * start: installing button images from assets and the library and argument lists it hands its SDL
 * base.
 */
package org.renmelia.re4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Launch, the wrong-build warning and the game start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * External files folder holding the marker file, the button images and the paths passed to the
     * game.
     */
    private final File files = app.getExternalFilesDir(null);
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() { Locale.setDefault(locale); }

    private Activity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("k", "v");
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    @Test
    public void launcherIntentStartsGameWithExtras() {
        Activity start = start();
        Intent game = shadowOf(start).getNextStartedActivity();
        assertEquals(RE4Activity.class.getName(), game.getComponent().getClassName());
        assertEquals("v", game.getStringExtra("k"));
        assertTrue(start.isFinishing());
    }

    private AlertDialog warn(Activity start) {
        // The warning must be non-cancelable, and no activity may start until a button is pressed.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        assertNull(shadowOf(start).getNextStartedActivity());
        return d;
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles so that anything the click posts to the main looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void armBuildOnArm64DeviceWarnsAndEachButtonEndsTheTask() {
        app.getApplicationInfo().nativeLibraryDir = "/data/app/renmelia/lib/arm";
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertNotNull(shadowOf(start()).getNextStartedActivity());
        ShadowBuild.setSupported64BitAbis(new String[]{ "x86_64", "arm64-v8a" });
        Activity start = start();
        AlertDialog d = warn(start);
        assertTrue(shadowOf(d).getTitle().toString().contains("WRONG VERSION"));
        // The neutral button finishes the task without starting anything.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The positive button opens the releases page.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://downloads.example/renmelia/releases",
            shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void wrongBuildWarnsInFrenchAndQuitsWhenNoAppOpensTheLink() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        // The marker file forces the warning whatever the library folder is.
        new File(files, "wrong_build_test").createNewFile();
        shadowOf(app).checkActivities(true);
        Activity start = start();
        AlertDialog d = warn(start);
        assertTrue(shadowOf(d).getTitle().toString().contains("MAUVAISE VERSION"));
        // With activity checks on, the negative button still finishes the task.
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void gameStartInstallsButtonsAndPassesArguments() throws Exception {
        File old = new File(files, "textures_hd/buttons/mobile");
        old.mkdirs();
        new File(old, "old.png").createNewFile();
        File ui = new File(files, "ui_buttons/mobile");
        ui.mkdirs();
        // A file of the asset's exact size, all zeros, to see whether size alone decides that an
        // image is already installed.
        byte[] sameSize = new byte[(int) app.getAssets().openFd("textures_hd/buttons/mobile/button_a.png").getLength()];
        Files.write(new File(ui, "button_a.png").toPath(), sameSize);

        RE4Activity game = Robolectric.buildActivity(RE4Activity.class).setup().get();
        // The same-size file keeps its zeros, so it is not overwritten, while button_b, absent
        // before, is copied in.
        assertArrayEquals(sameSize, Files.readAllBytes(new File(ui, "button_a.png").toPath()));
        assertTrue(new File(ui, "button_b.png").length() > 0);
        // The old textures_hd folder is removed along with its contents.
        assertFalse(new File(files, "textures_hd").exists());
        assertArrayEquals(new String[]{ "main" }, game.getLibraries());
        // Arguments are the game folder and config.toml under external files; the only library is
        // main.
        assertArrayEquals(new String[]{ files + "/game", files + "/config.toml" }, game.getArguments());
    }
}
