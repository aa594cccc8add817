package com.evleza.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the app's cache to other apps, by name, over its own
 * authority: content://com.evleza.app.share/<name>.
 * <p>
 * Two directories, selected by the filename prefix:
 * <ul>
 *   <li>{@code cam-*} — files in cache/cam/, which other apps may also open for
 *       writing (e.g. a camera capture target).</li>
 *   <li>everything else — files in cache/share/, served read-only while they exist.</li>
 * </ul>
 */
public class ShareProvider extends ContentProvider {

    public static final String AUTHORITY = "com.evleza.app.share";

    /** Validates the name, then returns the file. Names containing "/" or ".."
     *  are refused, so no path outside the two directories can be reached. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name is refused if it holds a separator or "..", so it can only resolve inside
        // cache/cam or cache/share.
        if (name == null || name.contains("/") || name.contains(".."))
            throw new FileNotFoundException();
        // No existence check here, because a writer may be about to create the file.
        if (name.startsWith("cam-"))
            return new File(new File(getContext().getCacheDir(), "cam"), name);
        File f = new File(new File(getContext().getCacheDir(), "share"), name);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        // Write target: create the directory and the file if needed, truncating
        // any earlier content.
        if (f.getName().startsWith("cam-") && mode != null && mode.contains("w")) {
            // The mkdirs result is ignored; if the directory is absent, open throws
            // FileNotFoundException.
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        // A cam- file opened for reading must already exist.
        if (!f.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The MIME type is derived from the file extension. */
    @Override public String getType(Uri uri) {
        // Suffix matching is case-sensitive, so ".PNG" falls through to octet-stream.
        String n = uri.getLastPathSegment();
        if (n == null) return "application/octet-stream";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Reports the display name and size of the file. */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
        // Unknown or refused names give a null cursor. A cam- name with no file yet reports size
        // 0.
        File f; try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // The projection is ignored; both columns are always returned.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
