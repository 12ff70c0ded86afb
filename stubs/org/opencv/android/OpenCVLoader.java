/*
 * Stand-in for OpenCV's Android loader (stubs/): the Android artifact has no desktop natives, so
 * the library is loaded from org.openpnp's opencv jar, which holds them for x86_64 and Arm64.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /**
     * Loads the native library; false when this platform has none.
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
