/*
 * Resolves a content URI's last path segment to a file in the cache's "report" directory and hands
 * it out read-only. Both openFile and query go through fileFor, so the same name checks and
 * existence test apply to reading and to metadata lookups.
 */
package org.renmelia.re4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider for the files shareReport copies into the report cache dir.
 * Inserting, updating or deleting over it does nothing. */
public class ReportProvider extends ContentProvider {
    static final String AUTHORITY = "com.example.renmelia.report";

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Refusing "/" and ".." keeps the resolved file inside the report directory; null means
        // the URI has no path segment.
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "report"), name);
        // Directories and missing files both fail here.
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        try {
            File f = fileFor(uri);
            MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[]{ f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            // An unknown name yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // The type comes from the name alone: "log.txt" gives text/plain, anything else
        // octet-stream.
        return n != null && n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String w, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
}
