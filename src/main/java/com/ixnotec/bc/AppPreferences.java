/*
 * Stores the public key in a private SharedPreferences file named after this class, under the key
 * "publicKey".
 */
package com.ixnotec.bc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String APP_PREFS = "com.ixnotec.bc.AppPreferences";
    private SharedPreferences appSharedPrefs;
    private Context ctx = null;
    private SharedPreferences.Editor prefsEditor;

    public AppPreferences(Context ctx)
    {
        this.ctx = ctx;
        appSharedPrefs = ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
    }

    public void savePublickey(String pubkey)
    {
        // A new editor is taken for each save, and commit writes synchronously before the method
        // returns.
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString("publicKey", pubkey);
        prefsEditor.commit();
    }
}
