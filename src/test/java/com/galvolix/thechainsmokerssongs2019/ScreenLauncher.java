/*
 * Renders one screen for inspection rather than asserting anything. The screen name comes from the
 * "screen" system property, defaulting to Audio525578; AppHost launches that screen and pumps its
 * queued work. The decor view is then drawn into a bitmap, written as target/<screen>.png, and
 * every visible non-empty text is printed depth-first. NATIVE graphics mode lets the draw produce
 * real pixels.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README), not part of the tests: launches one screen the way the launcher
 * does, with Robolectric as the device, writes a PNG of it to target/ and prints the texts it
 * shows. `mvn test -Dtest=ScreenLauncher -Dscreen=Audio525579`
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        final String screen = System.getProperty("screen", "Audio525578");
        final AppHost host = new AppHost();
        final Activity activity = host.launch(screen).get();
        host.pump();
        final View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ", picture in " + file.getPath() + ", it shows:");
        printTexts(root);
    }

    private static void printTexts(final View view) {
        // A view that is not visible ends the walk for its whole subtree, so texts beneath it are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
