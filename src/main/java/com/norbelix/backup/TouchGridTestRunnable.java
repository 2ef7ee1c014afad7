package com.norbelix.backup;

import android.widget.FrameLayout;

/**
 * Holds the arguments for one deferred call into MainActivity, so the call can be posted and run
 * later.
 */
public final class TouchGridTestRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean[] flagsA;
    public final FrameLayout topLayout;
    public final FrameLayout bottomLayout;
    public final boolean[] flagsB;
    public final boolean[] flagsC;
    public final boolean[][] gridA;
    public final boolean[][] gridB;
    public final int[] counts;
    public final MainActivity.CountResultCallback callback;

    public TouchGridTestRunnable(
            MainActivity activity,
            boolean[] flagsA,
            FrameLayout topLayout,
            FrameLayout bottomLayout,
            boolean[] flagsB,
            boolean[] flagsC,
            boolean[][] gridA,
            boolean[][] gridB,
            int[] counts,
            MainActivity.CountResultCallback callback
    ) {
        this.activity = activity;
        this.flagsA = flagsA;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.flagsB = flagsB;
        this.flagsC = flagsC;
        this.gridA = gridA;
        this.gridB = gridB;
        this.counts = counts;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Passes the stored array references, not copies, so the method's writes to the flags,
        // grids and counts are visible to whoever built this runnable.
        activity._lambda$startTouchGridTest$23$com_norbelix_backup_MainActivity(flagsA, topLayout, bottomLayout, flagsB, flagsC, gridA, gridB, counts, callback);
    }
}
