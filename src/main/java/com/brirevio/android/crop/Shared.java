package com.brirevio.android.crop;

import android.media.ExifInterface;

/**
 * Helpers shared by the crop screen.
 */
public class Shared {
    /**
     * The clockwise rotation in degrees for an EXIF orientation value; 0 for anything other than
     * the three plain rotations.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and undefined orientations give 0, so no flip is ever derived from the EXIF
            // value here.
            default:
                return 0;
        }
    }
}
