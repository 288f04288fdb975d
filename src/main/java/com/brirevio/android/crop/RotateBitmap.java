package com.brirevio.android.crop;

import android.graphics.Bitmap;

/**
 * A bitmap handed to CropImageView. The crop screen turns bitmaps itself (Util.rotate), so the
 * bitmap is always shown unrotated.
 */
public class RotateBitmap {
    private final Bitmap mBitmap;

    public RotateBitmap(Bitmap bitmap) {
        // Keeps the bitmap as given, without copying or recycling it.
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
