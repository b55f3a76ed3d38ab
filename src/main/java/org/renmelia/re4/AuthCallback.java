package org.renmelia.re4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the Discord sign-in return. Delivers the callback URI to the running game
 * and brings the game back to the front.
 */
public class AuthCallback extends Activity {
    /**
     * Trampoline for the sign-in return: stores the URI, then resumes the game and closes itself.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Uri data = getIntent() != null ? getIntent().getData() : null;
        // Stored before the game is brought forward, so its next poll can see the URI.
        if (data != null) RE4Activity.deliverDiscordAuth(data.toString());
        Intent i = new Intent(this, RE4Activity.class);
        // REORDER_TO_FRONT brings an existing game activity forward.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try { startActivity(i); } catch (Exception ignored) {}
        finish();
    }
}
