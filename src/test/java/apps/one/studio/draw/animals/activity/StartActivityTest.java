/*
 * Drives StartActivity under Robolectric with real (native) bitmap drawing. Each case builds the
 * activity from an intent carrying a position and a project name. It waits for the preview image
 * to arrive as a TransitionDrawable, scans that image's pixels for a target colour, then taps
 * start and reads the intent the shadow recorded. A position with no graffiti file must leave the
 * preview empty and start nothing.
 */
package apps.one.studio.draw.animals.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import apps.one.studio.draw.animals.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it is
     * returned; the project name is always "Dog".
     */
    private static StartActivity open(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("position", position).putExtra("projectName", "Dog");
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void previewsTemplateAndStartsItsDrawingScreen() {
        // Position 1 shows the last entry of graffiti_2.json and starts template 2.
        StartActivity activity = open(1);
        ImageView preview = activity.findViewById(R.id.image_start);
        // The check is for a TransitionDrawable, not just any drawable, because layer 1 of the
        // transition is read next.
        SlideshowDialogFragmentTest.waitFor(() -> preview.getDrawable() instanceof TransitionDrawable);
        // Layer 1 is the image the transition fades to; layer 0 is the one it fades from.
        Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) preview.getDrawable()).getDrawable(1)).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        // With the stride equal to the width, row r starts at pixels[r * width]. The colour test
        // below passes a pixel when each channel differs by less than 12, e.g. red 0x78 against
        // 0x6D differs by 11.
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // The dog's brown body (#6D4C41), scaled to the view.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> Math.abs(Color.red(pixel) - 0x6D) < 12
                && Math.abs(Color.green(pixel) - 0x4C) < 12 && Math.abs(Color.blue(pixel) - 0x41) < 12));

        activity.findViewById(R.id.start).performClick();
        // getNextStartedActivity returns the most recently recorded start and removes it, so each
        // click is checked once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowDialogFragment.class.getName(), started.getComponent().getClassName());
        // An opened position of 1 arrives at the drawing screen as 2.
        assertEquals(2, started.getIntExtra("position", 0));
        assertEquals("Dog", started.getStringExtra("projectName"));

        // Without a graffiti file there is nothing to preview or start, and the screen stays up.
        StartActivity missing = open(7);
        missing.findViewById(R.id.start).performClick();
        // Null here means the click recorded no start at all.
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertNull(((ImageView) missing.findViewById(R.id.image_start)).getDrawable());
    }
}
