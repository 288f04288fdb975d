package com.brirevio.android.crop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps a cancel flag for each decoding thread. Threads are held weakly, so finished threads
 * drop out on their own.
 */
public class BitmapManager {
    private static BitmapManager sInstance;

    /**
     * A cancelled thread stays cancelled until it is garbage-collected; nothing clears the flag.
     */
    private final Set<Thread> mCancelled = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());

    private BitmapManager() {
    }

    /**
     * Created on first use; synchronized so only one instance is ever made.
     */
    public static synchronized BitmapManager instance() {
        if (sInstance == null) {
            sInstance = new BitmapManager();
        }
        return sInstance;
    }

    /**
     * A set of decoding threads, held weakly.
     */
    public static class ThreadSet implements Iterable<Thread> {
        private final Set<Thread> mThreads = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());

        public synchronized void add(Thread t) {
            mThreads.add(t);
        }

        /** Iterates over a snapshot, so the set may change meanwhile. */
        @Override
        public synchronized Iterator<Thread> iterator() {
            return Collections.unmodifiableList(new ArrayList<Thread>(mThreads)).iterator();
        }
    }

    /**
     * Cancels decoding for every thread of the set.
     */
    public synchronized void cancelThreadDecoding(ThreadSet threads) {
        // The set iterates over a snapshot, so threads added meanwhile cause no error.
        for (Thread t : threads) {
            mCancelled.add(t);
        }
    }

    /**
     * Whether the thread may still decode, that is, its decoding was not cancelled.
     */
    public synchronized boolean canThreadDecoding(Thread t) {
        // A thread that was never cancelled may decode.
        return !mCancelled.contains(t);
    }
}
