/*
 * Picks an activity class by the "screen" system property, defaulting to MainActivity, and lets
 * the main looper and the ScreenDriver run for twenty rounds. It then forces the window's decor
 * view to a fixed 480 by 800 size and walks the visible views to print their non-empty texts. The
 * same view is drawn into a bitmap of that size and saved as a PNG. The test fails only if no text
 * was found.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host: launches the start screen, or the screen named by -Dscreen=AudioNNNNNN,
 * prints the texts it shows and writes a PNG of its window to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // The value must be a simple class name in this package, or Class.forName throws
        // ClassNotFoundException and the test fails.
        String name = System.getProperty("screen", "MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.privator.med_abdelmutalib." + name);
        // A playlist screen is opened from the start screen, with its services running (ScreenDriver).
        ScreenDriver driver = new ScreenDriver();
        // MainActivity is built and taken through setup() on its own; any other screen is opened
        // through the driver.
        Activity activity = type == MainActivity.class ? Robolectric.buildActivity(type).setup().get() : driver.open(type);
        // Twenty rounds of 100 ms advance the main looper by about two seconds of simulated time.
        // Each round gives the driver a chance to move its services along.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            driver.settle();
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand is needed before draw. EXACTLY specs fix the size to
        // 480 by 800 whatever the activity asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + " shows:");
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // The bitmap matches the laid-out size, so the whole window fits in the picture without
        // clipping.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If no target folder exists there,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
        driver.close();
        // The check comes after the PNG is written, so the picture still exists when the screen
        // showed no text.
        assertFalse(texts.isEmpty());
    }

    /**
     * Depth-first and parent before children, so texts come out in the order of the view tree.
     */
    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
