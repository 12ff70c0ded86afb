/*
 * Lazily created shared holder for a weak Context reference. It resolves the app's data directory
 * and the paths below it, reads version values from shared preferences, the installed package and
 * the web folder's version.json, and copies asset trees onto disk. setContext must be given a live
 * context before the preference, version and path methods are used, while copyAssets takes its own
 * Context. Most lookups fall back to "0.0.0", false or null instead of throwing.
 */
package com.ixnotec.bc.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnotec.bc.logging.FileLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppStorage {

    final private String WWW_FOLDER = "nsi_webview";
    final private String LOG_FOLDER = "Log";
    /**
     * Root used by getRootFolderPath when the data directory cannot be resolved. It ends with "/"
     * like the resolved path.
     */
    public static String DEFAULT_ROOT_FOLDER_PATH = "/data/data/com.ixnotec.bc/";

    /**
     * Held weakly so this holder does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> weakReference;
    public static boolean UseExternalStorage = false;

    private static AppStorage instance;

    final private String TAG = "AppStorage";

    /**
     * getInstance of the app storage
     * @return instance
     */
    public static AppStorage getInstance() {
        // Created on the first call and the same object is returned on every later call.
        if (instance == null) {
            instance = new AppStorage();
        }
        return instance;
    }

    /**
     * default values
     */
    public AppStorage() {
        this.weakReference = null;
    }

    /**
     * initialization of the instance
     * @param weakReference
     */
    public void setContext(WeakReference<Context> weakReference) {
        this.weakReference = weakReference;
    }

    /**
     * Copy all the needed assets to a specific folder destination
     * @param context Context of the environment
     * @param assetsFolder folder needs to be copied
     * @param folderDestination folder to be copied to
     */
    public void copyAssets(Context context, final String assetsFolder, final String folderDestination) {
        final AssetManager assetManager = context.getAssets();
        String[] assets = null;
        try {
            // For a directory, list returns its children. For a plain file it returns an empty
            // array, and the thrown IOException routes that path to copyFileAsset. For example,
            // "nsi_webview" recurses into "nsi_webview/www", and a leaf such as
            // "nsi_webview/www/version.json" is copied to
            // folderDestination/nsi_webview/www/version.json.
            assets = assetManager.list(assetsFolder);
            if (assets == null || assets.length == 0) {
                throw new IOException();
            }
            File fullPath = new File(folderDestination, assetsFolder);
            // Directories are created before recursing, so each child file's FileOutputStream
            // finds its parent folder.
            fullPath.mkdirs();
            for (String asset : assets) {
                final String p = assetsFolder + "/" + asset;
                copyAssets(context, p,folderDestination);
            }
        } catch (final IOException ex) {
            // An asset-listing failure and an actual leaf file both end up here. Copy errors are
            // only logged, so a partial copy is not reported to the caller.
            copyFileAsset(context,assetsFolder,folderDestination);
        }
    }

    /**
     * Copy one file from the Asset to locate path
     * @param context
     * @param assetFileName
     * @param folderDestination
     */
    private void copyFileAsset(Context context,String assetFileName, String folderDestination) {
        // The destination mirrors the asset's relative path beneath folderDestination.
        final File destFile = new File(folderDestination, assetFileName);
        final AssetManager assetManager = context.getAssets();
        try (final InputStream in = assetManager.open(assetFileName);
             final OutputStream out = new FileOutputStream(destFile)) {
            final byte[] buffer = new byte[1024];
            int read;
            read = in.read(buffer);
            while (read != -1) {
                out.write(buffer, 0, read);
                read = in.read(buffer);
            }
        } catch (final IOException e) {
            FileLogger.e(TAG, e.toString());
        }
    }

    /**
     * Set the current version value in the shared preference
     * @param version
     */
    public void setCurrentWWWVersion(String version) {
        SharedPreferences pref = weakReference.get().getSharedPreferences("WWW", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("version", version);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * Fetch the current version in the shared preference
     * @return
     */
    public String getCurrentWWWVersion() {
        SharedPreferences pref = weakReference.get().getSharedPreferences("WWW", Context.MODE_PRIVATE);
        // Returns an empty string when no version has been stored yet.
        return pref.getString("version","");
    }

    /**
     * get the log folder path
     * @return
     */
    public String getLogFolderPath() {
        // The root path ends with "/", so this yields for example "<dataDir>/Log".
        return getRootFolderPath() + LOG_FOLDER;
    }

    /**
     * get the version of the Native App
     * @return
     */
    public String getAppVersion() {
        String version = "0.0.0";
        try {
            Context context = weakReference.get().getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // This is the package's versionName; it stays "0.0.0" if the package lookup fails.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String readVersionFile(Reader reader) {
        String version = "0.0.0";
        final JsonParser parser = new JsonParser();
        try {
            // Expects a top-level JSON object with a string "version" member; any other content
            // falls back to "0.0.0".
            final JsonObject jsonObject = (JsonObject) parser.parse(reader);
            version = jsonObject.get("version").getAsString();
        } catch (final RuntimeException e) {
            e.printStackTrace();
            version = "0.0.0";
        }
        return version;
    }

    /**
     * get the version from the WWW plugin folder
     * @return
     */
    private String getWWWPluginVersion() {
        String version = "0.0.0";
        // Reads "<dataDir>/nsi_webview/www/version.json"; a missing file yields "0.0.0".
        try (final Reader reader = new FileReader(getWwwFolderPath() + "/www/version.json")) {
            version = readVersionFile(reader);
        } catch (final IOException e) {
            e.printStackTrace();
            version = "0.0.0";
        }
        return version;
    }

    /**
     * get the version from the WWW plugin folder
     * @return
     */
    public String getWWWPluginVersionForTestingOnly() {
        return getWWWPluginVersion();
    }

    /**
     * Reads the same version.json in one pass, using available() as the buffer size, and parses it
     * with org.json. It returns the "isSupportVirtualPrinter" flag, defaulting to false when the
     * key is absent or when any exception occurs while reading or parsing.
     */
    public boolean isWWWSupportVirtualPrinter(){
        try {
            File file = new File(getWwwFolderPath() + "/www/version.json");
            DataInputStream dataInputStream= new DataInputStream(new FileInputStream(file));
            byte[] buffer=new byte[dataInputStream.available()];
            dataInputStream.read(buffer);
            dataInputStream.close();
            String strVersion=new String(buffer);
            JSONObject jsonObject=new JSONObject(strVersion);
            return jsonObject.optBoolean("isSupportVirtualPrinter",false);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check the version of the Native App versus the given version
     * @param wwwPluginVersion
     * @return
     */
    public boolean equalsVersions(String wwwPluginVersion) {
        String currentVersion = getAppVersion();
        // The comparison ignores case, so "1.2.0-RC" matches "1.2.0-rc".
        return currentVersion.equalsIgnoreCase(wwwPluginVersion);
    }

    /**
     * get www folder path
     * @return
     */
    public String getWwwFolderPath() {
        return getRootFolderPath() + WWW_FOLDER;
    }

    /**
     * Returns only the folder name, without the root path in front of it.
     */
    public String getWwwFolderName() {
        return WWW_FOLDER;
    }

    /**
     * getting the root path folder
     *
     * @return
     */
    private String getRootFolderPath() {
        String storageRootPath;
        try {
            // Uses the package's dataDir plus a trailing "/". Any exception, including a collected
            // or unset context, falls back to DEFAULT_ROOT_FOLDER_PATH.
            storageRootPath = this.weakReference.get().getPackageManager().getPackageInfo(
                    this.weakReference.get().getPackageName(), 0).applicationInfo.dataDir + "/";
        } catch (Exception err) {
            storageRootPath = DEFAULT_ROOT_FOLDER_PATH;
        }
        return storageRootPath;
    }

    public File getLogoFile() {
        // The path is resolved through the shared instance, so it depends on the context set on
        // that instance.
        File root = new File(AppStorage.getInstance().getWwwFolderPath());

        //validate root folder exists, or file instead of a folder
        if (!root.exists() || root.isFile()) {
            // Returns null when the web folder is absent or is a plain file.
            return null;
        }

        File imageFile = new File(root.getAbsolutePath() + "/www/img/logo.png");

        //validate logo.png exist and its a file
        if (!imageFile.exists() || !imageFile.isFile()) {
            // Returns null unless www/img/logo.png exists and is a regular file.
            return null;
        }
        return imageFile;
    }
}
