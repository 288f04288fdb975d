package com.brirevio.android.crop;

import android.graphics.Bitmap;

/**
 * An image that can be decoded at full size.
 */
public interface IImage {
    /**
     * Decodes the image, keeping the shorter side at least minSideLength and the pixel count
     * within maxNumberOfPixels; -1 means no limit.
     */
    Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);
}
