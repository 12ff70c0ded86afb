/*
 * Checks what MainActivity does at launch: copying the web folder into app storage, which page its
 * WebView loads, and handing a shared file kept in preferences to the page. Most tests launch it
 * through TestHelpers twice, so the second launch meets the state the first left behind: a deleted
 * page, an older stored pluginVersion, a deleted file with no version change, or pending openFile
 * entries. The last test builds it with a saved bundle to see when the low-memory toast is shown.
 */
package com.ixnotec.bc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixnotec.bc.storage.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchCopiesWwwAndLoadsTheStartPage() throws Exception {
        MainActivity activity = TestHelpers.startMainActivity();
        String www = AppStorage.getInstance().getWwwFolderPath() + "/www";
        assertTrue(new File(www, "cordova.js").exists());
        assertTrue(new File(www, "plugins/com.ixnotec.bc.nativeplugin/www/NativePlugin.js").exists());
        // The start page is loaded as a file URL built from the storage folder.
        assertEquals("file:///" + www + "/index_android.html", TestHelpers.loadedUrl(activity));
    }

    @Test
    public void aCopyCutShortIsMadeAgainAtTheNextLaunch() throws Exception {
        TestHelpers.startMainActivity();
        File page = new File(AppStorage.getInstance().getWwwFolderPath() + "/www/index_android.html");
        // Deleting a copied page makes the copy look cut short.
        assertTrue(page.delete());

        MainActivity activity = TestHelpers.startMainActivity();

        assertTrue(page.exists());
        // The next launch copies the page again and loads it.
        assertEquals("file:///" + page.getPath(), TestHelpers.loadedUrl(activity));
    }

    @Test
    public void aSharedFileOpensTheWelcomeOpenFileRouteOnce() throws Exception {
        TestHelpers.startMainActivity();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Each entry holds one value per shared file joined by '|'; the loaded route carries only
        // the last one, b c.pdf, URL-encoded with '+' for the space and %2F for '/'.
        context.getSharedPreferences("standardUserDefaults", Context.MODE_PRIVATE).edit()
                .putString("openFile.name", "a.pdf|b c.pdf")
                .putString("openFile.path", "/x/a.pdf|/x/b c.pdf")
                .putString("openFile.originalPath", "content://a|content://b").commit();

        MainActivity activity = TestHelpers.startMainActivity();

        assertEquals("file:///" + AppStorage.getInstance().getWwwFolderPath() + "/www/index_android.html#/welcomeOpenFile?path=%2Fx%2Fb+c.pdf&name=b+c.pdf&originalPath=content%3A%2F%2Fb",
                TestHelpers.loadedUrl(activity));
        // The path entry is emptied once used, so the route opens only once; the "?" default tells
        // an emptied value from a missing key.
        assertEquals("", context.getSharedPreferences("standardUserDefaults", Context.MODE_PRIVATE).getString("openFile.path", "?"));
    }

    @Test
    public void aNewVersionCopiesThePluginFilesAgainAndRechecksPermissions() throws Exception {
        MainActivity first = TestHelpers.startMainActivity();
        File cordovaJs = new File(AppStorage.getInstance().getWwwFolderPath() + "/www/cordova.js");
        File page = new File(cordovaJs.getParentFile(), "index_android.html");
        cordovaJs.delete();
        // An old timestamp shows whether the page is rewritten: on a version change cordova.js is
        // copied again but the page keeps 1000.
        page.setLastModified(1000);
        // A stored pluginVersion other than the current one counts as a new version; it sits in
        // the activity's own preferences.
        first.getPreferences(Context.MODE_PRIVATE).edit().putString("pluginVersion", "0.9").commit();

        MainActivity second = TestHelpers.startMainActivity();

        assertTrue(cordovaJs.exists());
        assertEquals(1000, page.lastModified());
        Intent next = shadowOf(second).getNextStartedActivity();
        // A new version also starts CompatCheckPermissionActivity to ask again for the manifest's
        // permissions.
        assertEquals(CompatCheckPermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anUnchangedVersionLoadsWithoutCopying() throws Exception {
        TestHelpers.startMainActivity();
        File cordovaJs = new File(AppStorage.getInstance().getWwwFolderPath() + "/www/cordova.js");
        cordovaJs.delete();

        TestHelpers.startMainActivity();

        // With the version unchanged nothing is copied, so the deleted file stays gone.
        assertFalse(cordovaJs.exists());
    }

    @Test
    public void aRestartAfterLowMemoryToastsInTheStoredLanguageOnly() throws Exception {
        Bundle saved = new Bundle();
        // The saved bundle names a pending callback service, as after a restart following low
        // memory.
        saved.putString("callbackService", "NativePlugin");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create(saved).get();
        // No language is stored yet, so no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());

        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LocalStoragePreference", 0).edit().putString("language", "en").commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create(saved).get();
        // With a language stored, the restart shows the low-memory message.
        assertEquals(context.getString(R.string.msgLowMemory), ShadowToast.getTextOfLatestToast());
        // Both copy tasks end here; one ending in the next test would dismiss its stale dialog there.
        TestHelpers.waitFor(() -> TestHelpers.loadedUrl(first) != null && TestHelpers.loadedUrl(second) != null);
    }
}
