/*
 * Checks InAppBillingActivity against two records of the ad-free state: the flag read through
 * AdFreePreferenceUtil and the boolean saved under R.string.pref_remove_ads_key. One case opens
 * the screen while billing is unavailable. It expects the buy rows to change nothing, and the free
 * row and close button to finish the screen. The other case takes the private purchaseListener by
 * reflection and feeds it updates. Only the subscription product must turn ads off, and a
 * cancelled update must turn them back on.
 */
package apps.one.studio.draw.animals.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.util.Collections;

import ads.AdFreePreferenceUtil;
import apps.one.studio.draw.animals.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    /**
     * The flag is set through a static call, so it is reset before every test; otherwise a granted
     * purchase would carry into the next case.
     */
    @Before
    public void adsOn() {
        AdFreePreferenceUtil.setAdFree(false);
    }

    private static InAppBillingActivity open() {
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        // Idling the main looper delivers callbacks posted during startup, such as the billing
        // connection result, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A missing key reads as false, the same as ads on.
     */
    private static boolean savedAdFree(InAppBillingActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean(activity.getString(R.string.pref_remove_ads_key), false);
    }

    @Test
    public void opensWithoutBillingServiceAndKeepsAds() {
        // Play billing answers BILLING_UNAVAILABLE: no price, no restore, no toast (only a disconnect toasts).
        InAppBillingActivity activity = open();
        TextView buy = activity.findViewById(R.id.buyButton);
        // The default buy label, not a price, shows that no product details were fetched.
        assertEquals(activity.getString(R.string.billing_buy), buy.getText().toString());
        assertTrue(buy.isEnabled());
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.linear_buy).performClick();
        activity.findViewById(R.id.linear_buy_Four).performClick();
        // Runs anything the two clicks posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(AdFreePreferenceUtil.isAdFree());
        assertFalse(savedAdFree(activity));

        // The free row finishes this instance, so the close button is tried on a fresh one.
        activity.findViewById(R.id.linear_free).performClick();
        assertTrue(activity.isFinishing());
        InAppBillingActivity again = open();
        again.findViewById(R.id.closeButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void onlyAPurchaseOfTheSubscriptionSetsAdFree() throws Exception {
        InAppBillingActivity activity = open();
        // The test depends on the field name "purchaseListener"; renaming that field breaks it.
        Field field = InAppBillingActivity.class.getDeclaredField("purchaseListener");
        field.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field.get(activity);

        // An OK update for another product id must leave ads on.
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("other_product")));
        assertFalse(AdFreePreferenceUtil.isAdFree());

        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("draw_animals_subscription")));
        assertTrue(AdFreePreferenceUtil.isAdFree());
        assertTrue(savedAdFree(activity));
        TextView buy = activity.findViewById(R.id.buyButton);
        assertEquals(activity.getString(R.string.pref_ad_removal_purchased), buy.getText().toString());
        assertFalse(buy.isEnabled());
        // Once the subscription is owned, the buy button is disabled and relabelled, and the
        // purchase rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.first_linear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_buy_Four).getVisibility());

        // The purchase list is null here, so the listener must handle a non-OK code without
        // reading it; both the flag and the saved preference go back to false.
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertFalse(AdFreePreferenceUtil.isAdFree());
        assertFalse(savedAdFree(activity));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String product) throws Exception {
        // The JSON carries the product ids, a token and an unacknowledged state; the empty second
        // argument is the signature. The constructor can throw a JSON exception, hence throws
        // Exception.
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseToken\":\"token\","
                + "\"acknowledged\":false}", "");
    }
}
