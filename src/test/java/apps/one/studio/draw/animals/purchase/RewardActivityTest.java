/*
 * Exercises rewardActivity, opened for position 4 of project "Cat", under both ad outcomes. With
 * no rewarded ad loaded, the watch label stays grey, progress stays visible and a tap does
 * nothing. Once RewardedAd.fillNextLoad() fills the load, the label takes the accent colour and
 * progress hides. A tap then earns the reward and reopens StartActivity with the same position and
 * project. The upgrade and close links leave for the billing and main screens and finish.
 */
package apps.one.studio.draw.animals.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.rewarded.RewardedAd;

import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.MainActivity;
import apps.one.studio.draw.animals.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    private static rewardActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), rewardActivity.class)
                .putExtra("position", 4)
                .putExtra("projectName", "Cat");
        rewardActivity activity = Robolectric.buildActivity(rewardActivity.class, intent).setup().get();
        // RewardedAd.load posts its result to the main looper, so idling here delivers onAdLoaded
        // or onAdFailedToLoad before the test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fails with a NullPointerException when nothing was started, so the no-start check below
     * calls getNextStartedActivity directly.
     */
    private static String next(rewardActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void unfilledAdKeepsWatchGreyAndLinksLeave() {
        rewardActivity activity = open();
        TextView watch = activity.findViewById(R.id.watch);
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccentGray), watch.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        // The click is expected to record no start and leave the screen open.
        watch.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.upgrade).performClick();
        assertEquals(InAppBillingActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        rewardActivity again = open();
        again.findViewById(R.id.closeButton).performClick();
        assertEquals(MainActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void watchedAdOpensTheSameProject() {
        // Called before open because load reads and clears the flag at call time; only that single
        // load fills.
        RewardedAd.fillNextLoad();
        rewardActivity activity = open();
        TextView watch = activity.findViewById(R.id.watch);
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), watch.getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());

        // show() calls the reward listener between the shown and dismissed callbacks, all
        // synchronously, so the start is already recorded when the click returns.
        watch.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from position 0.
        assertEquals(4, started.getIntExtra("position", -1));
        assertEquals("Cat", started.getStringExtra("projectName"));
        assertTrue(activity.isFinishing());
    }
}
