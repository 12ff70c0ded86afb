/*
 * Shows a prompt asking the user to let the app draw over other apps and returns to its caller
 * through returnResult. On API 29 and above without the overlay permission, a dialog offers to
 * open the system overlay settings; in every other case the activity finishes at once. Each exit
 * reports RESULT_OK with an empty "result" extra, so callers must check checkOverlayPermision to
 * learn the outcome. The static helpers track a first-time flag that limits how often the prompt
 * is launched.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

public class CheckOverlayPermissionActivity extends Activity {

    private static final String LOG_TAG = CheckOverlayPermissionActivity.class.getName();

    private final int REQUEST_OVERLAY_PERMISSION = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Marks the prompt as seen in the default shared preferences, which is the store
        // isFirstTimeCheckOverlayPermission reads.
        sharedPrefs.edit().putBoolean("FirstTime_CheckOverlayPermissionActivity", false).commit();

        // Below API 29 the permission is treated as granted and no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(!Settings.canDrawOverlays(this)) {

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("Allow Business Connect to appear on top of other apps?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "package:" Uri opens the overlay settings page for this app;
                                // the answer comes back through onActivityResult, so the dismiss
                                // that follows this click must not finish the activity.
                                ((AlertDialog) dialog).setOnDismissListener(null);
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +  CheckOverlayPermissionActivity.this.getPackageName()));
                                CheckOverlayPermissionActivity.this.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CheckOverlayPermissionActivity.this.returnResult(Activity.RESULT_OK, "");
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Covers the dialog closing by means other than the buttons, so
                                // the activity still finishes and the caller gets a result.
                                CheckOverlayPermissionActivity.this.returnResult(Activity.RESULT_OK, "");
                            }
                        })
                        .create();

                // Button colors are set in the show listener because getButton returns the buttons
                // only after the dialog is shown.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setTextColor(Color.parseColor("#009688"));
                        btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btn.setTextColor(Color.parseColor("#009688"));
                    }
                });
                alertDialog.show();
            }
            else
                this.returnResult(Activity.RESULT_OK, "");
        }
        else
        {
            this.returnResult(Activity.RESULT_OK, "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs whether the user granted the permission; the result sent back does not depend
        // on it.
        if (requestCode == REQUEST_OVERLAY_PERMISSION)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Settings.canDrawOverlays(this)) {
                    Log.d(LOG_TAG, "Overlay permission granted");
                } else
                    Log.d(LOG_TAG, "Overlay permission denied");
            }
        }
        // Runs for every request code, so any returning activity finishes this one.
        this.returnResult(Activity.RESULT_OK, "");
    }

    /**
     * Packs params under "result", sets it as the activity result and finishes, ending the
     * activity.
     */
    public void returnResult(int resultCode, String params)
    {
        Intent result = new Intent();
        result.putExtra("result", params);
        setResult(resultCode, result);
        finish();
    }

    /**
     * Returns true on devices below API 29 without checking, matching the gating in onCreate.
     */
    public static boolean checkOverlayPermision(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * With ignoreFirstTime false, the prompt launches only while the stored flag is still true:
     * the first call sets it false and starts the activity, later calls return without launching.
     * With ignoreFirstTime true it launches every time. The return value is true in every case.
     */
    public static boolean requestOverlayPermisionForResult(Activity context, int requestCode, boolean ignoreFirstTime)
    {
        // Reads the flag from the calling activity's own preferences file, not from the default
        // preferences written in onCreate.
        boolean isFirstTime = context.getPreferences(Context.MODE_PRIVATE).getBoolean("FirstTime_CheckOverlayPermissionActivity", true);
        if(ignoreFirstTime == false)
        {
            if (isFirstTime == false)
                return true;
        }
        context.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("FirstTime_CheckOverlayPermissionActivity", false).commit();
        Intent intent = new Intent(context, CheckOverlayPermissionActivity.class);
        context.startActivityForResult(intent, requestCode);
        return true;
    }

    public static boolean isFirstTimeCheckOverlayPermission(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FirstTime_CheckOverlayPermissionActivity", true);
    }

    /**
     * Starts the prompt without asking for a result, so the caller gets no callback when it
     * finishes.
     */
    public static  void startRequestOverlayPermission(Context context)
    {
        Intent intent = new Intent(context, CheckOverlayPermissionActivity.class);
        context.startActivity(intent);

    }
}
