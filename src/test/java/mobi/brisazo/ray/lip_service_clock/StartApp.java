/*
 * Launches the main screen as the launcher would and draws its full window, under native graphics,
 * into an ARGB bitmap that it saves as target/screen.png. No assertions are made; the test fails
 * only if launching, drawing or writing the file throws.
 */
package mobi.brisazo.ray.lip_service_clock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the launcher does, in Robolectric, and writes its window to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        // Uses the decor view's size as laid out by setup(), so the image covers the whole window.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
