/*
 * Runs the app's smaller screens under Robolectric and checks what each hands back: sound
 * recording, fingerprint enrolment and verification, the overlay and runtime permission prompts,
 * the image editor's help page, and the connectivity log. Permissions are granted on the shadow
 * application, fingerprint hardware and lock screen state are set on the shadow FingerprintManager
 * and KeyguardManager, and dialogs are answered through ShadowAlertDialog. Several tests start
 * MainActivity first so the web folder is copied before a screen reads from it, such as the
 * fingerprint screen's logo and css.
 */
package com.ixnotec.bc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ixnotec.bc.fingerprint.FingerScannerActivity;
import com.ixnotec.bc.storage.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Grants on the application's shadow, so every activity built afterwards in the test sees the
     * permissions as granted.
     */
    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void soundRecordingReturnsTheRecordedFile() {
        grant(Manifest.permission.RECORD_AUDIO);
        SoundRecordingActivity activity = Robolectric.buildActivity(SoundRecordingActivity.class).setup().get();

        // The first click starts recording and the second stops it, after which the screen
        // finishes and returns the file.
        activity.findViewById(R.id.btn_recorder).performClick();
        activity.findViewById(R.id.btn_recorder).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The recorded file comes back as a uri in the result intent's data.
        File audio = new File(shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(audio.getName().endsWith(".3gp") && audio.exists());
        // The recording is written to the external cache folder, as a .3gp file.
        assertEquals(activity.getExternalCacheDir(), audio.getParentFile());
    }

    /** Runs what the main looper holds; a timer that posts itself again keeps it busy. */
    private static boolean looperSettles() {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // At most ten tasks are run: a timer that keeps posting itself never lets the looper go
        // idle, so false means a timer is still running.
        for (int i = 0; i < 10 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        return looper.isIdle();
    }

    @Test
    public void soundRecordingThatCannotStartOrIsLeftStopsItsTimer() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        ActivityController<SoundRecordingActivity> controller = Robolectric.buildActivity(SoundRecordingActivity.class).setup();
        View button = controller.get().findViewById(R.id.btn_recorder);
        File cache = controller.get().getExternalCacheDir();
        // Replacing the cache folder with a plain file of the same name means the recording cannot
        // be started.
        assertTrue(cache.delete() && cache.createNewFile());

        button.performClick();
        // After the failed start the button's tag reads "0", and no timer is left posting.
        assertEquals("0", button.getTag());
        assertTrue(looperSettles());

        // With the folder back, recording starts and its timer keeps the looper busy until the
        // activity is paused, stopped and destroyed.
        assertTrue(cache.delete() && cache.mkdir());
        button.performClick();
        assertFalse(looperSettles());
        controller.pause().stop().destroy();
        assertTrue(looperSettles());
    }

    @Test
    public void soundRecordingWithTheMicrophoneRefusedIsCancelled() {
        SoundRecordingActivity activity = Robolectric.buildActivity(SoundRecordingActivity.class).setup().get();
        // Without the microphone granted, setup asks for RECORD_AUDIO first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial is fed straight in as the system's answer; request code 100 is what the screen
        // is expected to use, and it then finishes with RESULT_CANCELED.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    /**
     * MainActivity starts first so the web folder is in place; the shadows report fingerprint
     * hardware and an enrolled fingerprint, secure sets whether a lock screen is set, and the JSON
     * strings supply Text_WelcomeBack, which the verify screen puts before the user name.
     */
    private ActivityController<FingerScannerActivity> fingerprint(String type, boolean secure) throws Exception {
        TestHelpers.startMainActivity();
        grant(Manifest.permission.USE_FINGERPRINT);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setHasEnrolledFingerprints(true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
        Intent intent = new Intent(context, FingerScannerActivity.class)
                .putExtra(FingerScannerActivity.REQUEST_TYPE, type)
                .putExtra(FingerScannerActivity.USERNAME, "Ann")
                .putExtra(FingerScannerActivity.STRING_RESOURCE, "{\"Text_WelcomeBack\":\"Hello, \"}");
        return Robolectric.buildActivity(FingerScannerActivity.class, intent).setup();
    }

    @Test
    public void fingerprintEnrolMakesTheKeyAndASuccessfulScanReturnsTrue() throws Exception {
        FingerScannerActivity activity = fingerprint("enroll", true).get();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Enrolling creates a key under the alias com.ixnotec.bc in the AndroidKeyStore.
        assertNotNull(keyStore.getKey("com.ixnotec.bc", null));
        // A successful scan finishes the screen with RESULT true.
        fingerprints().authenticationSucceeds();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(FingerScannerActivity.RESULT, false));
    }

    @Test
    public void fingerprintVerifyGreetsTheUserAndFailsAfterTheRetries() throws Exception {
        // Enrolling first makes the key that verify needs; that screen is finished before verify
        // opens.
        FingerScannerActivity activity = fingerprint("enroll", true).get();
        activity.finish();
        activity = fingerprint("verify", true).get();
        assertEquals("Hello, Ann", ((TextView) activity.findViewById(R.id.welcomeMessage)).getText().toString());

        // Three failed scans leave the screen open; the fourth ends it.
        for (int i = 0; i < 3; i++) {
            fingerprints().authenticationFails();
        }
        assertFalse(activity.isFinishing());
        fingerprints().authenticationFails();

        assertTrue(activity.isFinishing());
        // The default true means a missing RESULT extra would also fail the check.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(FingerScannerActivity.RESULT, true));
    }

    @Test
    public void aSensorErrorOrAMissingKeyEndsTheScanFalse() throws Exception {
        FingerScannerActivity activity = fingerprint("enroll", true).get();
        // The callback the screen handed to the shadow is read from the shadow's static field, so
        // an error can be delivered to it directly.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A sensor timeout ends the scan with RESULT false.
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Timeout");
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(FingerScannerActivity.RESULT, true));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the key deleted, verify shows a dialog instead of scanning, and its negative button
        // ends the screen with RESULT false.
        keyStore.deleteEntry("com.ixnotec.bc");
        activity = fingerprint("verify", true).get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(FingerScannerActivity.RESULT, true));
    }

    @Test
    public void fingerprintScreenWithoutALogoTakesTheCssBackground() throws Exception {
        TestHelpers.startMainActivity();
        File www = new File(AppStorage.getInstance().getWwwFolderPath(), "www");
        // With the logo gone, the screen takes its background from css/custom.css, so the body
        // background-color #336699 must come back as a ColorDrawable of that colour.
        assertTrue(new File(www, "img/logo.png").delete());
        new File(www, "css").mkdirs();
        Files.write(new File(www, "css/custom.css").toPath(), "body { background-color: #336699; }".getBytes());

        FingerScannerActivity activity = fingerprint("enroll", true).get();

        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) activity.findViewById(R.id.activity_fingerprint).getBackground()).getColor());
    }

    @Test
    public void fingerprintWithoutALockScreenOrRequestTypeFinishesFalse() throws Exception {
        // Without a secure lock screen the exit button finishes the screen with RESULT false.
        FingerScannerActivity activity = fingerprint("enroll", false).get();
        activity.findViewById(R.id.exitButton2).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(FingerScannerActivity.RESULT, true));

        // An intent with no extras, so no request type, finishes the screen during setup.
        activity = Robolectric.buildActivity(FingerScannerActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayPromptOpensTheSettingsOnceAndReturns() {
        // With overlays refused, the first-time flag is true before the screen opens and false
        // once it has opened.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(CheckOverlayPermissionActivity.isFirstTimeCheckOverlayPermission(context));
        CheckOverlayPermissionActivity activity = Robolectric.buildActivity(CheckOverlayPermissionActivity.class).setup().get();
        assertFalse(CheckOverlayPermissionActivity.isFirstTimeCheckOverlayPermission(context));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The OK button opens the overlay settings for this package and leaves the screen open
        // until they return.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.ixnotec.bc"), settings.getData());

        // Coming back from the settings still without the right finishes the screen with an empty
        // "result" string.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertFalse(CheckOverlayPermissionActivity.checkOverlayPermision(context));

        ShadowSettings.setCanDrawOverlays(true);
        // With the right already given the screen finishes at once.
        assertTrue(Robolectric.buildActivity(CheckOverlayPermissionActivity.class).setup().get().isFinishing());
    }

    @Test
    public void overlayPromptIsRequestedForAResultOnlyTheFirstTime() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call starts the prompt for a result with code 5; a repeat with false starts
        // nothing, while passing true starts it again with code 6.
        CheckOverlayPermissionActivity.requestOverlayPermisionForResult(caller, 5, false);
        assertEquals(5, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        CheckOverlayPermissionActivity.requestOverlayPermisionForResult(caller, 5, false);
        assertEquals(null, shadowOf(caller).getNextStartedActivityForResult());
        CheckOverlayPermissionActivity.requestOverlayPermisionForResult(caller, 6, true);
        assertEquals(6, shadowOf(caller).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void helpShowsTheImageEditorsTextsAndGoesBack() {
        // HelpActivity reads its texts from ImageEditActivity.OpenCVHelpResource's static fields,
        // so they are set before it is built.
        ImageEditActivity.OpenCVHelpResource.Help_Page_Page_Title = "Edit help";
        ImageEditActivity.OpenCVHelpResource.Help_Page_Action_Deskew = "Straighten";
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();

        assertEquals("Edit help", ((TextView) activity.findViewById(R.id.help_page_title)).getText().toString());
        assertEquals("Straighten", ((TextView) activity.findViewById(R.id.help_action_deskew)).getText().toString());
        // The back button finishes the help screen.
        activity.findViewById(R.id.help_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkPermissionAsksAndReturnsThePermission() {
        Intent intent = new Intent(context, CheckPermissionActivity.class).putExtra("permission", Manifest.permission.CAMERA)
                .putExtra("title", "Camera").putExtra("message", "To scan");
        // No dialog is answered, yet CAMERA is asked for during setup, so no rationale was due and
        // the request went out directly.
        CheckPermissionActivity activity = Robolectric.buildActivity(CheckPermissionActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // A denial still finishes the screen with the permission name under "result".
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getResultIntent().getStringExtra("result"));

        grant(Manifest.permission.CAMERA);
        // Once CAMERA is granted the screen finishes during setup without asking.
        activity = Robolectric.buildActivity(CheckPermissionActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compatCheckPermissionAsksForTheMissingOnesAndFinishes() {
        grant(Manifest.permission.RECORD_AUDIO);
        CompatCheckPermissionActivity activity = Robolectric.buildActivity(CompatCheckPermissionActivity.class).setup().get();

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // READ_MEDIA_IMAGES, requested by the manifest and not granted, is asked for, while the
        // granted RECORD_AUDIO is left out.
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_MEDIA_IMAGES));
        assertFalse(java.util.Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        // new int[n] is all zeros, which equals PERMISSION_GRANTED, though the screen finishes
        // whatever the results are.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConnectivityChangeIsLogged() throws Exception {
        MainActivity activity = TestHelpers.startMainActivity();
        File log = new File(AppStorage.getInstance().getLogFolderPath(), "nbc.log");
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(log, "rw")) {
            // 21 << 20 is 22020096 bytes, 21 MiB; the test then requires the log to be under 1
            // MiB, so a log this large must be started over rather than appended to.
            big.setLength(21 << 20);
        }

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receiver for the connectivity broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        String text = new String(Files.readAllBytes(log.toPath()));
        // The receiver logs its tag and the wifi or mobile state.
        assertTrue(text.contains("[NetworkChangeReceiver]: wifi or mobi is"));
        assertTrue(log.length() < 1 << 20);
    }
}
