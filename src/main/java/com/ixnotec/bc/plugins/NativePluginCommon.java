/*
 * Serves the actions NativePlugin passes on. No action is shared with it yet, so every one is
 * refused with false, which makes Cordova answer the page with an invalid-action error, and
 * activity results need no handling here.
 */
package com.ixnotec.bc.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class NativePluginCommon {
    private final NativePlugin nativePlugin;

    public NativePluginCommon(NativePlugin nativePlugin) {
        this.nativePlugin = nativePlugin;
    }

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
