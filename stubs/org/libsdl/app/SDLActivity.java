/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no package registry serves.
 * It keeps only what RE4Activity uses: the activity base, getLibraries() and getArguments(), and
 * a start that takes both as SDL does, but loads no native library and runs no native main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL loads these libraries, then calls the native main with these arguments.
        Log.v(TAG, "libraries " + Arrays.toString(getLibraries()));
        Log.v(TAG, "arguments " + Arrays.toString(getArguments()));
    }

    /** Native libraries to load, in order. */
    protected String[] getLibraries() { return new String[0]; }

    /** argv for the native main. */
    protected String[] getArguments() { return new String[0]; }
}
