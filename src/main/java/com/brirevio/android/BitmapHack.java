package com.brirevio.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Adjusts the external allocation accounting of dalvik.system.VMRuntime (via reflection)
 * for bitmaps, when Global.useBitmapHack is enabled.
 */
public class BitmapHack {
    public static final String TAG = "BitmapHACK";

    /**
     * Every method degrades to returning false when the reflection lookup failed, so callers on
     * runtimes without VMRuntime still work.
     */
    static class VMRuntimeHack {
        private Object runtime = null;
        private Method trackAllocation = null;
        private Method trackFree = null;

        public boolean trackAlloc(long size) {
            if (runtime == null)
                return false;
            try {
                Object res = trackAllocation.invoke(runtime, size);
                // A method that returns nothing gives null here, which counts as success.
                return (res instanceof Boolean) ? (Boolean) res : true;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            return false;
        }

        public boolean trackFree(long size) {
            if (runtime == null)
                return false;
            try {
                Object res = trackFree.invoke(runtime, size);
                return (res instanceof Boolean) ? (Boolean) res : true;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            return false;
        }

        /**
         * If any lookup fails, all three fields are reset to null so trackAlloc and trackFree take
         * the early false path instead of calling a half-resolved runtime.
         */
        public VMRuntimeHack() {
            boolean success = false;
            try {
                Class<?> cl = Class.forName("dalvik.system.VMRuntime");
                Method getRt = cl.getMethod("getRuntime", new Class[0]);
                runtime = getRt.invoke(null, new Object[0]);
                trackAllocation = cl.getMethod("trackExternalAllocation", new Class[] { long.class });
                trackFree = cl.getMethod("trackExternalFree", new Class[] { long.class });
                success = true;
            } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            if (!success) {
                Log.i(TAG, "VMRuntime hack does not work!");
                runtime = null;
                trackAllocation = null;
                trackFree = null;
            }
        }
    }

    private Set<Bitmap> hackedBitmaps;
    /**
     * Resolved once per class load and shared by all instances.
     */
    private static final VMRuntimeHack runtime = new VMRuntimeHack();

    /**
     * Return the bitmap. If the bitmap hack is enabled, its size is reported to the
     * VMRuntime as freed external memory.
     *
     * @param bmp
     *            Bitmap for the hack.
     *
     * @return the bitmap.
     */
    public Bitmap hack(Bitmap bmp) {
        // The set guard keeps a bitmap from being reported as freed twice.
        if (Global.useBitmapHack && !hackedBitmaps.contains(bmp)) {
            // The size is rowBytes times height, e.g. 400 row bytes by 300 rows reports 120000
            // bytes.
            runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
            hackedBitmaps.add(bmp);
        }
        return bmp;
    }
    /**
     * Frees the memory of this bitmap (recycle), but the Java wrapper can stay. Calls
     * VMRuntime.trackExternalAllocation if the bitmap was hacked.
     *
     * @param bmp
     *            Bitmap to recycle.
     */
    public void free(Bitmap bmp) {
        bmp.recycle();
        // Size is read after recycle, so it relies on getRowBytes and getHeight still answering on
        // a recycled bitmap.
        if (Global.useBitmapHack && hackedBitmaps.contains(bmp)) {
            runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
            hackedBitmaps.remove(bmp);
        }
    }

    public void freeAll() {
        // Iterates over a copy because free removes entries from hackedBitmaps.
        for (Bitmap bmp : new LinkedList<Bitmap>(hackedBitmaps)) {
            free(bmp);
        }
    }
    public BitmapHack() {
        hackedBitmaps = new HashSet<Bitmap>();
    }
}
