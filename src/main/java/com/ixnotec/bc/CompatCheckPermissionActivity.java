/*
 * Asks once more for every permission the manifest requests that is not granted yet, then
 * finishes. MainActivity starts it when its "fCheckPermission" flag is set.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the collected list and the request are built in onCreate, and the request code is never
 * checked later, so one request per launch is all this activity makes.
 */
public class CompatCheckPermissionActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty, so a failed package lookup below leaves nothing to ask for and the
        // activity simply finishes.
        List<String> missing = new ArrayList<>();
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; the array is null
            // when the manifest requests none, hence the null check.
            String[] requested = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String permission : requested) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With nothing missing, no request is made and the activity finishes at once without
        // setting any result.
        if (missing.isEmpty()) {
            finish();
        } else {
            // All missing permissions go out in one request, so the system shows its prompts for
            // them together and then calls onRequestPermissionsResult once.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read: RESULT_OK is set whether each permission was granted or
        // denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
