/*
 * Drives the home screen under Robolectric. Each test builds MainActivity through start() and then
 * acts on views, menu items, dialogs or the back dispatcher. It then inspects the intents that the
 * shadow activity recorded, or the dialog and view state that results. Together the tests cover
 * the toolbar and its two tabs, the offline message, the help and privacy menu actions, the exit
 * confirmation, and the size checks in the new-project dialog before it launches DrawActivity.
 */
package apps.one.studio.draw.animals.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import ads.AdFreePreferenceUtil;
import apps.one.studio.draw.animals.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start, post-create, resume and visible. The extra
     * idle then runs anything those callbacks posted to the main looper, so the assertions see the
     * settled screen.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsWithToolbarTabsAndOfflineSnackbar() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network before the activity starts makes it find no connection,
        // which is what brings up the offline message checked below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_share) != null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Projects", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved Projects", tabs.getTabAt(1).getText().toString());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches the whole decor view, so the message is found wherever it is
        // attached; exactly one match means it was shown once.
        activity.getWindow().getDecorView().findViewsWithText(found, "No Internet Connection!", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Billing answers unpaid here, so the ad-free flag stays off.
        assertFalse(AdFreePreferenceUtil.isAdFree());
    }

    @Test
    public void menuOpensEmailChooserAndPrivacyLinkOnlyWhenViewable() {
        MainActivity activity = start();
        // The help item must start a chooser that wraps a SENDTO intent whose data is only the
        // mailto: scheme.
        shadowOf(activity).clickMenuItem(R.id.help_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());

        shadowOf(activity).clickMenuItem(R.id.privacy_item);
        // With no app registered for the privacy link the click starts nothing, so the link opens
        // only once the package manager resolves a viewer for it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pencilworks.example/privacy-policy/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for exactly this VIEW intent makes the second click resolve and
        // start it; only the data URI is compared.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(activity).clickMenuItem(R.id.privacy_item);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backAsksBeforeExitNoStaysYesFinishes() {
        MainActivity activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses the dialog. Idling the looper lets any posted work
        // finish before the check that the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // A second back press builds a fresh dialog, so the latest dialog is looked up again, and
        // its positive button must finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newProjectDialogChecksSizesAndOpensDrawing() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.input1);
        EditText height = dialog.findViewById(R.id.input2);

        // A width of 255 and a height of 5001 are both rejected: each field turns red, the dialog
        // stays open and nothing starts. Since 256 passes below, 255 lies just under the lower
        // limit.
        width.setText("255");
        height.setText("5001");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Color.RED, width.getCurrentTextColor());
        assertEquals(Color.RED, height.getCurrentTextColor());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty width is not an error. It falls back to the display's real pixel width, while
        // the height of 256 is passed through as typed.
        width.setText("");
        height.setText("256");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), intent.getComponent().getClassName());
        // getRealMetrics includes the system bars, so the expected width is the full physical
        // screen width rather than the app window's.
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(real.widthPixels, intent.getIntExtra("Project_size_1", -1));
        assertEquals(256, intent.getIntExtra("Project_size_2", -1));
        assertEquals("My Project", intent.getStringExtra("Project_name_input"));
    }
}
