/*
 * Robolectric test that sends FrameImageTarget a Glide load of an asset that does not exist, so
 * every attempt fails. It starts the slideshow screen with a position and project name and shows
 * its progress view. The target gets the screen's drawing view and layers, and a weak reference to
 * that progress view. The test then advances the main looper until the progress view is hidden,
 * and checks the frame's retry count and the drawing view's h0() value.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.SlideshowDialogFragment;
import com.bumptech.glide.Glide;
import model.AnimalImage;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameImageTargetTest {

    @Test
    public void failedFrameIsRetriedThreeTimesThenCountedSoLoadingEnds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowDialogFragment.class)
                .putExtra("position", 3).putExtra("projectName", "Horse");
        SlideshowDialogFragment activity = Robolectric.buildActivity(SlideshowDialogFragment.class, intent).setup().get();
        View loading = activity.findViewById(R.id.llProgressBar);
        loading.setVisibility(View.VISIBLE);

        AnimalImage frame = new AnimalImage();
        frame.setLargeUrl("file:///android_asset/images/missing.png");
        ArrayList<AnimalImage> frames = new ArrayList<>();
        frames.add(frame);
        FrameImageTarget target = new FrameImageTarget(activity, 0, activity.drawingView, frames,
                SlideshowDialogFragment.layers, null, new WeakReference<>(loading));
        Glide.with(activity).asBitmap().load(frame.getUrl()).dontAnimate().into(target);

        // Each retry waits 2, 4 and then 8 seconds on the main looper.
        for (int i = 0; i < 3000 && loading.getVisibility() == View.VISIBLE; i++) {
            // idleFor moves the looper's fake clock, so 3000 steps of 100 ms allow 300 s, far more
            // than the 2 + 4 + 8 = 14 s of delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets Glide's background threads report each failure, which reaches
            // the target through the main looper.
            Thread.sleep(10);
        }
        assertEquals(View.GONE, loading.getVisibility());
        // A count of exactly 3 shows that the target stops retrying after the third delay instead
        // of going on.
        assertEquals(3, frame.getRetryCount());
        assertEquals(1, activity.drawingView.h0());
    }
}
