/*
 * Packages the arguments of one touch-grid test call so that the call can run later as a Runnable.
 * run passes every captured value, in the same order, to MainActivity.runTouchGridTest.
 */
package com.norbelix.backup;

import android.widget.FrameLayout;

public final class TouchGridTestRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * The constructor stores these arrays by reference, so any change runTouchGridTest makes to
     * their flags, cells or counts is seen by every other holder of the same arrays.
     */
    public final boolean[] topDone;
    public final FrameLayout topLayout;
    public final FrameLayout bottomLayout;
    public final boolean[] bottomDone;
    public final boolean[] ended;
    public final boolean[][] topCells;
    public final boolean[][] bottomCells;
    public final int[] counts;
    public final MainActivity.CountResultCallback callback;

    public TouchGridTestRunnable(
            MainActivity activity,
            boolean[] topDone,
            FrameLayout topLayout,
            FrameLayout bottomLayout,
            boolean[] bottomDone,
            boolean[] ended,
            boolean[][] topCells,
            boolean[][] bottomCells,
            int[] counts,
            MainActivity.CountResultCallback callback
    ) {
        this.activity = activity;
        this.topDone = topDone;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.bottomDone = bottomDone;
        this.ended = ended;
        this.topCells = topCells;
        this.bottomCells = bottomCells;
        this.counts = counts;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Each run repeats the same call on the same arrays, so any state an earlier run left in
        // them carries over.
        activity.runTouchGridTest(topDone, topLayout, bottomLayout, bottomDone, ended, topCells, bottomCells, counts, callback);
    }
}
