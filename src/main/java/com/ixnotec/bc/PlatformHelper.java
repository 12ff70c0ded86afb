/*
 * Wraps static Android and Java factory and utility calls in instance methods, forwarding every
 * argument unchanged. Callers hold a PlatformHelper object rather than calling File,
 * BitmapFactory, Uri, ExifInterface, Bitmap, ContextCompat, PreferenceManager or WebView directly.
 */
package com.ixnotec.bc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class PlatformHelper {
    public java.io.File getFile(String pathname) {
        return new File(pathname);
    }
    public java.io.File getFile(String parent, String child) {
        return new File(parent, child);
    }
    public java.io.File getFile(File parent, String child) {
        return new File(parent, child);
    }
    /**
     * BitmapFactory.decodeFile returns null, instead of throwing, when the file is missing or
     * cannot be decoded.
     */
    public Bitmap decodeImageFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }
    public Uri getUri(String uriString) {
        return Uri.parse(uriString);
    }
    /**
     * The ExifInterface constructor reads the file at once and throws IOException if it cannot be
     * read.
     */
    public ExifInterface getExif(String file) throws IOException
    {
        return new ExifInterface(file);
    }
    /**
     * When filter is true, bilinear filtering is applied during scaling.
     */
    public Bitmap scaleImage(Bitmap bitmap, int dstWidth, int dstHeight, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, filter);
    }
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission
     * name.
     */
    public int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public WebView getWebView(Context context) {
        return new WebView(context);
    }
}
