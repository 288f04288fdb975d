package com.brirevio.android.crop;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

/**
 * Bitmap and threading helpers of the crop screen.
 */
public class Util {
    /**
     * Returns the bitmap turned clockwise by degrees as a new bitmap, recycling the source. A null
     * bitmap or 0 degrees returns b unchanged.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (b == null || degrees == 0) {
            return b;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        // The true flag filters the pixels while turning.
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // createBitmap may return b itself, e.g. for 360 degrees; that bitmap is still the result
        // and must not be recycled.
        if (rotated != b) {
            b.recycle();
        }
        return rotated;
    }

    /**
     * Same as rotate.
     */
    public static Bitmap rotateImage(Bitmap b, int degrees) {
        return rotate(b, degrees);
    }

    /**
     * Shows a progress dialog and runs job on a new thread. The dialog is dismissed through
     * handler once the job ends, also when it throws.
     */
    public static void startBackgroundJob(MonitoredActivity activity, String title, String message, final Runnable job,
                                          final Handler handler) {
        // Indeterminate and not cancelable, so it stays up until the job ends.
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    // Dismissed on the handler's thread, which should be the thread that owns the
                    // dialog.
                    handler.post(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
}
