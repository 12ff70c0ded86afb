/*
 * Holds a file path together with its Uri and a flag for whether that Uri uses the file scheme.
 */
package com.nononsenseapps.filepicker;

import android.net.Uri;

/**
 * Path-Uri pairs
 */
public class PathUriPair {
    public String Path;
    public Uri Value;
    public boolean IsFileSchema;

    public PathUriPair(String path, Uri value, boolean isFileSchema)
    {
        Path = path;
        Value = value;
        IsFileSchema = isFileSchema;
    }
}
