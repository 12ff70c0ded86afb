/*
 * Base of the file picker screens. Only the list of chosen files is kept here: each entry pairs
 * the copied file's path with the uri it was chosen from, and NativePlugin's beforeSubmitFile
 * deletes the entries the page names.
 */
package com.nononsenseapps.filepicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFilePickerActivity extends AppCompatActivity {
    public static List<PathUriPair> CurrentFileChosenMapping = new ArrayList<>();
}
