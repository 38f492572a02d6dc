/*
 * Home screen: it shows a two-tab pager of project fragments and opens a dialog that checks a new
 * canvas size before starting DrawActivity. It also tracks whether the user is ad-free. That state
 * lives in a shared preference and is mirrored into AdFreePreferenceUtil. Billing callbacks write
 * the preference, and this activity listens to it and recreates itself when the value changes. Ad
 * consent and MobileAds setup run only when the user is not ad-free at creation. A back press asks
 * for confirmation before the activity finishes.
 */
package apps.one.studio.draw.animals.activity;

import ads.AdFreePreferenceUtil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import apps.one.studio.draw.animals.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import gallery.GalleryFragment;
import gallery.GalleryPagerAdapter;
import gallery.SharedState;

import java.util.ArrayList;
import java.util.List;

import network.NetworkState;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate to the newest instance. Because the field is static, it keeps that reference
     * until the next onCreate replaces it.
     */
    public static Activity currentActivity = null;
    int defaultTab = 1;
    AlertDialog.Builder dialogBuilder;
    AlertDialog newProjectDialog;
    private BillingClient billingClient;
    /**
     * Copy of the ad-free preference, read in loadAdPreference and refreshed in
     * onSharedPreferenceChanged.
     */
    private boolean adFree = false;
    /**
     * Default shared preferences, assigned in loadAdPreference. The billing callbacks write the
     * ad-free key through this field, so it must be set before they can run.
     */
    SharedPreferences preferences;
    TabLayout tabLayout;
    ViewPager2 viewPager;
    ArrayList<Fragment> fragments;
    private ConsentInformation consentInformation;
    private ArrayList recentItems;

    /**
     * Marks the user ad-free when the first product id of the purchase contains the subscription
     * id. Later products in the same purchase are not checked, and a purchase that does not match
     * leaves the preference unchanged.
     */
    private void applyPurchase(Purchase purchase) {
        if (purchase.getProducts().get(0).contains("draw_animals_subscription")) {
            preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
            AdFreePreferenceUtil.setAdFree(true);
        }
    }

    /*
     *  Show an AlertDialog according to the consent status
     */
    private void showConsentForm() {
        // The callback runs whether or not a form was shown and whether or not an error occurred,
        // so every path ends in initAdsAfterConsent.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, loadAndShowError -> {
            initAdsAfterConsent(loadAndShowError);
        });
    }

    /**
     * Used when requestConsentInfoUpdate fails: it logs the error code and message, and no form is
     * shown on that path.
     */
    private static void logConsentError(FormError formError) {
        Log.w("MyAppConsent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    /**
     * Ends the consent flow. A non-null error is only logged, and MobileAds.initialize runs in
     * either case, so ads start even when the form failed to load.
     */
    private void initAdsAfterConsent(FormError consentError) {
        if (consentError != null) {
            Log.w("MyAppConsent", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
        }
        MobileAds.initialize(this);
    }

    /**
     * Reads the ad-free flag into both adFree and AdFreePreferenceUtil, defaulting to false when
     * the key was never written. It then registers this activity for preference changes; onDestroy
     * removes that registration.
     */
    private void loadAdPreference() {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        adFree = preferences.getBoolean(this.getResources().getString(R.string.pref_remove_ads_key), false);
        AdFreePreferenceUtil.setAdFree(adFree);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /*
     *  Create and show an AlertDialog with EditText
     */
    public void showNewProjectDialog(final int screenWidth, int screenHeight) {
        // The screen size passed in becomes the hint in both size fields and the value used when a
        // field is left blank.
        dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogMainActivity);
        View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        dialogBuilder.setView(dialogView);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.input);
        final String name = nameInput.getText().toString();
        final EditText widthInput = (EditText) dialogView.findViewById(R.id.input1);
        final EditText heightInput = (EditText) dialogView.findViewById(R.id.input2);
        widthInput.setHint(String.valueOf(screenWidth));
        heightInput.setHint(String.valueOf(screenHeight));
        // Both buttons get empty listeners here, and the positive button gets its real handler
        // after show. A DialogInterface listener closes the dialog on any click, but the dialog
        // must stay open when a size is rejected.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        // getButton returns the button only after the dialog is shown, so show must come before
        // the click listener is replaced.
        newProjectDialog = dialogBuilder.show();
        newProjectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DrawActivity.class);
                boolean widthValid = true;
                boolean heightValid = true;
                String projectName = nameInput.getText().toString();
                int enteredWidth = 0;
                // A blank field falls back to the screen width. A typed value must be between 256
                // and 5000, inclusive. Text that fails to parse stays 0 and is rejected. For
                // example, 1080 is passed on, while 200 or 6000 turns the text red and keeps the
                // dialog open.
                if (widthInput.getText().toString().matches("")) {
                    intent.putExtra("Project_size_1", screenWidth);
                } else {
                    try {
                        enteredWidth = Integer.parseInt(widthInput.getText().toString());
                    } catch (NumberFormatException exception) {
                    }
                    if (enteredWidth > 255 && enteredWidth < 5001) {
                        intent.putExtra("Project_size_1", enteredWidth);
                    } else {
                        widthValid = false;
                        widthInput.setTextColor(Color.RED);
                    }
                }
                // Height follows the same rule, falling back to the screen height when blank.
                if (heightInput.getText().toString().matches("")) {
                    intent.putExtra("Project_size_2", screenHeight);
                } else {
                    int enteredHeight = 0;
                    try {
                        enteredHeight = Integer.parseInt(heightInput.getText().toString());
                    } catch (NumberFormatException exception) {
                    }
                    if (enteredHeight > 255 && enteredHeight < 5001) {
                        intent.putExtra("Project_size_2", enteredHeight);
                    } else {
                        heightValid = false;
                        heightInput.setTextColor(Color.RED);
                    }
                }
                // An empty name becomes the default project name, so DrawActivity always receives
                // a non-empty name.
                if (projectName.matches("")) {
                    intent.putExtra("Project_name_input", "My Project");
                } else {
                    intent.putExtra("Project_name_input", projectName);
                }
                // Extras for a field that passed may already be set, but DrawActivity starts only
                // when both sizes pass. Otherwise the dialog stays up so the user can correct the
                // input.
                if (widthValid && heightValid) {
                    newProjectDialog.dismiss();
                    startActivity(intent);
                }
            } });
    }

    /**
     * Receives the outcome of purchase flows. On OK with a list, each purchase is applied, and any
     * purchase not yet acknowledged is acknowledged. A user cancel clears the ad-free key and an
     * already-owned item sets it. Any other response code is only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(
                BillingResult billingResult,
                List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    applyPurchase(purchase);
                    if (!purchase.isAcknowledged()) {
                        final Purchase finalPurchase = purchase;
                        // Granting entitlement to the user.
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(finalPurchase.getPurchaseToken())
                                        .build();
                        // Acknowledgement runs asynchronously, and its callback writes true to the
                        // ad-free key and to AdFreePreferenceUtil once more.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                                        AdFreePreferenceUtil.setAdFree(true);
                                    }
                                });
                    }
                }
                Log.d("MyAppConsent", "User ok" + billingResult.getResponseCode());
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("MyAppConsent", "User Canceled" + billingResult.getResponseCode());
                // A cancelled purchase flow writes false to both the preference and the in-memory
                // flag.
                preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                AdFreePreferenceUtil.setAdFree(false);
                // Handle an error caused by a user cancelling the purchase flow.
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The store reports the item as already owned, so ad-free is turned on even though
                // no purchase object arrives.
                preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                AdFreePreferenceUtil.setAdFree(true);
                Log.d("MyAppConsent", "User already" + billingResult.getResponseCode());
            } else {
                Log.d("MyAppConsent", "Other code" + billingResult.getResponseCode());
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that preferences and the ad-free flag are set before any
        // code below reads them, including the consent check.
        loadAdPreference();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = MainActivity.this.getWindow();
        final int color = ContextCompat.getColor(MainActivity.this, R.color.colorPrimar);

        // Paints the decor view in the primary color. From API level 35, where apps draw edge to
        // edge, it also pads the top by the status bar height so content starts below the bar. The
        // insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (view, windowInsetsCompat) -> {
            int statusBarHeight = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.setBackgroundColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                view.setPadding(0, statusBarHeight, 0, 0);
            }

            return windowInsetsCompat;
        });
        currentActivity = this;
        Log.d("AD boolean: ", "ad free " + adFree);
        // Allows vector drawable resources to be loaded through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The client reports finished purchase flows to purchasesUpdatedListener. The billing
        // library requires pending purchases to be enabled before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is set up asynchronously, and existing subscriptions are queried only
        // after a successful setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType("subs").build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(
                                        BillingResult billingResult,
                                        List<Purchase> list) {
                                    // A subscription whose first product matches turns ad-free on,
                                    // and an empty list turns it off. A non-empty list with no
                                    // match leaves the stored value as it was. The writes are
                                    // posted with runOnUiThread because this callback may arrive
                                    // off the main thread.
                                    if (!list.isEmpty()) {
                                        for (Purchase purchase : list) {
                                            if (purchase.getProducts().get(0).contains("draw_animals_subscription")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override public void run() {
                                                        preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                                                        AdFreePreferenceUtil.setAdFree(true);
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                preferences.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                                                AdFreePreferenceUtil.setAdFree(false);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only reported with a toast.
                Toast.makeText(MainActivity.this, getResources().getString(R.string.billing_connection_failure), Toast.LENGTH_SHORT).show();
            }
        });

        // Request consent information unless the user is ad-free
        if (!AdFreePreferenceUtil.isAdFree()) {
            // The request does not tag the user as under the age of consent. Success leads to
            // showConsentForm, and failure is only logged.
            ConsentRequestParameters requestParam = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(this, requestParam,
                    () -> {
                        showConsentForm();
                    },
                    error -> {
                        logConsentError(error);
                    }
            );
            // Ads are initialized immediately as well, without waiting for the consent result. On
            // the success path they are initialized again through initAdsAfterConsent.
            MobileAds.initialize(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        // Every offset change of the app bar reapplies an elevation of 20.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBar, 20f);
            }
        });

        // With no connection, a Snackbar warns for 3000 ms; startup continues either way.
        if (!NetworkState.getInstance(this).isConnected()) {
            // Get the Snackbar
            com.google.android.material.snackbar.Snackbar snack = Snackbar
                    .make(findViewById(R.id.coordinator), "No Internet Connection!", 3000);
            snack.show();
        }
        // close app and activity
        if (getIntent().getBooleanExtra("EXIT", false)) {
            // finish() only schedules the close, so the rest of onCreate still runs afterwards.
            finish();
        }
        recentItems = new ArrayList<>();
        viewPager = (ViewPager2) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        fragments = new ArrayList<>();
        // The adapter receives the fragments in this order, and the tab labels below depend on it:
        // position 0 is GalleryFragment and position 1 is SharedState.
        fragments.add(new GalleryFragment());
        fragments.add(new SharedState());

        GalleryPagerAdapter pagerAdapter = new GalleryPagerAdapter(this, fragments);
        viewPager.setAdapter(pagerAdapter);
        // attach() links the tabs and the pager so that selecting one moves the other. Positions
        // other than 0 and 1 would get no label.
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {

                        if (position == 0) {
                            //Set text for each tabs here
                            tab.setText("Projects");
                        } else if (position == 1) {
                            tab.setText("Saved Projects");
                        }

                    }
                }).attach();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getRealMetrics gives the full display size, including areas under the system
                // bars, and these values become the default canvas size.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics realSize = new DisplayMetrics();
                display.getRealMetrics(realSize);
                int screenWidth = realSize.widthPixels;
                int screenHeight = realSize.heightPixels;

                showNewProjectDialog(screenWidth, screenHeight);
            }
        });
        // Replaces the default back action with a confirmation dialog. Tapping outside or pressing
        // back does not cancel it, and only Yes finishes the activity.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialogMainActivity);
                builder.setMessage("Are you sure you want to exit?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // The dialog is skipped when the activity is finishing, because showing a dialog
                // on a finishing activity can fail with a window error.
                if (!MainActivity.this.isFinishing()) {
                    alert.show();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item's provider receives a plain-text ACTION_SEND intent carrying a link to
        // the website, so the share action lists the system's share targets.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);

        ShareActionProvider myShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(shareItem);
        Intent myShareIntent = new Intent(Intent.ACTION_SEND);
        myShareIntent.setAction(Intent.ACTION_SEND);
        myShareIntent.setType("text/plain");
        myShareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.pencilworks.example/");
        myShareActionProvider.setShareIntent(myShareIntent);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An open new-project dialog is dismissed so its window does not outlive the activity. The
        // listener registered in loadAdPreference is removed so a later preference change cannot
        // recreate a destroyed activity.
        if (newProjectDialog != null && newProjectDialog.isShowing()) {
            newProjectDialog.dismiss();
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The ShareActionProvider handles sharing, so this click is only consumed.
        if (id == R.id.action_share) {
            return true;
        }

        if (id == R.id.help_item) {
            // ACTION_SENDTO with a mailto URI lets only email apps respond. If none is installed,
            // a toast says so instead of the app crashing.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    "support@pencilworks.example"
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: Graffiti");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(Intent.createChooser(emailIntent, "Send email using..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "No email app installed.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        if (id == R.id.privacy_item) {
            final String url = "https://www.pencilworks.example/privacy-policy/";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The page opens only when some app can handle the VIEW intent; otherwise the click is
            // consumed without any feedback.
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the ad-free key, such as one written by the billing callbacks, recreates the
        // activity so that everything built from the flag is set up again.
        if (key.equals(getString(R.string.pref_remove_ads_key))) {
            adFree = sharedPreferences.getBoolean(key, false);
            recreate();
        }
    }
}
