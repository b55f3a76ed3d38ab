/*
 * Drives RE4Activity's static entry points the way the native game does: a call starts a request,
 * the main looper runs, the test answers the started picker through the Robolectric activity
 * shadow, then the matching poll call reads the result. Before each test a fully set-up
 * RE4Activity is built, and the static calls act on it. One test clears the static sInstance field
 * to check what each call returns when no activity exists. Helpers write files into app storage,
 * answer pickers, poll with a timeout and scan /proc/self/fd to confirm descriptors were closed.
 * The last test reads ReportProvider through the content resolver.
 */
package org.renmelia.re4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowProcess;

/** RE4Activity's static calls as the native game makes them, and ReportProvider. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    /**
     * Shared by the tests for preferences, file and cache directories, the package manager and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opaque values for openDiscordAuth, compared only against the data of the intents it starts.
     */
    private static final String DISCORD_APP = "discord://auth", WEB = "https://sign.in/x";
    private RE4Activity game;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so the static calls find a live, resumed
        // activity.
        game = Robolectric.buildActivity(RE4Activity.class).setup().get();
    }

    private static Uri report(String name) {
        return Uri.parse("content://" + ReportProvider.AUTHORITY + "/" + name);
    }

    /**
     * Runs the main looper's queued tasks; the pickers, chooser and restart that the static calls
     * start are only recorded after this.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Polls as the native game does, for at most five seconds. */
    private static <T> T poll(Supplier<T> p, T pending) throws InterruptedException {
        // Up to 500 tries of 10 ms each, about five seconds, while the supplier still gives the
        // pending value; Objects.equals lets pending be null. The value is read again on return,
        // so after a timeout the caller's assertion sees the pending value and fails.
        for (int i = 0; i < 500 && java.util.Objects.equals(pending, p.get()); i++) Thread.sleep(10);
        return p.get();
    }

    private File file(File dir, String name, String text) throws Exception {
        // Creates missing parent folders; an existing file is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Whether this process still holds a descriptor open on f. */
    private static boolean openHere(File f) throws Exception {
        // Descriptor links resolve to real paths, so the target is made canonical before
        // comparing. Entries that can't be read, such as one closed during the scan, count as no
        // match.
        java.nio.file.Path target = f.getCanonicalFile().toPath();
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> { try { return Files.readSymbolicLink(fd).equals(target); } catch (Exception e) { return false; } });
        }
    }

    /** The picker the last call started; answers it with res and the document uri (null: none). */
    private Intent answer(int res, Uri uri) {
        // Idles first so the picker from the last static call is recorded;
        // getNextStartedActivityForResult consumes it, so each call is answered once. A null uri
        // sends no result intent, as a cancelled picker does.
        idle();
        IntentForResult r = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(r.intent, res, uri == null ? null : new Intent().setData(uri));
        return r.intent;
    }

    @Test
    public void callsWithNoLiveGameFailAtOnce() throws Exception {
        // Clears the static instance so every call below finds no activity. Each then answers at
        // once without starting anything: -2 for the disc poll, -1 for a saved disc and for
        // export, "" for import, false for both booleans.
        java.lang.reflect.Field instance = RE4Activity.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RE4Activity.pickDisc(1);
        assertEquals(-2, RE4Activity.pollPickedDisc());
        assertEquals(-1, RE4Activity.openSavedDisc(1));
        RE4Activity.pickImportFile();
        assertEquals("", RE4Activity.pollImportFile());
        RE4Activity.exportFile("/no/such", "x");
        assertEquals(-1, RE4Activity.pollExport());
        assertFalse(RE4Activity.openDiscordAuth(DISCORD_APP, WEB, false));
        assertFalse(RE4Activity.shareReport("report", new String[0]));
    }

    // --- HTTPS requests ---

    @Test
    public void httpsRequestReturnsStatusAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The reply echoes the method, the Accept and X-Game headers and the body, so each
            // assertion shows what the request carried.
            String echo = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Accept") + " "
                + x.getRequestHeaders().getFirst("X-Game") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // 3 << 20 is 3145728 bytes for "/big", enough to show the body is cut short.
            byte[] out = x.getRequestURI().getPath().equals("/big") ? new byte[3 << 20] : echo.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The result is the status, a newline, then the body. A plain GET sends Accept
            // application/vnd.github+json, no X-Game header (echoed as null) and an empty body.
            assertEquals("200\nGET application/vnd.github+json null ", RE4Activity.httpsGet(base + "/"));
            assertEquals("200\nPOST */* 1 {\"a\":1}",
                RE4Activity.httpsRequest("POST", base + "/", "Accept: */*\r\nno colon\r\n: x\r\nX-Game:  1 \r\n", "{\"a\":1}"));
            String missing = RE4Activity.httpsRequest("PUT", base + "/missing", "", "x");
            // A 404 still yields its status and body, not null.
            assertTrue(missing, missing.startsWith("404\nPUT ") && missing.endsWith(" null x"));
            int kept = RE4Activity.httpsGet(base + "/big").length() - "200\n".length();
            // Of the 3145728-byte body, between 1048576 and 1048576 + 8191 characters are kept, so
            // reading stops near 1 MiB.
            assertTrue(kept >= 1048576 && kept < 1048576 + 8192);
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails and null comes back, as it does for a
        // string that isn't a URL.
        assertNull(RE4Activity.httpsGet(base + "/"));
        assertNull(RE4Activity.httpsGet("not a url"));
    }

    // --- Pick a disc image, reopen a saved disc ---

    @Test
    public void pickedDiscIsOpenedSavedAndReopened() throws Exception {
        Uri disc = Uri.fromFile(file(app.getFilesDir(), "disc.iso", "disc"));
        RE4Activity.pickDisc(1);
        // -1 means the picker hasn't answered yet.
        assertEquals(-1, RE4Activity.pollPickedDisc());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, disc).getAction());
        // Any value of zero or more counts as an opened descriptor.
        assertTrue(RE4Activity.pollPickedDisc() >= 0);
        // The chosen uri is kept in the "launcher" preferences so openSavedDisc can reopen it
        // without a picker.
        assertEquals(disc.toString(), app.getSharedPreferences("launcher", 0).getString("disc_uri", null));
        assertTrue(RE4Activity.openSavedDisc(1) >= 0);
        // Disc 2 has no saved uri, so it can't be reopened.
        assertEquals(-1, RE4Activity.openSavedDisc(2));
    }

    @Test
    public void discTwoHasItsOwnKeyAndFailuresReportMinusTwo() throws Exception {
        // A file uri to a file that doesn't exist, so opening it must fail.
        Uri gone = Uri.fromFile(new File(app.getFilesDir(), "gone.iso"));
        RE4Activity.pickDisc(2);
        answer(Activity.RESULT_OK, gone);
        assertEquals(-2, RE4Activity.pollPickedDisc());
        assertEquals(gone.toString(), app.getSharedPreferences("launcher", 0).getString("disc2_uri", null));
        assertNull(app.getSharedPreferences("launcher", 0).getString("disc_uri", null));
        assertEquals(-1, RE4Activity.openSavedDisc(2));
        RE4Activity.pickDisc(1);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled picker also gives -2, not the pending -1.
        assertEquals(-2, RE4Activity.pollPickedDisc());
    }

    // --- Discord sign-in ---

    @Test
    public void discordSignInFallsBackToBrowserAndReturnsThroughAuthCallback() {
        // From here starting an intent that nothing resolves throws, so with no handler for either
        // uri the call returns false.
        shadowOf(app).checkActivities(true);
        assertFalse(RE4Activity.openDiscordAuth(DISCORD_APP, WEB, true));
        ComponentName browser = new ComponentName("org.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a browser for https VIEW intents so the web fallback can resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        assertTrue(RE4Activity.openDiscordAuth(DISCORD_APP, WEB, true));
        Intent tab = shadowOf(game).getNextStartedActivity();
        assertEquals(WEB, tab.getDataString());
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        // Null until the auth callback receives a redirect.
        assertNull(RE4Activity.pollDiscordAuth());

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("renmelia://auth?code=42"));
        // Resolves the redirect uri against the manifest, so the test fails if AuthCallback
        // doesn't handle it.
        back.setComponent(app.getPackageManager().resolveActivity(back, 0).getComponentInfo().getComponentName());
        Activity callback = Robolectric.buildActivity(AuthCallback.class, back).setup().get();
        assertEquals("renmelia://auth?code=42", RE4Activity.pollDiscordAuth());
        Intent front = shadowOf(callback).getNextStartedActivity();
        assertEquals(RE4Activity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(callback.isFinishing());
    }

    @Test
    public void discordAppIsPreferredWhenInstalled() {
        // Without activity checks starting always succeeds, so with the app preferred the intent
        // targets the com.discord package; passing false uses the web uri even then.
        assertTrue(RE4Activity.openDiscordAuth(DISCORD_APP, WEB, true));
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals("com.discord", i.getPackage());
        assertTrue(RE4Activity.openDiscordAuth(DISCORD_APP, WEB, false));
        assertEquals(WEB, shadowOf(game).getNextStartedActivity().getDataString());
    }

    // --- Restart ---

    @Test
    public void restartRelaunchesThenKillsAfterDelay() {
        // Restarting starts StartActivity in a new, cleared task once idled, then kills the
        // process only after a delay: not at once, but within 400 ms of looper time.
        RE4Activity.restartApp();
        idle();
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        int both = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(both, i.getFlags() & both);
        int pid = android.os.Process.myPid();
        assertFalse(ShadowProcess.wasKilled(pid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    // --- Import and export ---

    @Test
    public void importCopiesTheDocumentUnderItsName() throws Exception {
        // Placed under the report cache folder so ReportProvider can serve it as a content
        // document with a display name.
        file(new File(app.getCacheDir(), "report"), "save.dat", "payload");
        RE4Activity.pickImportFile();
        // Null means the copy is pending; the poll gives the path once it is done, or "" on
        // failure.
        assertNull(RE4Activity.pollImportFile());
        answer(Activity.RESULT_OK, report("save.dat"));
        String path = poll(RE4Activity::pollImportFile, null);
        // The copy lands in cache/import under the provider's display name.
        assertEquals(new File(app.getCacheDir(), "import/save.dat").getAbsolutePath(), path);
        assertEquals("payload", read(new File(path)));

        RE4Activity.pickImportFile();
        answer(Activity.RESULT_OK, Uri.fromFile(file(app.getFilesDir(), "nameless", "raw")));
        assertEquals("raw", read(new File(poll(RE4Activity::pollImportFile, null))));
        assertTrue(RE4Activity.pollImportFile().endsWith("/import/import.bin"));

        File namedFile = file(app.getFilesDir(), "named", "slashed");
        Uri named = Uri.fromFile(namedFile);
        String[] displayName = { "a/b\\c.dat" };
        shadowOf(app.getContentResolver()).setCursor(named, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return displayName[0]; }
        });
        RE4Activity.pickImportFile();
        answer(Activity.RESULT_OK, named);
        assertTrue(poll(RE4Activity::pollImportFile, null).endsWith("/import/a_b_c.dat"));

        displayName[0] = "n".repeat(300) + ".dat"; // too long for a file name: the copy fails
        RE4Activity.pickImportFile();
        answer(Activity.RESULT_OK, named);
        assertEquals("", poll(RE4Activity::pollImportFile, null));
        assertFalse(openHere(namedFile));

        RE4Activity.pickImportFile();
        answer(Activity.RESULT_CANCELED, null);
        // A cancel gives "" at once, with no copy to wait for.
        assertEquals("", RE4Activity.pollImportFile());
    }

    @Test
    public void exportWritesTheFileToTheChosenDocument() throws Exception {
        File src = file(app.getFilesDir(), "save.dat", "saved game");
        File target = new File(app.getFilesDir(), "out.dat");
        RE4Activity.exportFile(src.getPath(), "save.dat");
        // 0 means the document picker hasn't answered.
        assertEquals(0, RE4Activity.pollExport());
        Intent create = answer(Activity.RESULT_OK, Uri.fromFile(target));
        // The display name becomes the suggested title of the picked document.
        assertEquals("save.dat", create.getStringExtra(Intent.EXTRA_TITLE));
        // 1 once the copy to the chosen document has finished.
        assertEquals(1, (int) poll(RE4Activity::pollExport, 0));
        assertEquals("saved game", read(target));

        RE4Activity.exportFile(src.getPath(), "save.dat");
        answer(Activity.RESULT_CANCELED, null);
        // A cancel gives -1 at once.
        assertEquals(-1, RE4Activity.pollExport());

        RE4Activity.exportFile(src.getPath(), "save.dat");
        answer(Activity.RESULT_OK, Uri.fromFile(new File(app.getFilesDir(), "gone/out.dat")));
        assertEquals(-1, (int) poll(RE4Activity::pollExport, 0));
        assertFalse(openHere(src));
    }

    // --- Share a report ---

    @Test
    public void shareReportSendsFreshCopiesThroughTheProvider() throws Exception {
        File stale = file(new File(app.getCacheDir(), "report"), "stale.txt", "old");
        File log = file(app.getFilesDir(), "log.txt", "log");
        File dump = file(app.getFilesDir(), "dump.bin", "dump");
        // Files that don't exist are skipped; the rest are copied into the report folder and
        // shared.
        assertTrue(RE4Activity.shareReport("report", new String[]{ log.getPath(), "/no/such", dump.getPath() }));
        idle();
        // The started activity is a chooser wrapping the share intent in EXTRA_INTENT.
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("report", share.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(report("log.txt"), uris.get(0));
        // Two of three paths exist, so two uris, in input order, mirrored in ClipData so the read
        // grant covers each.
        assertEquals(2, uris.size());
        assertEquals(2, share.getClipData().getItemCount());
        assertEquals(uris.get(1), share.getClipData().getItemAt(1).getUri());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(stale.exists());
        assertEquals("log", read(new File(app.getCacheDir(), "report/log.txt")));

        // When no file can be shared, only the text goes out as a plain-text ACTION_SEND.
        assertTrue(RE4Activity.shareReport("only text", new String[]{ "/no/such" }));
        idle();
        share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        // Makes report/log.txt a non-empty folder that the clearing leaves in place, so copying
        // log.txt there fails and the share returns false with its source closed.
        file(new File(app.getCacheDir(), "report/log.txt"), "kept", "x"); // a folder in the copy's way
        assertFalse(RE4Activity.shareReport("report", new String[]{ log.getPath() }));
        assertFalse(openHere(log));
    }

    // --- Serve report files ---

    @Test
    public void reportProviderServesOnlyReportFilesReadOnly() throws Exception {
        file(new File(app.getCacheDir(), "report"), "log.txt", "log");
        file(app.getCacheDir(), "secret.txt", "secret");
        Uri log = report("log.txt");
        Uri bin = report("dump.bin");
        Uri outside = report("..%2Fsecret.txt");
        android.content.ContentResolver cr = app.getContentResolver();

        assertEquals("log", new String(cr.openInputStream(log).readAllBytes(), StandardCharsets.UTF_8));
        try (Cursor c = cr.query(log, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("log.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // "log" is 3 bytes.
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", cr.getType(log));
        // The type follows the extension: .txt is text/plain, others application/octet-stream,
        // even for a file that doesn't exist.
        assertEquals("application/octet-stream", cr.getType(bin));
        // dump.bin was never written and the encoded path leaves the folder; both give a null
        // query and a FileNotFoundException on open.
        for (Uri refused : new Uri[]{ bin, outside }) {
            assertNull(cr.query(refused, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(refused, "r"));
        }
        assertNull(cr.insert(log, new android.content.ContentValues()));
        assertEquals(0, cr.delete(log, null, null));
        assertEquals(0, cr.update(log, new android.content.ContentValues(), null, null));
        assertEquals("log", read(new File(app.getCacheDir(), "report/log.txt")));
    }
}
