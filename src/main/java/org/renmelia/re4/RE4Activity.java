package org.renmelia.re4;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/**
 * SDL host activity. Static methods here are called from native code and reach the live instance
 * through sInstance.
 */
public class RE4Activity extends SDLActivity {
    private static final String TAG = "RE4";
    static final boolean DEV = false;
	private static final String PREFS = "launcher";
	private static final int PICK_DISC = 4401;
	private static final int PICK_IMPORT = 4402;
	private static final String KEY_DISC = "disc_uri";
	private static final String KEY_DISC2 = "disc2_uri";
    private static RE4Activity sInstance;
    private static PowerManager.WakeLock sWake;
	/** deliverDiscordAuth(uri) from AuthCallback hands the return here. */
	private static volatile String sDiscordAuth = null;
	/** Staged import path, "" when cancelled or failed. */
	private static volatile String sImport = null;
	/** Export state: 0 pending, -1 failed, 1 done. */
	private static volatile int sExport = 0;
	private static String sExportSrc;
    /** Which disc the in-flight SAF pick is for (1 or 2). */
    private static volatile int sPickDisc = 1;
	private static final int CREATE_EXPORT = 4403;

	@Override
	protected void onCreate(Bundle b) {
        // hand the files dir to native code via the environment
        try {
            // getExternalFilesDir can return null when storage is unavailable; the catch then
            // leaves NJ_FILES_DIR unset. This is set before super.onCreate, so native code already
            // sees it when it starts.
            Os.setenv("NJ_FILES_DIR", getExternalFilesDir(null).getAbsolutePath(), true);
        } catch (Exception e) {
        }
        // copy the button art bundled in the APK out to the files dir
        installAssets("textures_hd/buttons/mobile", "ui_buttons/mobile");
        removeOldButtons(); // purge the button textures at their old location
        // Set before super.onCreate, so static calls made once SDL starts find this instance.
        sInstance = this;
        super.onCreate(b);
    }

    /**
     * 1 MiB. The read loop checks the cap only after each 8 KiB read, so the kept body can run up
     * to 8191 bytes past it.
     */
    private static final int HTTPS_MAX = 1048576; // cap on the response body kept in memory

    /** GET with the GitHub JSON Accept header.
     * Returns "<status>\n<body>" or null on a network error. */
    public static String httpsGet(String url) {
        return httpsRequest("GET", url, "Accept: application/vnd.github+json\r\n", "");
    }

