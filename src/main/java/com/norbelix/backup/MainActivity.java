/*
 * Shows a start screen with three buttons and a log, and covers it with an overlay whenever no
 * removable, mounted app media folder exists. A broadcast receiver, registered only while the
 * activity is resumed, keeps that overlay current. The backup button checks photo and video
 * permissions, copies the public DCIM tree to that folder on a worker thread, and logs the file
 * count on the UI thread. The test button stacks two grids of cells over the screen, turns each
 * touched cell green, and logs one total when both grids are full or the timeout passes.
 */
package com.norbelix.backup;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MainActivity extends Activity {
    /**
     * Package-private so the tests size their touches and expected counts from the same values;
     * each half holds 8 × 6 = 48 cells, 96 in all.
     */
    static final int GRID_ROWS = 8;
    static final int GRID_COLUMNS = 6;
    static final long TOUCH_TEST_TIMEOUT_MS = 60_000;
    private static final int PHOTO_PERMISSION_REQUEST = 1;
    private static final String TAG = "YSKBackup";

    /** Receives a count when a job that counts (backup, touch test) is over. */
    public interface CountResultCallback {
        void onResult(int count);
    }

    private View connectionOverlay;
    private TextView txtLog;

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectionOverlay = findViewById(R.id.connectionOverlay);
        txtLog = findViewById(R.id.txtLog);
        findViewById(R.id.btnBackup).setOnClickListener(v -> startBackup());
        findViewById(R.id.btnDevice).setOnClickListener(v -> logDevice());
        findViewById(R.id.btnTest).setOnClickListener(v -> startTouchGridTest(count ->
                log("Touch test: " + count + " of " + 2 * GRID_ROWS * GRID_COLUMNS + " cells")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is off while paused, so a card inserted or removed meanwhile is only picked
        // up by this call.
        updateConnection();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
        // intents that carry data, so without this line the receiver would never fire.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mediaReceiver);
        super.onPause();
    }

    private void log(String line) {
        // The newline goes before every line except the first, so a log with one entry equals that
        // entry exactly, as the tests compare.
        txtLog.append(txtLog.length() == 0 ? line : "\n" + line);
    }

    /** The first app media folder that lies on removable, mounted storage, or null. */
    private File backupDir() {
        // Entries can be null for a volume that is not available; a folder counts only if it is
        // both removable and mounted.
        for (File dir : getExternalMediaDirs()) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return dir;
            }
        }
        return null;
    }

    private void updateConnection() {
        connectionOverlay.setVisibility(backupDir() == null ? View.VISIBLE : View.GONE);
    }

    private void logDevice() {
        File dir = backupDir();
        log(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + "; backup device " + dir + ": "
                + Formatter.formatFileSize(this, dir.getFreeSpace()) + " free of "
                + Formatter.formatFileSize(this, dir.getTotalSpace()));
    }

    private void startBackup() {
        // From API 33 photos and videos need two separate media permissions; older releases use
        // the single storage read permission.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole list is requested as soon as one permission is missing, and the method
                // returns so nothing is copied.
                requestPermissions(permissions, PHOTO_PERMISSION_REQUEST);
                log("Backup needs access to photos and videos: nothing was copied");
                return;
            }
        }
        File source = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File target = new File(backupDir(), Environment.DIRECTORY_DCIM);
        CountResultCallback callback = count -> log("Backup: " + count + " files copied to " + target);
        // The copy runs off the UI thread; the count comes back through runOnUiThread because the
        // log view may only be changed on the UI thread.
        new Thread(() -> {
            int count = copyTree(source, target);
            runOnUiThread(() -> callback.onResult(count));
        }).start();
    }

    /** Copies every file under from to the same relative path under to; returns how many. */
    private static int copyTree(File from, File to) {
        File[] children = from.listFiles();
        // listFiles gives null when from is not a readable directory, which counts as nothing to
        // copy.
        if (children == null) {
            return 0;
        }
        int count = 0;
        for (File child : children) {
            File copy = new File(to, child.getName());
            // Recursion adds files at every depth, so DCIM/a.jpg plus DCIM/Camera/2026/b.mp4
            // returns 2.
            if (child.isDirectory()) {
                count += copyTree(child, copy);
                continue;
            }
            try {
                // Folders are made only when a file is copied into them, so empty source folders
                // are not recreated; REPLACE_EXISTING lets a later backup overwrite earlier
                // copies.
                to.mkdirs();
                Files.copy(child.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                count++;
            } catch (IOException e) {
                // A failing file is logged, not counted, and the loop goes on.
                Log.w(TAG, "Could not copy " + child, e);
            }
        }
        return count;
    }

    /** Covers the screen with two grids of cells, top half and bottom half, once it has its size. */
    void startTouchGridTest(CountResultCallback callback) {
        FrameLayout content = findViewById(android.R.id.content);
        FrameLayout topLayout = new FrameLayout(this);
        FrameLayout bottomLayout = new FrameLayout(this);
        // Both halves take half the current content height, the bottom one anchored to the bottom
        // edge; for a 2001 pixel content view each is 1000 high.
        int half = content.getHeight() / 2;
        content.addView(topLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, half, Gravity.TOP));
        content.addView(bottomLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, half, Gravity.BOTTOM));
        // Single-element arrays are mutable flags shared by the touch listeners, the completion
        // check and the timeout.
        boolean[] topDone = new boolean[1];
        boolean[] bottomDone = new boolean[1];
        boolean[] ended = new boolean[1];
        topLayout.post(new TouchGridTestRunnable(this, topDone, topLayout, bottomLayout, bottomDone, ended,
                new boolean[GRID_ROWS][GRID_COLUMNS], new boolean[GRID_ROWS][GRID_COLUMNS], new int[2],
                callback));
    }

    /** Lays out both grids and marks and counts the cells touched, until all are or time runs out. */
    void runTouchGridTest(boolean[] topDone,
            FrameLayout topLayout, FrameLayout bottomLayout, boolean[] bottomDone, boolean[] ended,
            boolean[][] topCells, boolean[][] bottomCells, int[] counts, CountResultCallback callback) {
        // Guarded by ended so it acts once: whichever of completion or timeout comes first removes
        // both grids and reports counts[0] + counts[1], and the later call returns at once.
        Runnable end = () -> {
            if (ended[0]) {
                return;
            }
            ended[0] = true;
            ((ViewGroup) topLayout.getParent()).removeView(topLayout);
            ((ViewGroup) bottomLayout.getParent()).removeView(bottomLayout);
            callback.onResult(counts[0] + counts[1]);
        };
        Runnable gridDone = () -> {
            // Each grid sets its own done flag on its 48th cell; the test ends early only when
            // both are set.
            if (topDone[0] && bottomDone[0]) {
                end.run();
            }
        };
        layOutGrid(topLayout, topCells, topDone, counts, 0, ended, gridDone);
        layOutGrid(bottomLayout, bottomCells, bottomDone, counts, 1, ended, gridDone);
        topLayout.postDelayed(end, TOUCH_TEST_TIMEOUT_MS);
    }

    private void layOutGrid(FrameLayout layout, boolean[][] cells, boolean[] done, int[] counts, int index,
            boolean[] ended, Runnable gridDone) {
        int width = layout.getWidth() / GRID_COLUMNS;
        int height = layout.getHeight() / GRID_ROWS;
        layout.setBackgroundColor(getColor(R.color.black));
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                View cell = new View(this);
                cell.setBackgroundColor(Color.LTGRAY);
                // Each cell is 2 pixels smaller than its slot and offset by 1, leaving black lines
                // between cells; in a 1080 by 1000 grid, row 2, column 3 sits at left 541, top
                // 251, size 178 by 123.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width - 2, height - 2);
                params.leftMargin = column * width + 1;
                params.topMargin = row * height + 1;
                // Cells are added row by row, so the listener finds one again at child index row *
                // GRID_COLUMNS + column.
                layout.addView(cell, params);
            }
        }
        layout.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Scales the touch point to a cell: x 600 in a 1080 wide grid gives 600 * 6 / 1080 =
            // 3.33, column 3.
            int column = (int) (event.getX() * GRID_COLUMNS / v.getWidth());
            int row = (int) (event.getY() * GRID_ROWS / v.getHeight());
            // Down and move both mark, so dragging paints cells; points outside the grid, already
            // marked cells, and any touch after the end are ignored, so a cell counts once.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && !ended[0]
                    && event.getX() >= 0 && event.getY() >= 0 && row < GRID_ROWS && column < GRID_COLUMNS
                    && !cells[row][column]) {
                cells[row][column] = true;
                layout.getChildAt(row * GRID_COLUMNS + column).setBackgroundColor(Color.GREEN);
                if (++counts[index] == GRID_ROWS * GRID_COLUMNS) {
                    done[0] = true;
                    gridDone.run();
                }
            }
            // Always consuming the event keeps the move events of the gesture coming to this grid.
            return true;
        });
    }
}
