package org.renmelia.re4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Entry point. Shows a warning if the APK has the wrong ABI,
 * otherwise forwards to the game.
 */
public class StartActivity extends Activity {

    private static final String RELEASES = "https://downloads.example/renmelia/releases";
    private static final String DISCORD  = "https://invite.example/renmelia";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (wrongBuild()) {
            warn();
            return;
        }

        // Extras from the launching intent are passed on unchanged to the game.
        Intent game = new Intent(this, RE4Activity.class);
        if (getIntent() != null && getIntent().getExtras() != null)
            game.putExtras(getIntent().getExtras());
        startActivity(game);
        finish();
    }

    /** Detect a wrong APK: the arm build (32-bit) is installed, seen by its nativeLibraryDir
     *  ending in "/arm", while the device supports arm64-v8a. A file "wrong_build_test" in
     *  the external files dir forces the warning for tests. */
    private boolean wrongBuild() {
        // getExternalFilesDir can be null, so the test override is checked only when it exists.
        File base = getExternalFilesDir(null);
        if (base != null && new File(base, "wrong_build_test").exists()) return true;
        String lib = getApplicationInfo().nativeLibraryDir;
        // The 32-bit ARM build unpacks its libraries into a dir ending "/arm". The warning shows
        // only when that build runs on a device that supports arm64-v8a, where the 64-bit build
        // would also run.
        return lib != null && lib.endsWith("/arm")
            && Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
    }

    /** Warning dialog with download, Discord and quit buttons. */
    private void warn() {
        // French only when the device language code is "fr"; every other language gets English.
        boolean fr = "fr".equals(Locale.getDefault().getLanguage());
        String title = fr ? "MAUVAISE VERSION" : "WRONG VERSION";
        String body = fr
            ? "Votre telephone est en 64 bits, mais vous avez installe la version 32 bits. Le jeu ne peut pas continuer.\n\n"
              + "Telechargez la version 64 bits (arm64), ou demandez de l'aide sur le serveur Discord."
            : "Your phone is 64-bit, but you installed the 32-bit version. The game cannot continue.\n\n"
              + "Download the 64-bit (arm64) version, or ask for help on the Discord server.";

        // Not cancelable: the only ways out are the three buttons, and each one ends the task.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("\u26a0 " + title)
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton(fr ? "Telecharger la 64 bits" : "Download 64-bit",
                (d, w) -> open(RELEASES))
            .setNegativeButton("Discord", (d, w) -> open(DISCORD))
            .setNeutralButton(fr ? "Quitter" : "Quit", (d, w) -> finishAndRemoveTask())
            .show();
    }

    private void open(String url) {
        // The task is ended even when no app can open the link.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        finishAndRemoveTask();
    }
}
