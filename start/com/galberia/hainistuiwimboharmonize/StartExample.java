/*
 * Builds MainActivity, runs its posted work and draws the whole window into a bitmap the size of
 * the decor view, which the qualifiers set from a 360 by 640 dp screen at xhdpi. Then prints the
 * title, the titles of the rows the list has laid out and the title of the share item in the
 * options menu.
 */
package com.galberia.hainistuiwimboharmonize;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (not a test): starts the launcher under Robolectric, the host here, writes a
 * picture of its screen to target/start.png and prints what it shows. Run: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup so the list has its rows before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist; otherwise FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", target/start.png)");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Only rows that have been laid out count, so entries below the screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  entry " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        // A menu without the share item would make findItem return null and this line throw.
        System.out.println("Options menu: " + shadowOf(activity).getOptionsMenu().findItem(R.id.share).getTitle());
    }
}
