/*
 * Launches the app as the launcher does, prints the text of every TextView in the layer the user
 * sees first, and saves a PNG of the whole window; native graphics mode makes drawing produce real
 * pixels.
 */
package com.norbelix.backup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as Android's launcher does, prints the texts its screen shows and writes
 * a picture of the screen to target/screen.png. Run it with: mvn -q test -Dtest=ScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {
    @Test
    public void start() throws Exception {
        Activity activity = MainActivityTest.launch().get();
        View screen = activity.getWindow().getDecorView();
        View overlay = activity.findViewById(R.id.connectionOverlay);
        // Only the visible layer is printed: the overlay while no backup device exists, otherwise
        // the main content.
        printTexts(overlay.isShown() ? overlay : activity.findViewById(R.id.mainContent));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    /**
     * Walks depth first in child order; Button extends TextView, so button labels print too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
