/*
 * Turns the content: and file: uris that other apps share, view or pick into local copies in the
 * app's cache folder "share", so the web page can open them by path, and removes MediaStore
 * entries. Every method answers null or false instead of throwing when the uri cannot be read.
 */
package com.ixnotec.bc.plugins;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.nononsenseapps.filepicker.FileUtils;

import java.io.File;
import java.io.InputStream;

public class UriUtils {
    private static UriUtils instance;

    public static synchronized UriUtils getInstance() {
        if (instance == null) {
            instance = new UriUtils();
        }
        return instance;
    }

    /**
     * SEND and SEND_MULTIPLE carry the file in EXTRA_STREAM or the clip data; only the first one
     * is copied.
     */
    public File getSharedFile(Intent intent, Context context) {
        if (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return null;
        }
        Uri uri = null;
        ClipData clipData = intent.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            uri = clipData.getItemAt(0).getUri();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return copyToCache(uri, context);
    }

    /**
     * VIEW carries the file in the intent's data.
     */
    public File getFileFromUri(Intent intent, Context context) {
        return copyToCache(intent.getData(), context);
    }

    public File getPhotosFromUri(Uri uri, Context context) {
        return copyToCache(uri, context);
    }

    /**
     * A content uri is deleted directly; a plain path is deleted through the MediaStore row that
     * holds it. True when a row was deleted.
     */
    public boolean removeFileInMediaStore(Context context, Uri uri) {
        try {
            if ("content".equals(uri.getScheme())) {
                return context.getContentResolver().delete(uri, null, null) > 0;
            }
            return context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{uri.getPath()}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private File copyToCache(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            String path = FileUtils.copyInputStreamToFile(new File(context.getCacheDir(), "share"), input, getFileName(uri, context));
            return path == null ? null : new File(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getFileName(Uri uri, Context context) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new File(uri.getPath()).getName();
    }
}
