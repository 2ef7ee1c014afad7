/*
 * Runs the activity under Robolectric and checks it through its views: the start layout and
 * overlay, the overlay following storage volumes, the device log line, the DCIM backup with and
 * without permission, and the two touch grids. Storage volumes are simulated with
 * ShadowEnvironment and announced by broadcasts. The main looper is idled or advanced by hand so
 * receivers, posted runnables and the touch test timeout run at chosen moments. Touches go through
 * the decor view at cell centers computed from the activity's own grid constants.
 */
package com.norbelix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both grids together: 2 * 8 * 6 = 96 cells.
     */
    private static final int CELLS = 2 * MainActivity.GRID_ROWS * MainActivity.GRID_COLUMNS;
    private static final long TIMEOUT = MainActivity.TOUCH_TEST_TIMEOUT_MS;

    /** Starts the activity that the launcher intent names, as Android's launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the class from the launcher intent also checks that the manifest's launcher
        // entry opens this activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Adds a storage volume, new for each test (Robolectric keeps its folder); returns its media folder. */
    private static File addVolume(boolean removable, String state) {
        File volume = ShadowEnvironment.addExternalDir("sd" + System.nanoTime());
        // The new volume is taken to be the first media folder; its removable and mounted state
        // are set on that folder, which is what backupDir inspects.
        File dir = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
        ShadowEnvironment.setExternalStorageRemovable(dir, removable);
        ShadowEnvironment.setExternalStorageState(dir, state);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, volume);
        return dir;
    }

    private static void broadcast(String action, File volume) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(volume)));
        // Idling delivers the broadcast to registered receivers before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String log(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtLog)).getText().toString();
    }

    private static int overlay(Activity activity) {
        return activity.findViewById(R.id.connectionOverlay).getVisibility();
    }

    @Test
    public void startShowsButtonsLogAndOverlayWithoutDevice() throws Exception {
        Activity activity = launch().get();
        View main = activity.findViewById(R.id.mainContent);
        for (int id : new int[] {R.id.btnBackup, R.id.btnDevice, R.id.btnTest, R.id.txtLog}) {
            assertEquals(main, activity.findViewById(id).getParent());
        }
        assertEquals(View.VISIBLE, overlay(activity));
        // The overlay must be as tall as the main content to hide all of it.
        assertEquals(main.getHeight(), activity.findViewById(R.id.connectionOverlay).getHeight());
    }

    @Test
    public void overlayFollowsTheBackupDevice() throws Exception {
        // Paused first so the receiver is unregistered and misses the mount broadcast; the overlay
        // may only change at resume.
        ActivityController<? extends Activity> controller = launch().pause();
        File dir = addVolume(true, Environment.MEDIA_MOUNTED);
        assertEquals(View.VISIBLE, overlay(controller.get()));
        controller.resume();
        assertEquals(View.GONE, overlay(controller.get()));
        // The state changes before the broadcast because the receiver reads the state, not the
        // intent.
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_REMOVED);
        broadcast(Intent.ACTION_MEDIA_REMOVED, dir);
        assertEquals(View.VISIBLE, overlay(controller.get()));
    }

    @Test
    public void storageThatIsNotRemovableOrNotMountedIsNoBackupDevice() throws Exception {
        Activity activity = launch().get();
        // Not removable, and later not mounted, each keeps the overlay up: both conditions are
        // required.
        File dir = addVolume(false, Environment.MEDIA_MOUNTED);
        assertEquals(View.VISIBLE, overlay(activity));
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_UNMOUNTED);
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, dir);
        assertEquals(View.VISIBLE, overlay(activity));
    }

    @Test
    public void deviceButtonLogsPhoneAndBackupDevice() throws Exception {
        // Set before launch so logDevice reads these values.
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 7");
        Activity activity = launch().get();
        File dir = addVolume(true, Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.btnDevice).performClick();
        String log = log(activity);
        // Checks pieces rather than the whole line because free and total space depend on the
        // host.
        for (String part : new String[] {"Maker Phone 7, Android " + Build.VERSION.RELEASE, dir + ":", " free of "}) {
            assertTrue(log, log.contains(part));
        }
    }

    @Test
    public void backupCopiesTheDcimTreeToTheBackupDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Activity activity = launch().get();
        File target = new File(addVolume(true, Environment.MEDIA_MOUNTED), "DCIM");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A nested tree forces the copy to recurse: one file at the DCIM root, one two folders
        // deep.
        new File(dcim, "Camera/2026").mkdirs();
        Files.writeString(new File(dcim, "a.jpg").toPath(), "a");
        Files.writeString(new File(dcim, "Camera/2026/b.mp4").toPath(), "b");
        activity.findViewById(R.id.btnBackup).performClick();
        // The copy runs on a worker thread, so this polls for up to 500 × 10 ms = 5 s, idling each
        // round to run the result posted with runOnUiThread.
        for (int i = 0; i < 500 && log(activity).isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The exact match proves a single log line with a count of 2.
        assertEquals("Backup: 2 files copied to " + target, log(activity));
        assertEquals("a", Files.readString(new File(target, "a.jpg").toPath()));
        assertEquals("b", Files.readString(new File(target, "Camera/2026/b.mp4").toPath()));
    }

    @Test
    public void backupWithoutPhotoAccessAsksForItAndCopiesNothing() throws Exception {
        Activity activity = launch().get();
        File dir = addVolume(true, Environment.MEDIA_MOUNTED);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        Files.writeString(new File(dcim, "a.jpg").toPath(), "a");
        activity.findViewById(R.id.btnBackup).performClick();
        // Gives any copy thread that had started time to create the DCIM folder checked below.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertTrue(log(activity).contains("needs access to photos"));
        assertFalse(new File(dir, "DCIM").exists());
        // The API 33 images permission comes first, showing the whole list was requested.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Touches the screen over cell (row, column) of a grid. */
    private static void touch(Activity activity, View grid, int row, int column, int action) {
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        // Center of the cell in window coordinates: for a grid at y 1000 and 1000 high, row 0 lies
        // at 1000 + 0.5 * 1000 / 8 = 1062.5.
        float x = at[0] + (column + 0.5f) * grid.getWidth() / MainActivity.GRID_COLUMNS;
        float y = at[1] + (row + 0.5f) * grid.getHeight() / MainActivity.GRID_ROWS;
        long now = SystemClock.uptimeMillis();
        // Sent from the decor view so it is hit-tested like a real touch and reaches the grid on
        // top at that point.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps btnTest; returns the top and bottom grid. */
    private static ViewGroup[] startGrids(Activity activity) {
        activity.findViewById(R.id.btnTest).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the activity's own layout; the grids follow in the order they were added.
        return new ViewGroup[] {(ViewGroup) content.getChildAt(1), (ViewGroup) content.getChildAt(2)};
    }

    @Test
    public void touchTestCountsEveryCellOfBothHalves() throws Exception {
        Activity activity = launch().get();
        ViewGroup[] grids = startGrids(activity);
        assertTrue(grids[0].getBottom() <= grids[1].getTop());
        for (ViewGroup grid : grids) {
            for (int row = 0; row < MainActivity.GRID_ROWS; row++) {
                for (int column = 0; column < MainActivity.GRID_COLUMNS; column++) {
                    touch(activity, grid, row, column, MotionEvent.ACTION_DOWN);
                }
            }
        }
        // Touching all 96 cells ends the test at once, removing both grids.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // Running past the timeout must not add a second result, which the exact log comparison
        // checks.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(TIMEOUT));
        assertEquals("Touch test: " + CELLS + " of " + CELLS + " cells", log(activity));
    }

    @Test
    public void touchTestCountsACellOnceAndTimesOutWithThePartialCountOnce() throws Exception {
        Activity activity = launch().get();
        ViewGroup[] grids = startGrids(activity);
        ColorDrawable cell = (ColorDrawable) grids[1].getChildAt(0).getBackground();
        int unmarked = cell.getColor();
        // Down, move and down again on one cell must count it once.
        touch(activity, grids[1], 0, 0, MotionEvent.ACTION_DOWN);
        touch(activity, grids[1], 0, 0, MotionEvent.ACTION_MOVE);
        touch(activity, grids[1], 0, 0, MotionEvent.ACTION_DOWN);
        assertNotEquals(unmarked, cell.getColor());
        // One millisecond short of the timeout nothing is reported; the last millisecond fires it
        // with the partial count.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(TIMEOUT - 1));
        assertEquals("", log(activity));
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertEquals("Touch test: 1 of " + CELLS + " cells", log(activity));
        // A touch sent straight to the removed top grid must not mark its cell, since the ended
        // flag blocks marking.
        grids[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(unmarked, ((ColorDrawable) grids[0].getChildAt(0).getBackground()).getColor());
    }
}
