/*
 * Application subclass that keeps the current web view URL in memory for the life of the process;
 * it starts empty and is reset to empty in onTerminate.
 */
package com.ixnotec.bc;

import android.app.Application;

public class BusinessConnectApplication extends Application {
    private String currentWebviewUrl = "";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getCurrentWebviewUrl() {
        return currentWebviewUrl;
    }

    public void updateCurrentWebviewUrl(String url) {
        this.currentWebviewUrl = url;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        currentWebviewUrl  = "";
    }
}
