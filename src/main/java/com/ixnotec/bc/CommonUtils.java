/*
 * Provides app-wide helpers through a lazily created singleton that routes file and WebView
 * creation through a PlatformHelper, which tests can replace. It can relaunch the app by alarm and
 * then end the process, wipe the app's data directory except "lib", and parse the Chrome major
 * version from the WebView user agent and cache it.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;

public class CommonUtils {

    private static CommonUtils instance = null;
    private boolean isTest = false;
    private PlatformHelper platformHelper;
    private int webkitVersionNumber = 0;

    private CommonUtils(PlatformHelper platformHelper) {
        this.platformHelper = platformHelper;
    }

    public static CommonUtils getInstance() {
        if(instance == null) {
            instance = new CommonUtils(new PlatformHelper());
        }
        return instance;
    }

    /**
     * Changes the shared instance itself, so every later getInstance caller also gets the test
     * helper and the flag that stops selfRestart from exiting.
     */
    public static CommonUtils getInstanceForUnitTest(PlatformHelper platformHelper) {
        instance = getInstance();
        instance.platformHelper = platformHelper;
        instance.isTest = true;
        return instance;
    }

    public void selfRestart(Activity activity) {

        Intent restartIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 1001, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Schedules MainActivity to start 100 ms from now, which lets the process exit first and
        // the alarm relaunch the app.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        if(!isTest) {
            System.exit(0);
        }
    }

    /**
     * The parent of the cache directory is the app's data directory; every entry in it except
     * "lib" is removed recursively.
     */
    public void clearApplicationData(Context context) {
        File cacheDirectory = context.getCacheDir();
        File applicationDirectory = platformHelper.getFile(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteFile(platformHelper.getFile(applicationDirectory, fileName));
                }
            }
        }
    }

    public int webkitVersionNumber(Context context) {
        // Zero means not yet computed; a parsed value or -1 after an exception is cached, while a
        // user agent without "Chrome/" leaves 0 and is parsed again on the next call.
        if (webkitVersionNumber != 0) {
            return webkitVersionNumber;
        }
        try
        {
            WebView w = platformHelper.getWebView(context.getApplicationContext());
            String ua = w.getSettings().getUserAgentString();
            Log.d(CommonUtils.class.getName(),"useragent="+ua);
            final String chromeV = "Chrome/";
            int pos = ua.toLowerCase(Locale.ROOT).indexOf((chromeV.toLowerCase(Locale.ROOT)));
            // Adding 7, the length of "Chrome/", moves past the marker; for "...
            // Chrome/96.0.4664.104 ..." the text up to the first dot is "96", giving 96. With no
            // dot after it, substring throws and the result becomes -1.
            if (pos > 0) {
                pos += 7;
                String s = ua.substring(pos);
                s = s.substring(0, s.indexOf("."));
                webkitVersionNumber = Integer.parseInt(s);
            }
        }catch (Exception e){
            e.printStackTrace();
            webkitVersionNumber =-1;
        }
        Log.d(CommonUtils.class.getName(),"webkitVersionNumber="+webkitVersionNumber );
        return webkitVersionNumber;
    }

    /**
     * Deletes children before their directory and returns true only if every entry and the target
     * itself were removed; a null target counts as success.
     */
    private boolean deleteFile(File targetFile) {
        boolean isDeletedSuccess = true;
        if (targetFile != null) {
            if (targetFile.isDirectory()) {
                String[] fileNames = targetFile.list();
                boolean isDeleteChildrenSuccess = true;
                for (int i = 0; i < fileNames.length; i++) {
                    // The recursive call comes first so that short-circuiting never skips the
                    // remaining children after an earlier failure.
                    isDeleteChildrenSuccess = deleteFile(platformHelper.getFile(targetFile, fileNames[i])) && isDeleteChildrenSuccess;
                }
                isDeletedSuccess = targetFile.delete() && isDeleteChildrenSuccess;
            } else {
                isDeletedSuccess = targetFile.delete();
            }
        }
        return isDeletedSuccess;
    }
}
