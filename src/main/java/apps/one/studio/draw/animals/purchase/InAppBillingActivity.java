/*
 * Shows the ad-removal subscription screen and keeps the stored ad-free flag in step with what
 * Google Play reports for the "draw_animals_subscription" product. On creation it binds its views,
 * then connects a BillingClient; once connected it fetches the product's price for display and
 * asks which subscriptions the user already owns. The two buy areas each fetch the product details
 * again and launch the Play purchase flow. Purchase results come back through purchaseListener,
 * which writes the same preference key and AdFreePreferenceUtil flag, and hides the buy controls,
 * as the owned-subscription check does.
 */
package apps.one.studio.draw.animals.purchase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import apps.one.studio.draw.animals.R;

import androidx.preference.PreferenceManager;

import ads.AdFreePreferenceUtil;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A purchase is treated as owned in three places: the owned-subscription query, applyPurchase and
 * the already-owned result code. Each sets the remove-ads preference, sets AdFreePreferenceUtil
 * and switches the views to the purchased state.
 */
public class InAppBillingActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private BillingClient billingClient;
    private TextView buyButton, priceText, monthText, titleText;
    private ImageButton closeButton;
    /**
     * Set to true whenever the screen switches to the purchased state.
     */
    private boolean purchased = false;

    LinearLayout buyLayout, buyFourLayout, firstLayout, freeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        // Touches outside the window do not close this screen; the close button and the free
        // option both call finish.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        // This runs before the views below are bound, so onInsideDraw would see every view field
        // still null.
        if (intent != null && intent.getBooleanExtra("inside_draw", false)) {
            onInsideDraw();
        }

        buyButton = findViewById(R.id.buyButton);
        priceText = findViewById(R.id.price);
        monthText = findViewById(R.id.month);
        closeButton = findViewById(R.id.closeButton);
        buyLayout = findViewById(R.id.linear_buy);
        buyFourLayout = findViewById(R.id.linear_buy_Four);
        firstLayout = findViewById(R.id.first_linear);
        freeLayout = findViewById(R.id.linear_free);
        titleText = findViewById(R.id.buyButton2);

        // Holds the remove-ads flag under the key from R.string.pref_remove_ads_key, which every
        // branch below writes together with AdFreePreferenceUtil.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // purchaseListener is a field initializer, so it is already set when onCreate passes it
        // here; every purchase-flow result for this client goes to it.
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK. On any other setup result nothing is queried, so
                // the price views keep their layout text and the stored ad-free flag is left
                // unchanged.
                if (billingResult.getResponseCode() == 0) {
                    //Connection is OK

                    ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("draw_animals_subscription")
                            .setProductType("subs")
                            .build());
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

                    // Only used to show the price; the buy handlers run their own query when
                    // tapped.
                    billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            // The view updates are posted with runOnUiThread, so they run on the
                            // main thread whichever thread delivers this callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each empty or missing level of the response (product list,
                                    // offers, pricing phases) only logs and returns, leaving the
                                    // default price text in place.
                                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                                        Log.d("Billing", "ohhh ProductDetailsList is null or empty.");
                                        return;
                                    }

                                    // The query names a single product, so only the first entry is
                                    // read.
                                    ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);

                                    if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                                        Log.d("Billing", "ohhhh SubscriptionOfferDetails is null or empty.");
                                        return;
                                    }

                                    // The first offer and its first pricing phase are used; the
                                    // order is the one Play returns.
                                    ProductDetails.SubscriptionOfferDetails offerDetail = (ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0);
                                    if (offerDetail.getPricingPhases() == null || offerDetail.getPricingPhases().getPricingPhaseList().isEmpty()) {
                                        Log.d("Billing", " ohh No pricing phases available.");
                                        return;
                                    }

                                    // ماخوذة من أول pricing phase
                                    String price = ((ProductDetails.PricingPhase) offerDetail.getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice();
                                    Log.d("Billing", "ohhh Subscription price: " + price);

                                    priceText.setText(price);
                                    // subscribe_text is a format string that takes the price; for
                                    // example a phase formatted as "$1.99" gives the button the
                                    // subscribe text with "$1.99" inserted.
                                    String text = getString(R.string.subscribe_text, price);
                                    buyButton.setText(text);
                                }
                            });
                        }
                    });

                    // Restores ownership on every opening of the screen, so a subscription bought
                    // earlier or on another device disables the buy controls.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType("subs")
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                              List<Purchase> purchases) {

                                    // The list is dereferenced without a null check. If it is
                                    // non-empty but no product matches, the stored flag is left as
                                    // it was.
                                    if (!purchases.isEmpty()) {
                                        for (Purchase purchase : (List<Purchase>) purchases) {
                                            // Only the first product id of each purchase is
                                            // checked, and by substring, so any id containing
                                            // "draw_animals_subscription" matches.
                                            if (((String) purchase.getProducts().get(0)).contains("draw_animals_subscription")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The preference and the AdFreePreferenceUtil flag
                                                        // are set together so both sources report the same
                                                        // state.
                                                        prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                                                        AdFreePreferenceUtil.setAdFree(true);
                                                        buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
                                                        buyButton.setEnabled(false);
                                                        priceText.setVisibility(View.GONE);
                                                        monthText.setVisibility(View.GONE);
                                                        buyFourLayout.setVisibility(View.GONE);
                                                        firstLayout.setVisibility(View.GONE);
                                                        titleText.setText(getResources().getString(R.string.billing_title));
                                                        purchased = true;
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // No subscription returned means none is active, so the
                                        // flag is cleared and ads come back.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Log.d("Query", "doen't contain Item empty : " + purchases.isEmpty());
                                                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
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
                // Only a toast is shown; no reconnection is started, so later calls on
                // billingClient run on the disconnected client.
                Toast.makeText(InAppBillingActivity.this, getResources().getString(R.string.billing_connection_failure), Toast.LENGTH_SHORT).show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        freeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Each tap fetches the product details again rather than reusing the first query, then
        // launches the flow. The purchase outcome arrives in purchaseListener, not here.
        buyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("draw_animals_subscription")
                        .setProductType("subs")
                        .build());

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.d("Billing", "ProductDetailsList is null or empty.");
                            return;
                        }

                        ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);

                        if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            Log.d("Billing", "SubscriptionOfferDetails is null or empty.");
                            return;
                        }

                        // The first offer's token chooses which offer of the subscription is
                        // bought; a subscription purchase flow needs an offer token.
                        String offerToken = ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken();

                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );
                        BillingFlowParams flow_params = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        Log.d("Billing", "flow billing nothing is null.");
                        // Opens the Play purchase sheet over this activity.
                        billingClient.launchBillingFlow(InAppBillingActivity.this, flow_params);
                    }

                });
            }
        });
        // Does the same as buyLayout: same product, first offer, same flow.
        buyFourLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("draw_animals_subscription")
                        .setProductType("subs")
                        .build());

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.d("Billing", "ProductDetailsList is null or empty.");
                            return;
                        }

                        ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
                        if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            Log.d("Billing", "SubscriptionOfferDetails is null or empty.");
                            return;
                        }

                        String offerToken = ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken();
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );

                        BillingFlowParams flow_params = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(InAppBillingActivity.this, flow_params);
                    }

                });
            }
        });
        setupViews();
    }

    public void onInsideDraw() {
    }

    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // 0 is BillingResponseCode.OK. Each returned purchase first updates the screen and the
            // flag, and is then acknowledged if needed; Play refunds subscription purchases that
            // are not acknowledged within three days.
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    applyPurchase(purchase);
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        // The acknowledge result is ignored; a purchase whose acknowledgement
                        // fails is not retried here.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                            }
                        });
                    }
                }
                Log.d("InAppBilling", "User ok" + billingResult.getResponseCode());
            } else if (billingResult.getResponseCode() == 1) {
                Log.d("InAppBilling", "User Canceled" + billingResult.getResponseCode());
                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                AdFreePreferenceUtil.setAdFree(false);
            } else if (billingResult.getResponseCode() == 7) {
                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                AdFreePreferenceUtil.setAdFree(true);
                buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
                buyButton.setEnabled(false);
                priceText.setVisibility(View.GONE);
                monthText.setVisibility(View.GONE);
                buyFourLayout.setVisibility(View.GONE);
                firstLayout.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.billing_title));
                purchased = true;
                Log.d("InAppBilling", "User already" + billingResult.getResponseCode());
            } else {
                // Errors such as a network failure only log, leaving the flag and the views
                // unchanged.
                Log.d("InAppBilling", "Other code" + billingResult.getResponseCode());
            }
        }
    };

    /**
     * Unlike the owned-purchase query, this matches the product id exactly against every product
     * in the purchase; purchases for other products change nothing.
     */
    private void applyPurchase(Purchase purchase) {
        if (purchase.getProducts().contains("draw_animals_subscription")) {
            prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
            AdFreePreferenceUtil.setAdFree(true);
            buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
            buyButton.setEnabled(false);
            priceText.setVisibility(View.GONE);
            monthText.setVisibility(View.GONE);
            buyFourLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.billing_title));
            purchased = true;
        }
    }

    private void setupViews() {
    }
}
