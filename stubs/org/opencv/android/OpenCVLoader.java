/*
 * Stand-in for OpenCV 2.4's Android loader, which no served jar carries for Arm: initDebug loads
 * the native library that the served OpenCV jar (org.openpnp:opencv) ships for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        nu.pattern.OpenCV.loadLocally();
        // Always true here. The library's initDebug returns false when loading fails.
        return true;
    }
}
