/*
 * Three independent support checks: CommonUtils reading the WebKit version from a web view's user
 * agent, the app's Base64 round trip over line-wrapped text, and CopyFilesTask copying an input
 * stream into a file and passing the resulting path to its callback. The first injects a
 * PlatformHelper to control the web view; the last waits on the main looper until the background
 * task calls back.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ixnotec.bc.encryption.Base64;
import com.nononsenseapps.filepicker.CopyFilesTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void webkitVersionIsReadFromTheUserAgent() {
        // getInstanceForUnitTest takes the helper whose getWebView supplies the web view, so the
        // user agent below is the one the utility parses.
        CommonUtils utils = CommonUtils.getInstanceForUnitTest(new PlatformHelper() {
            @Override
            public WebView getWebView(Context context) {
                WebView webView = new WebView(context);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/96.0.4664.104 Mobile");
                return webView;
            }
        });
        // The expected 96 is the major number after "Chrome/" in that user agent, not the
        // AppleWebKit 537 figure.
        assertEquals(96, utils.webkitVersionNumber(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void base64DecodesItsOwnEncodingAcrossLineBreaks() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // Multiples of 7 wrap through the byte range: i = 40 gives 280, which casts to 24.
            data[i] = (byte) (i * 7);
        }
        String text = Base64.encode(data);
        // 100 bytes encode to 136 characters, long enough that the encoder inserts a line break
        // the decoder must skip.
        assertTrue(text.contains("\n"));
        assertArrayEquals(data, Base64.decode(text));
    }

    @Test
    public void copyFilesTaskCopiesEachStreamAndHandsThePathsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("LocalStoragePreference", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
        CopyFilesTask.CopyParam param = new CopyFilesTask.CopyParam();
        // The copy lands in baseDir under FileName, as asserted below.
        param.baseDir = new File(activity.getExternalCacheDir(), "AFD");
        param.Input = new ByteArrayInputStream(new byte[]{7, 8, 9});
        param.FileName = "scan.pdf";
        // A one-slot holder, since the callback lambda can only capture effectively final
        // variables.
        CopyFilesTask.CopyResult[][] results = new CopyFilesTask.CopyResult[1][];

        new CopyFilesTask(activity, result -> results[0] = result).execute(param);
        // The task runs in the background; waitFor idles the main looper so the callback can be
        // delivered.
        TestHelpers.waitFor(() -> results[0] != null);

        // The first result belongs to the single CopyParam passed in.
        assertEquals(new File(param.baseDir, "scan.pdf").getAbsolutePath(), results[0][0].Path);
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(results[0][0].Path).toPath()));
    }
}
