/*
 * Stand-in for OpenCV 2.4's Highgui, which later OpenCV jars no longer have: imread and imwrite
 * hand on to Imgcodecs of the served OpenCV jar (org.openpnp:opencv).
 */
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Only imread(String) and imwrite. 2.4's Highgui also has imread with flags, imencode and
 * imdecode.
 */
public class Highgui {
    /**
     * The file's pixels as stored, like 2.4's imread: later imread turns a JPEG by its EXIF
     * orientation, which callers of this one (CropActivity) do themselves.
     */
    public static Mat imread(String filename) {
        return Imgcodecs.imread(filename, Imgcodecs.IMREAD_COLOR | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
    }

    public static boolean imwrite(String filename, Mat img) {
        return Imgcodecs.imwrite(filename, img);
    }
}
