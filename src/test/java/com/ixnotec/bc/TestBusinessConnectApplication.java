/*
 * The app's Application for Robolectric runs (robolectric.properties names it): it registers the
 * stubs/ AndroidKeyStore provider that a device has built in, then starts as the app does.
 */
package com.ixnotec.bc;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

public class TestBusinessConnectApplication extends BusinessConnectApplication {
    @Override
    public void onCreate() {
        Security.addProvider(new AndroidKeyStoreProvider());
        super.onCreate();
    }
}