    /** HTTPS request: method + "Name: value\r\n" header block + optional body,
     * returning "<status>\n<body>", or null on a transport error. */
    public static String httpsRequest(String method, String url, String headers, String body) {
        HttpURLConnection c = null;
        try {
            // The status line and body come back even for HTTP errors. Only exceptions such as
            // timeouts or bad URLs give null.
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Renmelia");
            // Lines with no colon, or with the colon first, are skipped. The User-Agent set above
            // can be overridden here.
            for (String h : headers.split("\r\n")) {
                int colon = h.indexOf(':');
                if (colon > 0) c.setRequestProperty(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            // An empty body sends nothing, so GET requests carry no body.
            if (!body.isEmpty()) {
                byte[] payload = body.getBytes("UTF-8");
                c.setDoOutput(true);
                // Fixed-length mode sets Content-Length and streams the payload without buffering
                // it.
                c.setFixedLengthStreamingMode(payload.length);
                c.getOutputStream().write(payload);
            }
            int code = c.getResponseCode();
            // Codes of 400 and up are read from the error stream. That stream can be null, which
            // gives an empty body, e.g. "404\n".
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0 && bos.size() < HTTPS_MAX) bos.write(buf, 0, n);
                in.close();
            }
            return code + "\n" + bos.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

	private static volatile int sPicked = -1; // -1 pending, -2 cancel or error, >=0 read fd

	/** Opens the SAF picker to choose a disc image. Result lands in sPicked. */
	public static void pickDisc(int which) {
		// Reset before the picker opens, so a poll cannot return the result of an earlier pick.
		sPicked = -1;
		// Read in onActivityResult to pick the preference key. Any value other than 2 is saved as
		// disc 1.
		sPickDisc = which;
		RE4Activity a = sInstance;
		if (a == null) { sPicked = -2; return; }
		a.runOnUiThread(() -> {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			try { a.startActivityForResult(i, PICK_DISC); }
			catch (Exception e) { sPicked = -2; }
		});
	}

	/** JNI poll: -1 pending, -2 cancel or error, >=0 detached read fd ready. */
	public static int pollPickedDisc() { return sPicked; }

	/** Open the Discord OAuth URL: the Discord app, or a browser tab.
	 * The return comes back to AuthCallback, which hands it to pollDiscordAuth. */
	public static boolean openDiscordAuth(String appUri, String webUri, boolean preferApp) {
		// Cleared first, so pollDiscordAuth never returns the result of an earlier sign-in.
		sDiscordAuth = null;
		RE4Activity a = sInstance;
		if (a == null) return false;
		if (preferApp) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
				// Throws when the Discord app is not installed; the code then falls through to the
				// browser.
				i.setPackage("com.discord");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				a.startActivity(i);
				return true;
			} catch (Exception ignored) {}
		}
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
			Bundle b = new Bundle();
			// A SESSION extra, even a null binder, asks browsers that support Custom Tabs for a
			// tab. Other browsers open the URL normally.
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			i.putExtras(b);
			i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0B0B0D);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(i);
			return true;
		} catch (Exception e) { return false; }
	}

	/** Poll the callback URI, null while pending. */
	public static String pollDiscordAuth() { return sDiscordAuth; }

	static void deliverDiscordAuth(String uri) { sDiscordAuth = uri; }

	/** Respawn the process: relaunch the main activity, then kill ours. */
	public static void restartApp() {
		RE4Activity a = sInstance;
		if (a == null) return;
		a.runOnUiThread(() -> {
			try {
				Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
				// With no launch intent, nothing is started and the process is left running.
				if (i == null) return;
				// CLEAR_TASK drops the current task, so the relaunch starts with a fresh activity
				// stack.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				a.startActivity(i);
				// let the relaunch land before this process dies
				new Handler(Looper.getMainLooper()).postDelayed(
					() -> android.os.Process.killProcess(android.os.Process.myPid()), 400);
			} catch (Exception ignored) {}
		});
	}

	// --- Import/export of files through the system document picker ---

	/** Open the picker for a file to import; the staged copy's path lands in sImport. */
	public static void pickImportFile() {
		sImport = null;
		RE4Activity a = sInstance;
		if (a == null) { sImport = ""; return; }
		// The picker is started on the UI thread because these methods can be called from the
		// native thread.
		a.runOnUiThread(() -> {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			try { a.startActivityForResult(i, PICK_IMPORT); }
			catch (Exception e) { sImport = ""; }
		});
	}

	/** Poll: null = pending, "" = cancelled/failed, else absolute staged file path. */
	public static String pollImportFile() { return sImport; }

	/** Save one file via the system document picker. Progress is polled with pollExport. */
	public static void exportFile(String path, String name) {
		sExport = 0;
		sExportSrc = path;
		RE4Activity a = sInstance;
		if (a == null) { sExport = -1; return; }
		a.runOnUiThread(() -> {
			Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("application/octet-stream");
			i.putExtra(Intent.EXTRA_TITLE, name);
			try { a.startActivityForResult(i, CREATE_EXPORT); }
			catch (Exception e) { sExport = -1; }
		});
	}

	/** Poll: 0 pending, -1 failed, 1 done. */
	public static int pollExport() { return sExport; }

	/** Hand the report to another app via the share sheet. The given files are copied
	 * into the report cache dir and shared as ReportProvider content URIs with a read grant. */
	public static boolean shareReport(String text, String[] paths) {
		RE4Activity a = sInstance;
		if (a == null) return false;
		try {
			File dir = new File(a.getCacheDir(), "report");
			if (!dir.isDirectory() && !dir.mkdirs()) return false;
			File[] stale = dir.listFiles();
			// Each call deletes what the previous share left behind. Source files with the same
			// name overwrite each other, and both URIs point at the last copy.
			if (stale != null) for (File s : stale) s.delete(); // a fresh share each time
			ArrayList<Uri> uris = new ArrayList<>();
			for (String p : paths) {
				File src = new File(p);
				// Missing paths are skipped. If none remain, only the text is sent, as plain
				// ACTION_SEND.
				if (!src.isFile()) continue;
				File dst = new File(dir, src.getName());
				try (InputStream in = new FileInputStream(src)) {
					copy(in, new FileOutputStream(dst));
				}
				uris.add(Uri.parse("content://" + ReportProvider.AUTHORITY + "/" + dst.getName()));
			}
			Intent share = new Intent(uris.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			share.setType(uris.isEmpty() ? "text/plain" : "*/*");
			share.putExtra(Intent.EXTRA_TEXT, text);
			if (!uris.isEmpty()) {
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				// The URIs also go into ClipData so that the read grant below covers every
				// attachment, not just one.
				ClipData clip = ClipData.newRawUri("report", uris.get(0));
				for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
				share.setClipData(clip);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			a.runOnUiThread(() -> {
				try { a.startActivity(Intent.createChooser(share, "Share the Renmelia report")); }
				catch (Exception ignored) {}
			});
			// True means the chooser was posted, not that anything was shared.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even when the copy fails. A read of 0 or -1 ends the loop.
		try (InputStream i = in; OutputStream o = out) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = i.read(buf)) > 0) o.write(buf, 0, n);
		}
	}

	/** Reopen the saved disc document for reading. Returns a detached fd, or -1. */
	public static int openSavedDisc(int which) {
		RE4Activity a = sInstance;
		if (a == null) return -1;
		String s = a.getSharedPreferences(PREFS, MODE_PRIVATE)
			.getString(which == 2 ? KEY_DISC2 : KEY_DISC, null);
		if (s == null) return -1;
		return a.openFd(Uri.parse(s));
	}

	private int openFd(Uri u) {
		try {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(u, "r");
			// detachFd hands ownership to the caller, which must close the fd. The
			// ParcelFileDescriptor no longer closes it.
			return pfd != null ? pfd.detachFd() : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		if (req == PICK_IMPORT) {
			Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
			// Cancelling the picker, or getting no document back, reports "" so the poll ends.
			if (u == null) { sImport = ""; return; }
			String name = "import.bin";
			try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
				if (c != null && c.moveToFirst()) {
					int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					// Slashes in the display name become '_', keeping the file inside the import
					// dir. Without a name, the file is called import.bin, and an existing file of
					// that name is overwritten.
					if (i >= 0 && c.getString(i) != null) name = c.getString(i).replaceAll("[/\\\\]", "_");
				}
			} catch (Exception ignored) {}
			final String fname = name;
			new Thread(() -> {
				try {
					File dir = new File(getCacheDir(), "import");
					if (!dir.isDirectory()) dir.mkdirs();
					File f = new File(dir, fname);
					try (InputStream in = getContentResolver().openInputStream(u)) {
						copy(in, new FileOutputStream(f));
					}
					// Set only after the copy completes, so a path from the poll always points at
					// a whole file.
					sImport = f.getAbsolutePath();
				} catch (Exception e) {
					sImport = "";
				}
			}).start();
			return;
		}
		if (req == CREATE_EXPORT) {
			Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
			if (u == null || sExportSrc == null) { sExport = -1; return; }
			new Thread(() -> {
				try {
					try (InputStream in = new FileInputStream(sExportSrc)) {
						copy(in, getContentResolver().openOutputStream(u, "w"));
					}
					// Runs off the UI thread; the poll sees 1 only after all bytes are written.
					sExport = 1;
				} catch (Exception e) {
					sExport = -1;
				}
			}).start();
			return;
		}
		if (req != PICK_DISC) { super.onActivityResult(req, res, data); return; }

		Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
		if (u == null) { sPicked = -2; return; }  // cancelled or no document
		try {
			// The persisted grant is what lets openSavedDisc reopen the URI after a restart. If it
			// fails, the URI is still saved, but a later reopen may return -1.
			getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (Exception ignored) {}
		String key = (sPickDisc == 2) ? KEY_DISC2 : KEY_DISC;
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, u.toString()).apply();
		int fd = openFd(u);
		// Any failure to open reports -2, the same as a cancel.
		sPicked = fd >= 0 ? fd : -2;
	}

    /** Copy an APK-assets dir to <appfiles>/<diskSubDir> (skips files whose size
     * already matches the asset). */
    private void installAssets(String assetDir, String diskSubDir) {
        try {
            File base = getExternalFilesDir(null);
            AssetManager am = getAssets();
            String[] names = am.list(assetDir);
            if (names == null) return;
            File dir = new File(base, diskSubDir);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            byte[] buf = new byte[65536];
            for (String n : names) {
                File out = new File(dir, n);
                try (InputStream in = am.open(assetDir + "/" + n)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int r;
                    while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
                    // Only sizes are compared, so an asset changed at the same size is not copied
                    // again. Each asset is read whole into memory first.
                    if (out.length() == bos.size()) continue; // same size, taken as current
                    try (FileOutputStream fos = new FileOutputStream(out)) { bos.writeTo(fos); }
                }
            }
        } catch (Exception ignored) {}
    }

    /** Remove the button textures left at the old textures_hd location. */
    private void removeOldButtons() {
        File base = getExternalFilesDir(null);
        File dir = new File(base, "textures_hd/buttons/mobile");
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // File.delete removes only files and empty directories, so a subdirectory here would
        // survive and stop the parents from being removed.
        for (File f : kids) f.delete();
        dir.delete();
        new File(base, "textures_hd/buttons").delete(); // prune the now-empty parents
        new File(base, "textures_hd").delete();
    }

    @Override protected String[] getLibraries() { return new String[]{ "main" }; }

    @Override
    protected String[] getArguments() {
        File base = getExternalFilesDir(null);
        File game = new File(base, "game");
        File config = new File(base, "config.toml");
        // argv for the native main: the game directory, then the config file path.
        return new String[]{ game.getAbsolutePath(), config.getAbsolutePath() };
    }
}
