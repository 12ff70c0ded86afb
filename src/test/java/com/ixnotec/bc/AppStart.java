/*
 * Starts the app in its host: MainActivity launched through Robolectric on a fresh data folder,
 * printing the URL its WebView loads. Run it with the README's start command.
 */
package com.ixnotec.bc;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = TestHelpers.webView(activity);
        TestHelpers.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
