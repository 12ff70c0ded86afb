/*
 * Robolectric tests that start ShareActivity with a send, a view or a print intent, then read what
 * it wrote under the openFile.* keys of the "standardUserDefaults" preferences before it hands
 * over to MainActivity. Each test builds an intent, drives the activity through setup, and checks
 * the stored name, local path, original URI and printOnly flag. Media read permissions are granted
 * before every test so the activity reads content at once; the last test denies one of them to
 * cover the request path.
 */
package com.ixnotec.bc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the activity writes, so each assertion reads exactly what
     * ShareActivity stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("standardUserDefaults", Context.MODE_PRIVATE);

    @Before
    public void grant() {
        // Without these grants the activity asks for permission first and stays open, as the last
        // test shows, instead of storing the file and finishing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
    }

    private ShareActivity share(Intent intent) {
        // setup() runs create, start and resume, so the intent has been handled before any
        // assertion looks at the preferences.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void aSentFileIsStoredAndMainActivityStarted() throws Exception {
        Uri uri = FilesProvider.register().add("offer.pdf", new byte[]{4, 5});
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
        intent.migrateExtraStreamToClipData(context); // as the system does when it starts the activity
        ShareActivity activity = share(intent);

        assertEquals("offer.pdf", prefs.getString("openFile.name", ""));
        // openFile.path names a local copy, which must hold the same two bytes the provider
        // served.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(prefs.getString("openFile.path", "")).toPath()));
        assertEquals(uri.toString(), prefs.getString("openFile.originalPath", ""));
        // The flag is stored as the text "false", not as a boolean.
        assertEquals("false", prefs.getString("openFile.printOnly", ""));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // After starting MainActivity the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aViewedFileIsAddedToTheFilesAlreadyWaiting() throws Exception {
        // commit() writes synchronously, so a file is already waiting when the activity starts.
        prefs.edit().putString("openFile.name", "a.pdf").putString("openFile.path", "/x/a.pdf")
                .putString("openFile.originalPath", "content://a").commit();
        Uri uri = FilesProvider.register().add("b.pdf", new byte[]{1});

        share(new Intent(Intent.ACTION_VIEW, uri));

        // A new file is appended after those waiting, joined with "|": a.pdf then b.pdf, and the
        // original paths in the same order.
        assertEquals("a.pdf|b.pdf", prefs.getString("openFile.name", ""));
        assertEquals("content://a|" + uri, prefs.getString("openFile.originalPath", ""));
    }

    @Test
    public void aPrintedFileIsMarkedPrintOnly() throws Exception {
        File pdf = new File(context.getFilesDir(), "job.pdf");
        Files.write(pdf.toPath(), new byte[]{1});

        // A print job arrives as an explicit intent whose "virtualPrintFile" extra holds a plain
        // file path, not a content Uri.
        share(new Intent(context, ShareActivity.class).putExtra("virtualPrintFile", pdf.getPath()));

        assertEquals(pdf.getAbsolutePath(), prefs.getString("openFile.path", ""));
        assertEquals(Uri.fromFile(pdf).toString(), prefs.getString("openFile.originalPath", ""));
        assertEquals("true", prefs.getString("openFile.printOnly", ""));
    }

    @Test
    public void withoutMediaPermissionItAsksAndAnUnreadableFileStoresNothing() throws Exception {
        // Runs after the @Before grants, so only READ_MEDIA_IMAGES is missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_MEDIA_IMAGES");
        // gone.pdf is never added to the provider, so reading this Uri fails once permission
        // handling is over.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + FilesProvider.AUTHORITY + "/gone.pdf"));
        FilesProvider.register();
        ShareActivity activity = share(intent);
        assertEquals("android.permission.READ_MEDIA_IMAGES", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The activity waits for the permission answer instead of finishing.
        assertFalse(activity.isFinishing());
        // Drops anything started so far, so the check below sees only what follows the permission
        // result.
        shadowOf(activity).clearNextStartedActivities();

        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(99, new String[]{"android.permission.READ_MEDIA_IMAGES"}, new int[]{-1});

        assertEquals("", prefs.getString("openFile.name", ""));
        // Even with the permission denied and the file unreadable, nothing is stored and
        // MainActivity is still started.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
