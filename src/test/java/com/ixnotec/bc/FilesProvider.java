/*
 * A content provider for the tests that serves the files it is given under
 * content://com.ixnotec.bc.test.files/<name>, with their display name, and deletes them.
 */
package com.ixnotec.bc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class FilesProvider extends ContentProvider {
    /**
     * add builds its uris from this authority, so it must stay the one register() sets the
     * provider up under.
     */
    static final String AUTHORITY = "com.ixnotec.bc.test.files";
    private File dir;

    /**
     * Robolectric creates the provider here, so onCreate has run and dir is set before add is
     * called.
     */
    public static FilesProvider register() {
        return Robolectric.setupContentProvider(FilesProvider.class, AUTHORITY);
    }

    public Uri add(String name, byte[] content) throws Exception {
        Files.write(new File(dir, name).toPath(), content);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "provider");
        return dir.mkdirs();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Only the display name column is offered, whatever projection is asked for; for a missing
        // file the cursor is empty, and UriUtils.getFileName then falls back to the uri's path.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        if (new File(dir, uri.getLastPathSegment()).exists()) {
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is asked for; a missing file makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reports one row deleted when the file was removed and zero otherwise, which
        // UriUtils.removeFileInMediaStore turns into true or false.
        return new File(dir, uri.getLastPathSegment()).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
