/*
 * Hosts the Cordova web view and decides at startup whether bundled web assets must be copied into
 * the storage folder before the local start page can load. If the start page is missing, the whole
 * "www" asset tree is copied. If the stored plugin version differs from the app version, only the
 * Cordova scripts and plugins are copied. Each copy runs in a background task behind a spinner,
 * and the page loads when the task finishes. Before loading, and again on every resume, a file
 * handed in through shared preferences takes precedence and routes the page to a welcome-open-file
 * view. Startup also registers a network receiver and can open the permission re-check and overlay
 * permission screens.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixnotec.bc.logging.FileLogger;
import com.ixnotec.bc.storage.AppStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    final private static String TAG ="MainActivity";
    private static final int RC_COMPAT_CHECK_PERMISSION = 100;
    /**
     * Set to 1 in onCreate and -1 in onDestroy; it is public and static, so any code can read the
     * activity's lifecycle state without holding an instance.
     */
    public static int ActivityState;

    private final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    private NetworkChangeReceiver networkReceiver;
    private IntentFilter filter;
    private ProgressDialog progress;
    private Activity baseActivity;
    private CordovaActivity baseCordovaActivity;
    public boolean isLoadedPlugin = false;
    public String mainLaunchURL = "";

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released here; any exception from unregistering
        // or destroying the view is swallowed so teardown still completes.
        ActivityState = -1;
        try {
            if (networkReceiver != null) unregisterReceiver(networkReceiver);
            if (appView != null) appView.handleDestroy();
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing false routes a file that was opened from outside while the app was running into
        // the page that is already loaded.
        handleIntentShare(false);
        try {
            FileLogger.i(TAG, "onResume succeed");
        } catch (Exception ex) {
            FileLogger.e(TAG, "onResume failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        baseActivity = this;
        baseCordovaActivity = this;
        AppStorage.getInstance().setContext(new WeakReference<>(this.getApplicationContext()));
        FileLogger.i(TAG, "onCreate");
        ActivityState = 1;

        // A non-empty "callbackService" entry in the saved state triggers a low-memory toast, and
        // the saved state is then dropped.
        if((null != savedInstanceState) && !TextUtils.isEmpty(savedInstanceState.getString("callbackService", ""))) {
            SharedPreferences setting = getSharedPreferences("LocalStoragePreference", Context.MODE_PRIVATE);
            final String lang = setting.getString("language", "");

            if (!TextUtils.isEmpty(lang)) {
                // The toast appears only when a language was stored, and its text is looked up in
                // that locale rather than the device locale.
                Locale locale = new Locale(lang);
                Toast.makeText(this, getLocaleStringResource(locale, R.string.msgLowMemory, this), Toast.LENGTH_LONG).show();
            }

            // Nulling the bundle before super.onCreate means CordovaActivity starts without any
            // restored state.
            savedInstanceState = null;
        }

        super.onCreate(savedInstanceState);
        // init creates appView, which must exist before initAtFirstLaunch, because that path calls
        // appView.getUrl through handleIntentShare and also calls loadUrl.
        super.init();

        networkReceiver = new NetworkChangeReceiver();
        filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE);
        filter.addAction(WIFI_STATE_CHANGED);
        registerReceiver(networkReceiver, filter);

        initAtFirstLaunch();

        // initAtFirstLaunch runs just before this check and may write the flag with a synchronous
        // commit, so a flag set on this launch already opens the permission activity here.
        if (getPreferences(Context.MODE_PRIVATE).contains("fCheckPermission")) {
            Boolean ret = getPreferences(Context.MODE_PRIVATE).getBoolean("fCheckPermission", true);
            if(ret) {
                // re-check the special permissions of the app
                Intent intent = new Intent(this, CompatCheckPermissionActivity.class);
                startActivityForResult(intent, RC_COMPAT_CHECK_PERMISSION);
            }
        }
        
        // request the overlay permission after a delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (CheckOverlayPermissionActivity.isFirstTimeCheckOverlayPermission(MainActivity.this)) {
                    CheckOverlayPermissionActivity.startRequestOverlayPermission(MainActivity.this);
                }
            }
        }, 6000);
    }

    /**
     * Any mismatch between the stored "pluginVersion" and the current app version counts as an
     * upgrade. The existence of version.json only chooses which message is logged; both upgrade
     * branches return true.
     */
    private boolean isUpgraded() {
        String rootDir = AppStorage.getInstance().getWwwFolderPath();
        File file = new File(rootDir + "/www/version.json");
        String appVersion = getPreferences(Context.MODE_PRIVATE).getString("pluginVersion", "");
        
        if (AppStorage.getInstance().equalsVersions(appVersion)) {
            FileLogger.i(TAG, "app version not changed " + AppStorage.getInstance().getAppVersion());
            return false;
        } else if (!file.exists()) {
            FileLogger.i(TAG, "app is upgraded from a version lower than 8.0 to " + AppStorage.getInstance().getAppVersion());
        } else {
            FileLogger.i(TAG, "app is upgraded from " + appVersion + " to " + AppStorage.getInstance().getAppVersion());
        }
        return true;
    }
    
    /**
     * Does nothing once the "fCheckPermission" key exists. When www/version.json is missing it
     * stores true, which makes onCreate start CompatCheckPermissionActivity. When the file exists,
     * no key is written, so the check repeats on later launches.
     */
    private void initPermissionHandler() {
        try {
            if (!getPreferences(Context.MODE_PRIVATE).contains("fCheckPermission")) {
                String rootDir = AppStorage.getInstance().getWwwFolderPath();
                File file = new File(rootDir + "/www/version.json");

                if (!file.exists()) {
                    // mark the special permissions of the app to be re-checked
                    FileLogger.i(TAG, "initPermissionHandler version.json not found");
                    getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fCheckPermission", true).commit();
                } else {
                    FileLogger.i(TAG, "initPermissionHandler version.json exists");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows one of three paths: a missing start page means a full asset copy, an existing page
     * with a changed version means a plugin-only copy, and otherwise the page loads at once. In
     * both copy paths the version is stored before the task starts, so the next launch's
     * isUpgraded returns false.
     */
    private void initAtFirstLaunch() {
        try {
            String appVersion = AppStorage.getInstance().getAppVersion();
            String rootDir = AppStorage.getInstance().getWwwFolderPath();
            File file = new File(rootDir + "/www/index_android.html");

            if (!file.exists()) {
                showProcessLoading();
                getPreferences(Context.MODE_PRIVATE).edit().putString("pluginVersion", appVersion).commit();
                CopyAssetsTask copyAssetsTask = new CopyAssetsTask(new WeakReference<>(MainActivity.this));
                copyAssetsTask.execute(rootDir);
            } else {
                initPermissionHandler();
                if (isUpgraded()) {
                    showProcessLoading();
                    getPreferences(Context.MODE_PRIVATE).edit().putString("pluginVersion", appVersion).commit();
                    CopyPluginsTask task = new CopyPluginsTask(new WeakReference<>(MainActivity.this));
                    task.execute(rootDir);
                } else {
                    // launchUrl is the CordovaActivity field that handleIntentShare builds its
                    // route on, so it must be set before that call.
                    launchUrl = "file:///" + rootDir + "/www/index_android.html";
                    if (!handleIntentShare(true)) {
                        loadUrl(launchUrl);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The spinner cannot be dismissed by the back key or an outside touch; only the copy tasks'
     * onPostExecute dismisses it.
     */
    private void showProcessLoading() {
        progress = new ProgressDialog(MainActivity.this);
        progress.setMessage(getString(R.string.txtInitializing) + "...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
    }

    /**
     * Clears the web view's cache, history and cookies, finishes this activity, blocks the calling
     * thread for 2 seconds, then starts a new instance with the same intent.
     */
    public void reloadPage() {
        appView.clearCache();
        appView.clearHistory();
        appView.getCookieManager().clearCookies();
        this.finish();
        SystemClock.sleep(2000);
        this.startActivity(this.getIntent());
    }

    /**
     * check if there's outside opening app data exists, then open the file arrived.
     */
    public boolean handleIntentShare(final boolean atLaunch)
    {
        // Each preference holds a '|'-separated list and only its last entry is used; for example
        // "a.pdf|b.pdf" gives "b.pdf". An empty preference splits into one empty string, so the
        // checks below fail.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("standardUserDefaults", Context.MODE_PRIVATE);

        String[] nameArray = prefs.getString("openFile.name", "").split("\\|");
        String[] pathArray = prefs.getString("openFile.path", "").split("\\|");
        String[] originalPathArray = prefs.getString("openFile.originalPath", "").split("\\|");
        final String url = appView.getUrl();

        // A file is opened only when the last name, path and original path entries are all
        // non-empty.
        if ((nameArray.length > 0 && nameArray[nameArray.length - 1].length() > 0)
            && (pathArray.length > 0 && pathArray[pathArray.length - 1].length() > 0)
            && (originalPathArray.length > 0 && originalPathArray[originalPathArray.length - 1].length() > 0))
        {
            try {
                final String newString = launchUrl + "#/welcomeOpenFile?path=" + URLEncoder.encode(pathArray[pathArray.length - 1])
                        + "&name=" + URLEncoder.encode(nameArray[nameArray.length - 1])
                        + "&originalPath=" + URLEncoder.encode(originalPathArray[originalPathArray.length - 1]);

                // On resume, a current URL containing "app/activity" leaves the pending file in
                // preferences and returns true, so a later call handles it. Otherwise the entries
                // are cleared before loading, so the same file is not opened twice.
                if (!atLaunch) {
                    if ((url != null) && url.contains("app/activity")) {
                        return true;
                    }

                    prefs.edit().putString("openFile.name", "").
                            putString("openFile.path", "").
                            putString("openFile.originalPath", "").commit();
                    appView.loadUrlIntoView(newString, false);
                    appView.stopLoading();
                }
                else {
                    prefs.edit().putString("openFile.name", "").
                            putString("openFile.path", "").
                            putString("openFile.originalPath", "").commit();
                    // At launch this load replaces the plain start page, and the true returned
                    // below tells callers to skip their own loadUrl.
                    this.loadUrl(newString);
                }

                return true;
            }
            catch (Exception e) {
                // Any failure while building or loading the route returns false, so a caller at
                // launch falls back to the plain start page.
                return false;
            }

        } else if ((url != null) && url.contains("welcomeOpenFile?path")) {
            // With no pending file, a page already on the welcome-open-file route still reports
            // true, so callers do not reload the start page over it.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Called when the message is sent to our plugin.
     *
     * @param id       The message id
     * @param data     The message data
     * @return Object or null
     */
    public Object onMessage(String id, Object data) {

        if ("onPageFinished".equals(id))
        {
        }
        // Every message except onScrollChanged is written to the debug log.
        if (!"onScrollChanged".equals(id))
        {
            LOG.d(TAG, "onMessage("+id+","+data+")");
        }
        if ("onReceivedError".equals(id))
        {
            // The data must be a JSONObject with errorCode, description and url; a missing key
            // raises JSONException, which is caught and only printed.
            JSONObject error = (JSONObject)data;

            try { onReceivedError(error.getInt("errorCode"), error.getString("description"), error.getString("url")); }
            catch (JSONException e) { e.printStackTrace(); }
        }
        return null;
    }

    /**
     * Only request code 99 with a non-null intent is passed on as this activity's own result;
     * RC_COMPAT_CHECK_PERMISSION (100) falls to the default branch and is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            switch (requestCode) {
                case 99:
                    setResult(resultCode, intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Performs the full asset copy off the main thread. The path field carries the root folder
     * from doInBackground to onPostExecute, which then runs on the main thread.
     */
    private static class CopyAssetsTask extends AsyncTask<String, Integer, Long> {
        private WeakReference<MainActivity> weakReference;
        String  path = "";
    
        public CopyAssetsTask(WeakReference<MainActivity> weakReference) {
            this.weakReference = weakReference;
        }
    
        protected Long doInBackground(String... param) {
            FileLogger.i(TAG, "CopyAssetsTask is running in background");
            path = param[0];
        
            File file = new File(path);
            // The copy runs whenever the start page is missing, also into a root folder left by an
            // interrupted copy; mkdir creates just the last path segment.
            if (!new File(file, "www/index_android.html").exists()) {
                if (!file.exists()) {
                    file.mkdir();
                }
                AppStorage appStorage = new AppStorage();
                // Copies the "www" asset folder into the root folder, using the activity held by
                // the weak reference as the context.
                appStorage.copyAssets(weakReference.get().baseActivity, "www", path);
            }
            return 0l;
        }
    
        protected void onProgressUpdate(Integer... params) {
        }
    
        protected void onPostExecute(Long result){
            // Repeats the non-upgrade launch steps: it sets launchUrl, lets a pending opened file
            // take precedence over the start page, and then dismisses the spinner.
            weakReference.get().launchUrl = "file:///" + path + "/www/index_android.html";
            if (!weakReference.get().handleIntentShare(true)) {
                weakReference.get().loadUrl(weakReference.get().launchUrl);
            }
            
            if (weakReference.get().progress != null && weakReference.get().progress.isShowing()) {
                weakReference.get().progress.dismiss();
            }
        }
    }

    /**
     * On an upgrade, only cordova.js, cordova_plugins.js and the plugins folder are copied again;
     * every other file already in the root folder stays as it is.
     */
    private static class CopyPluginsTask extends AsyncTask<String, Integer, Long> {
        private WeakReference<MainActivity> weakReference;
        String path = "";
    
        public CopyPluginsTask(WeakReference<MainActivity> weakReference) {
            this.weakReference = weakReference;
        }
    
        protected Long doInBackground(String... param) {
            FileLogger.i(TAG, "CopyPluginsTask is running in background");
            path = param[0];
            AppStorage appStorage = new AppStorage();
            appStorage.copyAssets(weakReference.get().baseActivity, "www/cordova.js", path);
            appStorage.copyAssets(weakReference.get().baseActivity, "www/cordova_plugins.js", path);
            appStorage.copyAssets(weakReference.get().baseActivity, "www/plugins", path);
            return 0l;
        }
    
        protected void onProgressUpdate(Integer... params) {
        }
    
        protected void onPostExecute(Long result) {
            weakReference.get().launchUrl = "file:///" + path + "/www/index_android.html";
            if (!weakReference.get().handleIntentShare(true)) {
                weakReference.get().loadUrl(weakReference.get().launchUrl);
            }
            
            if (weakReference.get().progress != null && weakReference.get().progress.isShowing()) {
                weakReference.get().progress.dismiss();
            }
        }
    }

    /**
     * Copies the current configuration, sets the requested locale on the copy and creates a
     * context from it. The string then resolves from that locale's resources without changing the
     * app's own configuration.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(requestedLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getText(resourceId).toString();
    }
}
