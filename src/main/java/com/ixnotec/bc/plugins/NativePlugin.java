/*
 * Serves native requests from the web layer as a Cordova plugin. execute matches the action name,
 * answers through the given CallbackContext, and passes any unmatched action on to
 * NativePluginCommon. Some actions answer at once, some on the executor (Cordova's thread pool
 * unless one was injected), and reloadPage on the UI thread. Actions that open an activity store
 * their callback in myCallbackContext, and onActivityResult answers it by request code before
 * forwarding every result to NativePluginCommon. initialize must run before execute, because it
 * sets the activity and preferences that most actions use.
 */
package com.ixnotec.bc.plugins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.FileUtils;
import com.nononsenseapps.filepicker.PathUriPair;
import com.ixnotec.bc.AppPreferences;
import com.ixnotec.bc.CheckPermissionActivity;
import com.ixnotec.bc.CommonUtils;
import com.ixnotec.bc.ImageEditActivity;
import com.ixnotec.bc.MainActivity;
import com.ixnotec.bc.PlatformHelper;
import com.ixnotec.bc.encryption.EncyptionHelper;
import com.ixnotec.bc.logging.FileLogger;
import com.ixnotec.bc.nfc.BcHostApduService;
import com.ixnotec.bc.storage.AppStorage;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePlugin extends CordovaPlugin {


    public static final String TAG = "NativePlugin";
    /**
     * SharedPreferences file written by saveLocalStorage.
     */
    public static final String PREF_LOCAL_STORAGE = "LocalStoragePreference";
    /**
     * SharedPreferences file shared by getAppConfig and setAppConfig.
     */
    public static final String CONFIG_PREFS = "standardUserDefaults";
    /**
     * Request codes that onActivityResult tests with separate if statements; they must stay
     * distinct, or one result would answer the callback twice.
     */
    public static final int requestCodeSignPDF = 99;
    public static final int requestCodeImageEdit = 98;
    public static final int requestCodeCheckPermission = 97;
    /**
     * Last file path returned from the sign-PDF result; it is reused as the error text when a
     * later result lacks one.
     */
    String uriStr;

    AppPreferences appPreferences = null;
    MainActivity mainActivity = null;
    /**
     * Callback held for answers that arrive later in onActivityResult. Each new activity request
     * overwrites it, so only the most recent pending request gets answered.
     */
    CallbackContext myCallbackContext;
    private PlatformHelper platformHelper;
    private Executor threadExecutor;
    /**
     * Built with this plugin so actions not handled in execute can be served there.
     */
    private NativePluginCommon nativePluginCommon = new NativePluginCommon(this);

    public NativePlugin() {
        this.platformHelper = new PlatformHelper();
        this.threadExecutor = null;
    }

    /**
     * Injection constructor; a null executor is replaced on first use by getExecutor.
     */
    public NativePlugin(PlatformHelper platformHelper, Executor threadExecutor) {
        this.platformHelper = platformHelper;
        this.threadExecutor = threadExecutor;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.appPreferences = new AppPreferences(cordova.getActivity());
        // Cast assumes the host activity is MainActivity; any other host fails here with
        // ClassCastException.
        mainActivity = ((MainActivity) cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("checkPermission")) {
            myCallbackContext = callbackContext;
            // First argument is an array of permission, title and message, in that order.
            JSONArray arry = data.getJSONArray(0);
            openCheckPermissionActivity(arry.get(0).toString(),arry.get(1).toString(),arry.get(2).toString());
            return true;
        } else if (action.equals("getAppConfig")) {
            try {
                String app_settings_key = data.getJSONArray(0).get(0).toString();
                String value = cordova.getActivity().getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                        .getString(app_settings_key, "");
                // An empty stored value triggers a lookup in the managed app restrictions bundle.
                // A key missing there too still ends in success with an empty string.
                if (value.isEmpty()) {
                    // fall back to the managed app restrictions
                    RestrictionsManager restrictionsManager = (RestrictionsManager) mainActivity.getSystemService(Context.RESTRICTIONS_SERVICE);
                    if (restrictionsManager != null) {
                        Bundle config = restrictionsManager.getApplicationRestrictions();
                        if (config.containsKey(app_settings_key)) {
                            value = config.getString(app_settings_key);
                        }
                    }
                }
                FileLogger.i(TAG, "getAppConfig succeed: " + value);
                callbackContext.success(value);
            } catch (Exception e) {
                FileLogger.e(TAG, "getAppConfig failed: " + e.getMessage(), e);
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("setAppConfig")) {
            try
            {
                JSONArray arry = data.getJSONArray(0);
                String app_settings_key = arry.get(0).toString();
                String value = arry.get(1).toString();
                SharedPreferences.Editor prefEditor = cordova.getActivity().getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).edit();
                prefEditor.putString(app_settings_key, value);
                prefEditor.commit();
                FileLogger.i(TAG, "setAppConfig succeed: " + value);
                callbackContext.success("");
            } catch(Exception e) {
                FileLogger.e(TAG, "setAppConfig failed: " + e.getMessage(), e);
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("getMacAddress")) {
            // Runs on the executor, and the callback is answered from that thread.
            this.getExecutor().execute(new Runnable() {
                public void run() {
                    try
                    {
                        MacAddressManager macServiceManager = new MacAddressManager(mainActivity, platformHelper);
                        String deviceId = macServiceManager.getMacAddressOrDeviceID();
                        FileLogger.i(TAG, "getMacAddress succeed: " + deviceId);
                        callbackContext.success(deviceId);
                    } catch(Exception e) {
                        FileLogger.e(TAG, "getMacAddress failed: " + e.getMessage(), e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("encryptPassword")) {
            //Encrypt Base64 EncryptionHelper.Encrypt
            JSONArray arry = data.getJSONArray(0);
            try {
                String password = arry.get(0).toString();
                String publickey = arry.get(1).toString();
                // Optional third element; when absent, false is passed to the encryption.
                boolean isSDK5 = arry.optBoolean(2, false);
                // The public key is stored before encrypting, so it is kept even if encryption
                // then throws.
                appPreferences.savePublickey(publickey);
                String encryptedPassword = EncyptionHelper.Encrypt(password, publickey, isSDK5);
                FileLogger.i(TAG, "encryptPassword succeed");
                callbackContext.success(encryptedPassword);
            } catch(Exception e) {
                FileLogger.e(TAG, "getMacAddress failed: " + e.getMessage(), e);
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("getDeviceName")) {
            try {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // The comparison is case-sensitive. Manufacturer "maker" with model "maker X1"
                // gives "Maker X1", and with model "X1" gives "Maker X1" as well, avoiding a
                // doubled maker name.
                if (model.startsWith(manufacturer)) {
                    callbackContext.success(capitalize(model));
                } else {
                    callbackContext.success(capitalize(manufacturer) + " " + model);
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if(action.equals("reloadPage")) {
            final CordovaWebView webView = this.webView;
            // Cache clearing, cookie removal and reload act on the WebView, so they run on the UI
            // thread; success is sent after the reload is requested.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.clearCache(true);
                    CookieManager.getInstance().removeAllCookie();
                    mainActivity.reloadPage();
                    callbackContext.success("");
                }
            });
            return true;
        } else if(action.equals("getWWWFolder")) {
            String wwwFolderPath = AppStorage.getInstance().getWwwFolderPath();
            String wwwResult = "file:///" + wwwFolderPath + "/www";

            if(data == null || TextUtils.isEmpty(data.optString(0))) {
                //Reset fCheckPermission
                mainActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fCheckPermission", true).commit();
            }

            // A Boolean first argument is stored as the new check-permission flag, overriding the
            // reset above.
            if(data != null && data.length() >0 && data.get(0) instanceof Boolean) {
                boolean isCheckPermission = data.getBoolean(0);
                //Update Check Permission to getPreferences if value is not null
                mainActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fCheckPermission", isCheckPermission).commit();
            }
            callbackContext.success(wwwResult);
            return true;
        } else if(action.equals("getAppVersion")) {
            try {
                String appVersion = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
                callbackContext.success(appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // A failed version lookup is still reported as success, with "N/A" as the value.
                callbackContext.success("N/A");
            }
            return true;
        } else if(action.equals("exitApp")) {
            mainActivity.finish();
            callbackContext.success("");
            return true;
        } else if(action.equals("getCloudFile")) {
            JSONArray jsonArray = data.getJSONArray(0);
            String resultStr = jsonArray.get(0).toString();
            Uri uri = platformHelper.getUri(resultStr);
            try {
                File saveFile = UriUtils.getInstance().getPhotosFromUri(uri, cordova.getActivity().getApplicationContext());
                if (saveFile != null)
                    callbackContext.success( "file:///" + saveFile.getPath());
                else callbackContext.error("Cannot get the file from Photos");
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.toString());
            }

            return true;
        } else if(action.equals("removeFileInMediaStore")) {
            JSONArray jsonArray = data.getJSONArray(0);
            String resultStr = jsonArray.get(0).toString();
            Uri uri = platformHelper.getUri(resultStr);
            // Reports error when UriUtils says nothing was deleted.
            boolean flagDeleted = UriUtils.getInstance().removeFileInMediaStore(cordova.getActivity().getApplicationContext(), uri);
            if (!flagDeleted)
                callbackContext.error("Failed to delete a file");
            else callbackContext.success("");

            return true;
        } else if(action.equals("sendToken")) {

            NfcManager manager = (NfcManager) cordova.getActivity().getApplicationContext().getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = null;
            if (manager != null)
                adapter = manager.getDefaultAdapter();

            // The two error strings let the web layer tell missing NFC hardware from NFC that is
            // switched off.
            if (adapter == null) {
                callbackContext.error("nonfc");
            } else if (!adapter.isEnabled()) {
                callbackContext.error("nfcdisabled");
            } else {
                JSONArray jsonArray = data.getJSONArray(0);
                String token = jsonArray.get(0).toString();
                int duration = jsonArray.getInt(1);

                // Expiry is absolute: sent at time T with duration 30000 it becomes T+30000 ms.
                // The callback is handed to the service, and nothing is answered here.
                BcHostApduService.setToken(token, System.currentTimeMillis()+duration, callbackContext);
            }
            return true;
        } else if(action.equals("stopSendToken")) {
            BcHostApduService.stopSetToken(callbackContext);
            return true;
        } else if(action.equals("getMultipleFiles")) {
            // Answered at once with an empty string and no files.
            callbackContext.success("");
            return true;
        } else if(action.equals("checkCompatibility")) {
            // Checks the name of the activity's grandparent class and reports one of two fixed
            // compatibility labels.
            if(mainActivity.getClass().getSuperclass().getSuperclass().getName().contains("MAMActivity")){
                callbackContext.success("intune");
                return true;
            }
            callbackContext.success("universal");
            return true;
        } else if(action.equals("getWwwUpdate")) {
            return true;
        } else if(action.equals("getWwwVersion")) {
            return true;
        } else if(action.equals("getActivitiesInfo")) {
            return true;
        } else if(action.equals("deleteCacheFiles")) {
            return true;
        } else if(action.equals("setInfoForOfflineMode")) {
            return true;
        } else if(action.equals("sendJobToServer")) {
            return true;
        } else if(action.equals("uploadFile")) {
            return true;
        } else if(action.equals("checkAttachment")) {
            return true;
        } else if(action.equals("barcodeScanner")) {
            return true;
        } else if(action.equals("getLocalizationDateFormat")) {
            return true;
        } else if(action.equals("getClientVersion")) {
            return true;
        } else if(action.equals("updateNativeResource")) {
            return true;
        } else if(action.equals("openMyFile")) {
            return true;
        } else if(action.equals("checkFileExist")) {
            return true;
        } else if(action.equals("cleanUpInbox")) {
            return true;
        } else if(action.equals("progressStart")) {
            return true;
        } else if(action.equals("progressStop")) {
            return true;
        } else if(action.equals("getHTMLPage")) {
            return true;
        } else if(action.equals("openImageEditActivity")) {
            myCallbackContext = callbackContext;
            JSONArray jsonArray = data.getJSONArray(0);
            // Expects four elements: the image object, the help text object, the toast text object
            // and a string.
            openImageEditActivity(jsonArray.getJSONObject(0), jsonArray.getJSONObject(1), jsonArray.getJSONObject(2),
                    jsonArray.getString(3));
            return true;
        } else if (action.equals("saveLocalStorage")) {
            // Key and value sit at the top level of data, unlike most actions here, which nest
            // their arguments in data[0].
            String key = data.getString(0);
            String value = data.getString(1);
            final SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREF_LOCAL_STORAGE, Context.MODE_PRIVATE);

            this.getExecutor().execute(new Runnable() {
                public void run() {
                    // The boolean from commit decides between success and error.
                    boolean result = prefs.edit().putString(key, value).commit();
                    if (result) {
                        callbackContext.success();
                    } else
                        callbackContext.error("There was an error when saving localStorage ");
                }
            });
            return true;
        } else if(action.equals("beforeSubmitFile")) {
            //Clean up old files before submitting a new request.
            FileUtils.deleteDir(new File(mainActivity.getExternalCacheDir().getAbsolutePath() + "/AFD/"));
            //Check file chosen
            if (data.length() > 0) {
                // data[0] says whether deletion is allowed and data[1] lists names; each name goes
                // to _deleteAttachedFile.
                JSONArray arry = data.getJSONArray(1);
                boolean canDeleted = data.getBoolean(0);
                if (canDeleted && arry.length() > 0) {
                    // list file can be deleted
                    for (int i = 0; i < arry.length(); i++) {
                        _deleteAttachedFile(arry.get(i).toString());
                    }
                }
            }
        } else if (action.equals("resetTheApp")) {
            // Clears app data, then requests a restart; success is sent only after both calls
            // return.
            this.getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        /*
                        * Clear the application's cache and data
                        */
                        CommonUtils.getInstance().clearApplicationData(cordova.getActivity());
                        /*
                        * Trigger to restart new instances of application
                        */
                        CommonUtils.getInstance().selfRestart(cordova.getActivity());
                        callbackContext.success("successfully");
                    } catch(Exception e) {
                        FileLogger.e(TAG, "resetTheApp failed: " + e.getMessage(), e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        }
        else if (action.equals("checkGPShardware")) {
            try {

                // If the device does not have GPS hardware, report "false".
                PackageManager packageManager = mainActivity.getPackageManager();
                // The hardware feature is checked first, then the location provider list; the list
                // is consulted only when a LocationManager exists.
                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                    callbackContext.success("false");
                }

                LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = null;
                if (locationManager != null) providers = locationManager.getAllProviders();
                if (providers != null) {
                    if (!providers.contains(LocationManager.GPS_PROVIDER)) {
                        callbackContext.success("false");
                    }
                }

                callbackContext.success("true");

            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }

            return true;
        }

        // Any action not matched above ends here. beforeSubmitFile also ends here after its
        // deletions, since its branch does not return.
        return nativePluginCommon.execute(action, data, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Sign-PDF result: success carries the "filePath" extra, and otherwise the previously
        // stored uriStr, possibly null, is sent as the error.
        if (requestCode == requestCodeSignPDF) {
            if(intent!=null && intent.hasExtra("filePath")) {
                uriStr = intent.getStringExtra("filePath");
                myCallbackContext.success(uriStr);
            } else {
                myCallbackContext.error(uriStr);
            }
        }

        // Image-edit result: the "result" extra holds the contour points string.
        if (requestCode == requestCodeImageEdit) {
            if (intent != null && intent.hasExtra("result")) {
                String contourPoints = intent.getStringExtra("result");
                myCallbackContext.success(contourPoints);
            } else {
                myCallbackContext.error("");
            }
        }

        if (requestCode == requestCodeCheckPermission) {
            if (intent != null && intent.hasExtra("result")) {
                String permission = intent.getStringExtra("result");
                // The permission is checked again here rather than read from resultCode, and
                // either outcome is sent as success "true" or "false".
                if (platformHelper.checkPermission(mainActivity,permission) == PackageManager.PERMISSION_GRANTED) {
                    myCallbackContext.success("true");
                } else {
                    myCallbackContext.success("false");
                }
            } else {
                myCallbackContext.error("");
            }
        }
        // Forwarded for every request code, including those handled above.
        nativePluginCommon.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Uppercases only the first character: "maker" gives "Maker", "Maker" is returned unchanged,
     * and null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes static text resources on ImageEditActivity before starting it, so the activity sees
     * them when it opens. Only the markup label has a default; any other missing key throws
     * JSONException, which leaves the activity unstarted and answers the callback with an error.
     */
    private void openImageEditActivity(JSONObject jsonImage, JSONObject opencvHelpResource, JSONObject toastMessageResource, String fileChosenString) {
        try {
            ImageEditActivity.OpenCVHelpResource.Help_Page_Title = opencvHelpResource.getString("help_opencv_title");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Description = opencvHelpResource.getString("help_opencv_description");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Back = opencvHelpResource.getString("help_opencv_action_back");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Set_Contour = opencvHelpResource.getString("help_opencv_action_set_contour");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Deskew = opencvHelpResource.getString("help_opencv_action_deskew");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Despeckle = opencvHelpResource.getString("help_opencv_action_despeckle");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Markup_Toolbar = opencvHelpResource.optString("help_opencv_action_markup_toolbar", "Markup");
            ImageEditActivity.OpenCVHelpResource.Help_Page_Page_Title = opencvHelpResource.getString("help_opencv_page_title");
            ImageEditActivity.ToastMessageResource.Detect_Contour_Failed = fileChosenString;

            Intent intent = new Intent(webView.getContext(), ImageEditActivity.class);
            String imagePath = jsonImage.getString("uri");
            // The URI string is turned into a filesystem path for the activity.
            imagePath = platformHelper.getUri(imagePath).getPath();
            intent.putExtra("imagePath", imagePath);

            cordova.startActivityForResult(this, intent, requestCodeImageEdit);
        } catch (JSONException e) {
            e.printStackTrace();
            myCallbackContext.error(e.getMessage());
        }
    }

    /**
     * Maps storage permissions across API 33 (TIRAMISU): below it, media permissions become
     * READ_EXTERNAL_STORAGE, and from it, both external storage permissions become
     * READ_MEDIA_IMAGES. All other permissions pass through unchanged.
     */
    private void openCheckPermissionActivity(String permission, String title, String message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES) || permission.equals(Manifest.permission.READ_MEDIA_VIDEO) || permission.equals(Manifest.permission.READ_MEDIA_AUDIO)){
                openCheckPermissionActivity_Old(Manifest.permission.READ_EXTERNAL_STORAGE,title,message);
            } else {
                openCheckPermissionActivity_Old(permission,title,message);
            }
        } else {
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                openCheckPermissionActivity_Old(Manifest.permission.READ_MEDIA_IMAGES,title,message);
            } else {
                openCheckPermissionActivity_Old(permission,title,message);
            }
        }
    }
    private void openCheckPermissionActivity_Old(String permission, String title, String message) {
        // The flag is set to false before launch; getWWWFolder is the action that sets it back.
        mainActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fCheckPermission", false).commit();
        Intent intent = new Intent(webView.getContext(), CheckPermissionActivity.class);
        intent.putExtra("permission", permission);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        cordova.startActivityForResult(this, intent, requestCodeCheckPermission);
    }

    /**
     * Matches with contains, so every chosen-file entry whose name appears anywhere in fileName is
     * removed, possibly several. File-schema entries are deleted from disk, and the others through
     * MediaStore.
     */
    private void _deleteAttachedFile(String fileName) {
        // delete the chosen files whose names appear in fileName
        PathUriPair pathuri;
        for (int i = 0; i < AbstractFilePickerActivity.CurrentFileChosenMapping.size(); i++) {
            pathuri = AbstractFilePickerActivity.CurrentFileChosenMapping.get(i);
            if (fileName.contains(new File(pathuri.Path).getName())) {
                if (pathuri.IsFileSchema) {
                    // from cache file
                    File toDeleted = new File(pathuri.Value.getPath());
                    toDeleted.delete();
                } else {
                    // from MediaStore
                    Uri uri = platformHelper.getUri(FileUtils.getPath(mainActivity, pathuri.Value));
                    UriUtils.getInstance().removeFileInMediaStore(cordova.getActivity().getApplicationContext(), uri);
                }
            }
        }
    }

    /**
     * Lets other code set the callback that onActivityResult will answer.
     */
    public void setMyCallbackContext(CallbackContext mCallbackContext){
        this.myCallbackContext = mCallbackContext;
    }

    /**
     * Falls back lazily to Cordova's thread pool, which needs initialize to have set cordova
     * first.
     */
    private Executor getExecutor() {
        if (this.threadExecutor == null)
            this.threadExecutor = cordova.getThreadPool();

        return this.threadExecutor;
    }

}
