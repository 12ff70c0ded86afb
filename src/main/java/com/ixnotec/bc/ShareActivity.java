/*
 * Receives a shared or virtually printed file, saves its name, absolute path and source URI in the
 * "standardUserDefaults" preferences, then starts or brings forward MainActivity, which can read
 * those entries. onCreate checks the storage or media read permissions for the running API level
 * and calls shareFile at once when they are held; otherwise the permission result callback calls
 * it. shareFile appends to "|"-separated lists, so several shares in a row pile up rather than
 * replace one another.
 */
package com.ixnotec.bc;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixnotec.bc.plugins.UriUtils;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class ShareActivity extends CordovaActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when it gets
     * this value back.
     */
    private static final int requestPermission = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout view = new LinearLayout(this);
        view.setBackgroundResource(R.drawable.screen);

        setContentView(view);
        // From API 33 on, the three granular media read permissions are checked; older levels
        // check the external storage read and write pair. Every permission in the set must already
        // be granted to skip the system prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                this.shareFile();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_MEDIA_IMAGES" ,"android.permission.READ_MEDIA_VIDEO" ,"android.permission.READ_MEDIA_AUDIO"}, requestPermission);
            }
        }else {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                this.shareFile();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, requestPermission);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         // The decision reads only grantResults[0], and both branches call shareFile, so a denial
         // adds a toast but the file lookup still runs.
         if(requestCode == requestPermission) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.shareFile();
            } else {
                Toast.makeText(ShareActivity.this, "Cant get the file, permission to read the storage must be grant", Toast.LENGTH_LONG).show();
                this.shareFile();
            }
        }
    }


    public void shareFile() {


            Intent intent = getIntent();
            File shareFile = null;

            // Sources are tried in order: the "virtualPrintFile" path extra, then
            // UriUtils.getSharedFile, then UriUtils.getFileFromUri. Each later lookup runs only
            // while shareFile is still null.
            if (intent.hasExtra("virtualPrintFile")) {
                shareFile = new File(intent.getStringExtra("virtualPrintFile"));
            }
            if (shareFile == null) {
                shareFile = UriUtils.getInstance().getSharedFile(intent, getApplicationContext());
            }

            if (shareFile == null) {
                shareFile = UriUtils.getInstance().getFileFromUri(intent, getApplicationContext());
            }


            if (shareFile != null) {
                Uri shareUri = null;
                ClipData shareClipData = intent.getClipData();
                if (shareClipData != null) {
                    shareUri = shareClipData.getItemAt(0).getUri();
                } else {
                    shareUri = intent.getData();
                }

                String uriPath = "";
                if (shareUri != null) {
                    uriPath = shareUri.toString();
                } else {
                    uriPath = Uri.fromFile(shareFile).toString();
                }

                SharedPreferences settings = getApplicationContext().getSharedPreferences("standardUserDefaults", MODE_PRIVATE);

                String openfileName = settings.getString("openFile.name", "");
                String openFilePath = settings.getString("openFile.path", "");
                String originalPath = settings.getString("openFile.originalPath", "");

                SharedPreferences.Editor editor = settings.edit();

                // Each value is appended to any stored list with "|" as separator; for example, a
                // stored name "a.pdf" plus a new share "b.pdf" becomes "a.pdf|b.pdf". All three
                // keys are extended in the same step, so entries at the same position describe the
                // same share.
                if (openfileName.length() == 0) openfileName = shareFile.getName(); else openfileName += "|" + shareFile.getName();
                if (openFilePath.length() == 0) openFilePath = shareFile.getAbsolutePath(); else openFilePath += "|" + shareFile.getAbsolutePath();
                if (originalPath.length() == 0) originalPath = uriPath;else originalPath += "|" + uriPath;

                editor.putString("openFile.name", openfileName);
                editor.putString("openFile.path", openFilePath);
                editor.putString("openFile.originalPath", originalPath);

                // Unlike the lists, this flag is overwritten, so it reflects only the most recent
                // share.
                if (intent.hasExtra("virtualPrintFile"))
                    editor.putString("openFile.printOnly", "true");
                else
                    editor.putString("openFile.printOnly", "false");


                // commit writes synchronously, so the entries are stored before MainActivity is
                // launched below.
                editor.commit();
            }


            boolean mainActivityInTheStack = false;
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                // Scans running tasks for one whose base activity is MainActivity. Any exception
                // is printed and ignored, which leaves the flag false and takes the fresh-start
                // path.
                for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {

                    if (task.baseActivity.getClassName().compareTo(MainActivity.class.getName()) == 0) {
                        mainActivityInTheStack = true;
                        break;
                    }
                    Log.d("XXX", "|" + task.baseActivity.getClassName() + "|");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent launchIntent = null;
            //if it is present we just need to bring it to the foreground
            if (mainActivityInTheStack) {
                launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                launchIntent.setPackage(null);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            } else {
                // With no MainActivity task found, CLEAR_TASK together with NEW_TASK starts
                // MainActivity as the root of a new, empty task.
                launchIntent = new Intent(ShareActivity.this, MainActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            startActivity(launchIntent);
            // Closes this activity and the activities below it in the same task that share its
            // affinity, so only the launched MainActivity remains.
            finishAffinity();
        }
}
