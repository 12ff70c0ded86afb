/*
 * Drives NativePlugin actions on a fresh MainActivity through TestHelpers, matching answers of the
 * form "OK <text>", "ERROR <text>" or "INVALID_ACTION" and checking side effects in preferences,
 * files, started activities and scheduled alarms. Most actions are called with exec, which waits
 * for the answer. Actions that open another activity are called with send instead: the test
 * inspects the started intent, feeds a result back with receiveResult, and only then collects the
 * answer. Arguments are JSON arrays, usually with the parameters nested in a first inner array.
 */
package com.ixnotec.bc.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.ixnotec.bc.CheckPermissionActivity;
import com.ixnotec.bc.CommonUtils;
import com.ixnotec.bc.FilesProvider;
import com.ixnotec.bc.ImageEditActivity;
import com.ixnotec.bc.TestHelpers;
import com.ixnotec.bc.MainActivity;
import com.ixnotec.bc.PlatformHelper;
import com.ixnotec.bc.storage.AppStorage;
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.PathUriPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // startMainActivity waits until the web view has loaded a URL, so the plugin manager is
        // ready before any exec.
        activity = TestHelpers.startMainActivity();
    }

    @Test
    public void getAppConfigReturnsWhatSetAppConfigStored() throws Exception {
        // Key and value go in the inner array; the empty text after "OK " means success with
        // nothing to return.
        assertEquals("OK ", TestHelpers.exec(activity, "setAppConfig", "[[\"server\",\"https://example.test\"]]"));
        assertEquals("OK https://example.test", TestHelpers.exec(activity, "getAppConfig", "[[\"server\"]]"));
        Bundle managed = new Bundle();
        managed.putString("tenant", "acme");
        // A managed restriction is answered for a key setAppConfig never stored.
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        assertEquals("OK acme", TestHelpers.exec(activity, "getAppConfig", "[[\"tenant\"]]"));
        // An unknown key gives empty text rather than an error, while setAppConfig without a value
        // fails.
        assertEquals("OK ", TestHelpers.exec(activity, "getAppConfig", "[[\"missing\"]]"));
        assertTrue(TestHelpers.exec(activity, "setAppConfig", "[[\"server\"]]").startsWith("ERROR"));
    }

    @Test
    public void encryptPasswordGivesTextThePrivateKeyDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The public key is passed as Base64 of its X.509 encoding.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        String pkcs1 = TestHelpers.exec(activity, "encryptPassword", "[[\"s3cret\",\"" + publicKey + "\"]]");
        // The extra true selects OAEP padding instead of PKCS#1.
        String oaep = TestHelpers.exec(activity, "encryptPassword", "[[\"s3cret\",\"" + publicKey + "\",true]]");

        // substring(3) strips "OK "; the answer has two parts split by ";", and the first decrypts
        // under the chosen padding.
        assertEquals("s3cret", decrypt("RSA/ECB/PKCS1Padding", keys, pkcs1.substring(3).split(";")[0]));
        assertEquals("s3cret", decrypt("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", keys, oaep.substring(3).split(";")[0]));
        // The second part decrypts without padding to a raw block that ends in the password.
        assertTrue(decrypt("RSA/ECB/NoPadding", keys, pkcs1.split(";")[1]).endsWith("s3cret"));
        // The plugin also keeps the public key in its preferences.
        assertEquals(publicKey, activity.getSharedPreferences("com.ixnotec.bc.AppPreferences", Context.MODE_PRIVATE).getString("publicKey", ""));
    }

    private static String decrypt(String transformation, KeyPair keys, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The MIME decoder tolerates line breaks, which the app's Base64 encoder inserts into long
        // output.
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)));
    }

    @Test
    public void theActionsThatReadTheDeviceAnswerWhatItHolds() throws Exception {
        // The answer carries this id in upper case after "DEI"; the MAC part may be empty, which
        // the pattern allows.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertTrue(TestHelpers.exec(activity, "getMacAddress", "[]").matches("OK MAC;[0-9a-fA-F:]*;DEI;A1B2"));
        assertEquals("OK 1.0.0", TestHelpers.exec(activity, "getAppVersion", "[]"));
        // Version and device name are the values this test environment reports.
        assertEquals("OK Robolectric", TestHelpers.exec(activity, "getDeviceName", "[]"));
        assertEquals("OK universal", TestHelpers.exec(activity, "checkCompatibility", "[]"));
        assertEquals("OK ", TestHelpers.exec(activity, "getMultipleFiles", "[]"));
        assertEquals("OK false", TestHelpers.exec(activity, "checkGPShardware", "[]"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // GPS hardware is reported only once the package feature is set.
        assertEquals("OK true", TestHelpers.exec(activity, "checkGPShardware", "[]"));
        // No NFC feature is set here, so sendToken answers at once instead of waiting for a
        // reader.
        assertEquals("ERROR nonfc", TestHelpers.exec(activity, "sendToken", "[[\"token\",30000]]"));
    }

    @Test
    public void getWWWFolderAnswersTheCopiedFolderAndSetsThePermissionFlag() throws Exception {
        String www = "OK file:///" + AppStorage.getInstance().getWwwFolderPath() + "/www";
        // With false the fCheckPermission flag in the activity's own preferences becomes false.
        assertEquals(www, TestHelpers.exec(activity, "getWWWFolder", "[false]"));
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("fCheckPermission", true));
        assertEquals(www, TestHelpers.exec(activity, "getWWWFolder", "[\"\"]"));
        // An empty string sets the flag to true.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("fCheckPermission", false));
        TestHelpers.exec(activity, "getWWWFolder", "[false]");
        assertEquals(www, TestHelpers.exec(activity, "getWWWFolder", "[]"));
        // After false cleared it again, a call without any argument also leaves it true.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("fCheckPermission", false));
    }

    @Test
    public void saveLocalStorageStoresTheValue() throws Exception {
        // This action takes a flat key/value array, and its answer text is itself "OK".
        assertEquals("OK OK", TestHelpers.exec(activity, "saveLocalStorage", "[\"language\",\"de\"]"));
        assertEquals("de", activity.getSharedPreferences(NativePlugin.PREF_LOCAL_STORAGE, Context.MODE_PRIVATE).getString("language", ""));
    }

    @Test
    public void checkPermissionAnswersWhetherThePermissionIsGranted() throws Exception {
        // Sent without waiting, since the answer comes only after CheckPermissionActivity returns.
        String callbackId = TestHelpers.send(activity, "checkPermission", "[[\"android.permission.RECORD_AUDIO\",\"Audio\",\"To record\"]]");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CheckPermissionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("To record", started.intent.getStringExtra("message"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "android.permission.RECORD_AUDIO"));
        // The result names the permission, yet the answer is false because the app still lacks it:
        // the plugin goes by the actual grant state.
        assertEquals("OK false", TestHelpers.answer(activity, callbackId));

        callbackId = TestHelpers.send(activity, "checkPermission", "[[\"android.permission.READ_EXTERNAL_STORAGE\",\"Files\",\"To attach\"]]");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A request for READ_EXTERNAL_STORAGE is passed on as READ_MEDIA_IMAGES.
        assertEquals("android.permission.READ_MEDIA_IMAGES", started.intent.getStringExtra("permission"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "android.permission.READ_MEDIA_IMAGES"));
        assertEquals("OK true", TestHelpers.answer(activity, callbackId));
    }

    @Test
    public void openImageEditActivityAnswersTheEditedPath() throws Exception {
        // The parameters are the image as a percent-encoded file URI, the help texts, an empty
        // object and the text for a missing contour.
        String callbackId = TestHelpers.send(activity, "openImageEditActivity", "[[{\"uri\":\"file:///data/a%20b.jpg\"},"
                + "{\"help_opencv_title\":\"T\",\"help_opencv_description\":\"D\",\"help_opencv_action_back\":\"B\","
                + "\"help_opencv_action_set_contour\":\"C\",\"help_opencv_action_deskew\":\"K\","
                + "\"help_opencv_action_despeckle\":\"S\",\"help_opencv_page_title\":\"P\"},{},\"No contour\"]]");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageEditActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity receives the decoded file path, with a real space.
        assertEquals("/data/a b.jpg", started.intent.getStringExtra("imagePath"));
        assertEquals("Markup", ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Markup_Toolbar);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "/data/a b.jpg"));
        // The answer is the path from the activity's result.
        assertEquals("OK /data/a b.jpg", TestHelpers.answer(activity, callbackId));
    }

    @Test
    public void getCloudFileCopiesThePhotoAndRemoveFileInMediaStoreDeletesIt() throws Exception {
        Uri photo = FilesProvider.register().add("photo.jpg", new byte[]{1, 2, 3});

        String answer = TestHelpers.exec(activity, "getCloudFile", "[[\"" + photo + "\"]]");

        assertTrue(answer.startsWith("OK file:///") && answer.endsWith("/photo.jpg"));
        assertEquals(3, Files.readAllBytes(new File(answer.substring("OK file:///".length())).toPath()).length);
        assertEquals("OK ", TestHelpers.exec(activity, "removeFileInMediaStore", "[[\"" + photo + "\"]]"));
        // A second delete finds nothing and fails.
        assertEquals("ERROR Failed to delete a file", TestHelpers.exec(activity, "removeFileInMediaStore", "[[\"" + photo + "\"]]"));
        // Once deleted, the photo can no longer be copied.
        assertEquals("ERROR Cannot get the file from Photos", TestHelpers.exec(activity, "getCloudFile", "[[\"" + photo + "\"]]"));
    }

    @Test
    public void beforeSubmitFileDeletesTheCacheAndTheNamedChosenFiles() throws Exception {
        File afd = new File(activity.getExternalCacheDir(), "AFD");
        afd.mkdirs();
        Files.write(new File(afd, "old.pdf").toPath(), new byte[1]);
        File chosen = new File(activity.getCacheDir(), "chosen.pdf");
        Files.write(chosen.toPath(), new byte[1]);
        File kept = new File(activity.getCacheDir(), "kept.pdf");
        Files.write(kept.toPath(), new byte[1]);
        // Both files are registered in the static picker mapping; only chosen.pdf is named in the
        // call below.
        AbstractFilePickerActivity.CurrentFileChosenMapping.add(new PathUriPair(chosen.getPath(), Uri.fromFile(chosen), true));
        AbstractFilePickerActivity.CurrentFileChosenMapping.add(new PathUriPair(kept.getPath(), Uri.fromFile(kept), true));

        // With these arguments the AFD cache folder is removed, and of the mapped files only the
        // named one is deleted.
        TestHelpers.exec(activity, "beforeSubmitFile", "[true,[\"chosen.pdf\"]]");

        assertFalse(afd.exists());
        assertFalse(chosen.exists());
        assertTrue(kept.exists());
        // The mapping is static, so it is cleared to keep these entries out of later tests.
        AbstractFilePickerActivity.CurrentFileChosenMapping.clear();
    }

    @Test
    public void resetTheAppClearsTheDataAndSchedulesARestart() throws Exception {
        // The reset runs with CommonUtils built on a default PlatformHelper.
        CommonUtils.getInstanceForUnitTest(new PlatformHelper());
        File www = new File(AppStorage.getInstance().getWwwFolderPath());

        assertEquals("OK successfully", TestHelpers.exec(activity, "resetTheApp", "[]"));

        // The reset deletes the www folder and schedules an alarm.
        assertFalse(www.exists());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void exitAppAndReloadPageFinishTheActivityAndReloadStartsItAgain() throws Exception {
        assertEquals("OK ", TestHelpers.exec(activity, "reloadPage", "[]"));
        assertTrue(activity.isFinishing());
        // reloadPage finishes this activity and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new activity is started because the first one is finishing; exitApp finishes it too.
        MainActivity other = TestHelpers.startMainActivity();
        assertEquals("OK ", TestHelpers.exec(other, "exitApp", "[]"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // An action the plugin does not know is refused with INVALID_ACTION rather than ERROR.
        assertTrue(TestHelpers.exec(activity, "noSuchAction", "[]").startsWith("INVALID_ACTION"));
    }
}
