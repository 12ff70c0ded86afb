/*
 * Builds one identity string for the device from a MAC address and a device identifier. The MAC
 * comes from the Wi-Fi service first. When that gives null, empty or the fixed placeholder
 * address, it comes from the first 17 characters of the eth0 sysfs file, and if both fail the MAC
 * part is left empty. The identifier is ANDROID_ID on API 29 and later, otherwise the telephony
 * device ID when READ_PHONE_STATE is granted, with Build.SERIAL and then an empty string as
 * fallbacks. Errors inside the MAC sources and the telephony lookup are logged and turned into
 * null rather than thrown.
 */
package com.ixnotec.bc.plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixnotec.bc.PlatformHelper;
import com.ixnotec.bc.logging.FileLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class MacAddressManager {

    //defined type string
    private static String TYPE_DEVICE = "DEI";
    private static String TYPE_MAC = "MAC";

    /**
     * Placeholder address treated exactly like a missing one, in both the Wi-Fi check and the
     * Ethernet check.
     */
    private static final String CONST_60_MAC_ADDRESS = "02:00:00:00:00:00";
    /**
     * sysfs file holding the eth0 hardware address as text; it is read only when Wi-Fi gives no
     * usable address.
     */
    private static final String ETHERNET_INTERFACE = "/sys/class/net/eth0/address";

    Context context;
    PlatformHelper platformHelper;
    private String TAG = "MacAddressManager";

    public MacAddressManager(Context context) {
        this.context = context;
        this.platformHelper = new PlatformHelper();
    }

    /**
     * Lets the caller supply the helper whose checkPermission decides whether the telephony device
     * ID may be read.
     */
    public MacAddressManager(Context context, PlatformHelper platformHelper) {
        this.context = context;
        this.platformHelper = platformHelper;
    }

    /**
     * Get the MAC address and the Device ID of the device.
     * The MAC address is empty if it cannot be determined.
     *
     * @return "MAC;<mac address>;DEI;<device id>"
     */
    public String getMacAddressOrDeviceID() {
        // type label followed by its value, separated by ";"
        StringBuilder builder = new StringBuilder();

        // get MAC ADDRESS value
        String macAddress = getMacAddressFromWifiService();
        // The Wi-Fi result counts as unusable when it is null, empty or the placeholder. Only then
        // is the Ethernet file read, and an Ethernet result failing the same three checks gives an
        // empty MAC.
        if(macAddress == null || macAddress.isEmpty() || macAddress.equals(CONST_60_MAC_ADDRESS)) {
            String macAddressFromEthernet = getMacAddressFromEthernet();
            if(macAddressFromEthernet != null && !macAddressFromEthernet.isEmpty() && !macAddressFromEthernet.equals(CONST_60_MAC_ADDRESS))
                macAddress = macAddressFromEthernet;
            else
                macAddress = "";
        }
        // get DEVICE ID value
        String deviceID = getDeviceID();

        // Example: MAC "AA:BB:CC:DD:EE:FF" and ID "1A2B" give "MAC;AA:BB:CC:DD:EE:FF;DEI;1A2B".
        // With no MAC the result is "MAC;;DEI;1A2B", so the field count stays fixed.
        builder.append(TYPE_MAC).append(";").append(macAddress)
                .append(";").append(TYPE_DEVICE).append(";").append(deviceID);

        FileLogger.i(TAG, builder.toString());
        return builder.toString();
    }

    /**
     * Reads the whole file into one string by appending 1024-char chunks until read returns -1.
     * The capacity of 1000 is only a starting size, and the buffer grows as needed.
     */
    private static String loadFileAsString(String fileName) throws java.io.IOException {
        final int BUFLEN = 1000;
        StringBuffer fileData = new StringBuffer(BUFLEN);
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    private String getMacAddressFromEthernet() {
        try {
            //getting mac address
            return loadFileAsString(ETHERNET_INTERFACE).toUpperCase(Locale.ROOT).substring(0, 17);
        } catch (IOException e) {
            FileLogger.e(TAG, "getMacAddressFromEthernet() - " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Get MacAddress by WifiManager
     *
     * @return Mac Address
     */
    private String getMacAddressFromWifiService() {
        try {

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A null WifiInfo is turned into an exception so it takes the same log-and-return-null
            // path as a failing service call.
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            } else {
                throw new Exception("Unable to get WifiInfo object");
            }
        }catch (Exception e) {
            FileLogger.e(TAG, "getMacAddressFromWifiService() - " + e.getMessage(), e);
        }
        return null;
    }

    private String getDeviceID() {

        String deviceId = "";

        // From API 29 (Q) on, ANDROID_ID is used and the telephony path is not tried.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); //return uniqueID = ANDROID_ID
        } else {
            try {
                //get the deviceID via TelephonyManager
                TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (TelephonyMgr != null) {
                    // Without READ_PHONE_STATE the ID is set empty, which hands over to the serial
                    // fallback below.
                    if (platformHelper.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        deviceId = TelephonyMgr.getDeviceId();
                    } else {
                        Log.e(this.getClass().getName(), "Unable to get deviceID READ_PHONE_STATE permission is required");
                        deviceId = "";
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Null on any failure also leads to the serial fallback.
                deviceId = null;
            }
        }
        //get the serialNo via Build.Serial
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Build.SERIAL;
        }

        // fall back to an empty value if no serial is available
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "";
        }

        // Root-locale uppercase, e.g. "a1b2" becomes "A1B2", matching the uppercased MAC.
        return deviceId.toUpperCase(Locale.ROOT);
    }
}
