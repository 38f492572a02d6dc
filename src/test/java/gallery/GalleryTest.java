/*
 * Checks MainActivity's two gallery pages under Robolectric with native graphics. The first case
 * taps a template tile on page 0, once with an interstitial ready and once without, and expects
 * the same SlideshowDialogFragment intent both times. The second seeds two saved projects as
 * thumbnail files and "myfirst" preferences, then reruns AppController.onCreate so the app reads
 * them. It checks that each saved row opens its own screen and that deleting the first row shifts
 * the stored entries down. Saved rows are reached through the static SharedState.recyclerView.
 */
package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.draw.ImageSaver;
import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.DrawActivity;
import apps.one.studio.draw.animals.activity.MainActivity;
import apps.one.studio.draw.animals.activity.SlideshowDialogFragment;
import apps.one.studio.draw.animals.app.AppController;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the pager fragments bind their adapters and delivers the ad load result
        // posted during startup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(RecyclerView list, int position) {
        // findViewByPosition returns only rows that are laid out; an off-screen position gives
        // null and the next line throws.
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.card_view_image_title)).getText().toString();
    }

    /**
     * Sends a DOWN and, 10 ms later, an UP through the list's own touch dispatch, at the row's
     * centre in list coordinates. For example, a row with left 0 and width 300 is tapped at x =
     * 150.
     */
    private static void tap(RecyclerView list, int position) {
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work the tap posted, such as a fresh ad load result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templateTapOpensSlideshowAfterTheAdAsWithoutOne() {
        // Must precede start() so the interstitial loaded during startup fills.
        InterstitialAd.fillNextLoad();
        MainActivity activity = start();
        // "f0" is the tag ViewPager2's FragmentStateAdapter gives the fragment for item 0.
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView()
                .findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Cat", title(grid, 0));
        // Row 1, between Cat and Horse, is the one tapped below; it leads to position 2 and
        // project "Dog".
        assertEquals("Horse", title(grid, 2));

        // The loaded ad is shown and dismissed, then the slideshow opens; the next tap has no ad.
        tap(grid, 1);
        // A filled InterstitialAd.show runs its shown, impression and dismissed callbacks at once,
        // so the slideshow intent is recorded within the first tap.
        Intent afterAd = shadowOf(activity).getNextStartedActivity();
        // The fill flag was consumed by the earlier load, so any load after it reports no fill,
        // and this tap goes straight to the slideshow.
        tap(grid, 1);
        Intent withoutAd = shadowOf(activity).getNextStartedActivity();
        for (Intent intent : new Intent[]{afterAd, withoutAd}) {
            assertEquals(SlideshowDialogFragment.class.getName(), intent.getComponent().getClassName());
            assertEquals(2, intent.getIntExtra("position", 0));
            assertEquals("Dog", intent.getStringExtra("projectName"));
        }
    }

    @Test
    public void savedTabOpensEachProjectInItsScreenAndDeletes() {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The names apps3 and apps5 pair with the numberr values "3" and "5" set below.
        new ImageSaver(app).setFolderName("Draw").setFileName("apps3").save(thumbnail);
        new ImageSaver(app).setFolderName("Draw").setFileName("apps5").save(thumbnail);
        SharedPreferences prefs = app.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        // The entries follow an index scheme: sizee is the count, and namee<i> and numberr<i> are
        // kept per row. Only project 3 gets a resolution_width entry. commit() writes
        // synchronously, so the values are stored before onCreate reads them.
        prefs.edit().putInt("sizee", 2).putString("namee0", "Sketch").putString("numberr0", "3")
                .putInt("resolution_width3", 800).putString("namee1", "Lion").putString("numberr1", "5").commit();
        // The process starts with these saves on disk.
        ((AppController) app).onCreate();
        MainActivity activity = start();
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved page publishes its list through this static field rather than through a
        // fragment lookup.
        RecyclerView list = SharedState.recyclerView;
        assertEquals("Lion", title(list, 1));

        // Row 0 (Sketch, number 3) opens DrawActivity with position 1, and row 1 (Lion, number 5)
        // opens the slideshow with position 2. The position extras here are the row index plus
        // one.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent draw = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
        assertTrue(draw.getBooleanExtra("boolean", false));
        assertEquals(3, draw.getIntExtra("project_Number", 0));
        assertEquals(1, draw.getIntExtra("position", 0));
        assertEquals("Sketch", draw.getStringExtra("Project_name_input"));
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent slideshow = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowDialogFragment.class.getName(), slideshow.getComponent().getClassName());
        assertTrue(slideshow.getBooleanExtra("boolean", false));
        assertEquals(5, slideshow.getIntExtra("project_Number", 0));
        assertEquals(2, slideshow.getIntExtra("position", 0));
        assertEquals("Lion", slideshow.getStringExtra("projectName"));

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.setting).performClick();
        // The settings icon shows a popup; the application's shadow returns the latest one shown.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertFalse(menu.findViewById(R.id.line1).isEnabled());
        assertFalse(menu.findViewById(R.id.line2).isEnabled());
        assertFalse(menu.findViewById(R.id.line3).isEnabled());
        // The first three menu lines are disabled for this row, so only line4 is used; it removes
        // row 0.
        menu.findViewById(R.id.line4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete, Lion and "5" have moved from index 1 to index 0, and sizee has dropped
        // to 1.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, prefs.getInt("sizee", 0));
        assertEquals("Lion", prefs.getString("namee0", null));
        assertEquals("5", prefs.getString("numberr0", null));
        // The remaining thumbnail is written back, not emptied.
        assertNotNull(new ImageSaver(app).setFolderName("Draw").setFileName("apps5").load());
    }
}
