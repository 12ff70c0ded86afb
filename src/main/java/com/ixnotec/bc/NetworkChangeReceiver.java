/*
 * Receives the connectivity and Wi-Fi state broadcasts that MainActivity registers it for, and
 * only logs whether Wi-Fi or mobile data is available. It keeps no state and notifies no other
 * code, so the log line is its only effect.
 */
package com.ixnotec.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnotec.bc.logging.FileLogger;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.i("NetworkChangeReceiver", "onReceive(Context context, Intent intent)");

        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr != null) {
            boolean isWifi = isNetworkAvailable(connectivityMgr, ConnectivityManager.TYPE_WIFI);
            boolean isMobi = isNetworkAvailable(connectivityMgr, ConnectivityManager.TYPE_MOBILE);
            // "Not available" is logged only when neither Wi-Fi nor mobile reports availability;
            // one available type is enough for the other message.
            if (!isWifi && !isMobi) {
                FileLogger.i("NetworkChangeReceiver", "wifi or mobi is not available");
            } else {
                FileLogger.i("NetworkChangeReceiver", "wifi or mobi is available");
            }
        }
    }

    /**
     * Looks up the legacy per-type NetworkInfo; a null result or any exception counts as
     * unavailable, so the method never throws.
     */
    private boolean isNetworkAvailable(ConnectivityManager connectivityMgr, int type) {
        boolean ret = false;
        try {
            NetworkInfo info = connectivityMgr.getNetworkInfo(type);
            if (info != null) {
                ret = info.isAvailable();
            }
        } catch (Exception ex) {

        }

        return ret;
    }
}
