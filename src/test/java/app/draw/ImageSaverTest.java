/*
 * Round-trips a bitmap through ImageSaver. An 8x6 red bitmap is saved as "apps7" in the "Draw"
 * folder and loaded back by a new saver with the same names, then its width and a pixel are
 * checked. A name that was never written loads as null.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaverTest {

    @Test
    public void savesIntoPrivateFolderAndLoadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // With one fill colour, any sampled pixel must come back red.
        bitmap.eraseColor(Color.RED);
        new ImageSaver(context).setFolderName("Draw").setFileName("apps7").save(bitmap);

        Bitmap loaded = new ImageSaver(context).setFolderName("Draw").setFileName("apps7").load();
        assertEquals(8, loaded.getWidth());
        assertEquals(Color.RED, loaded.getPixel(3, 3));
        assertNull(new ImageSaver(context).setFolderName("Draw").setFileName("apps8").load());
    }
}
