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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f_2;

import java.util.List;

import p1.g_2;
import p1.h_2;

public class InAppBillingActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private com.android.billingclient.api.a_2 billingClient;
    private TextView buyButton, priceText, monthText, titleText;
    private ImageButton closeButton;
    private boolean purchased = false;

    LinearLayout buyLayout, buyFourLayout, firstLayout, freeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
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

        prefs = n0.b_2.a(this);

        billingClient = com.android.billingclient.api.a_2
                .c(this)
                .c(purchaseListener)
                .b()
                .a();
        billingClient.f(new p1.d_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult) {
                if (billingResult.b() == 0) {
                    //Connection is OK

                    c6.c_2 products = c6.c_2.u(f_2.b_2.a()
                            .b("draw_animals_subscription")
                            .c("subs")
                            .a());
                    f_2 params = f_2.a()
                            .b(products)
                            .a();

                    billingClient.d(params, new p1.e_2() {
                        @Override
                        public void a(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                                        Log.d("Billing", "ohhh ProductDetailsList is null or empty.");
                                        return;
                                    }

                                    com.android.billingclient.api.e_2 productDetails = (com.android.billingclient.api.e_2) productDetailsList.get(0);

                                    if (productDetails.d() == null || productDetails.d().isEmpty()) {
                                        Log.d("Billing", "ohhhh SubscriptionOfferDetails is null or empty.");
                                        return;
                                    }

                                    com.android.billingclient.api.e_2.d_2 offerDetail = (com.android.billingclient.api.e_2.d_2) productDetails.d().get(0);
                                    if (offerDetail.b() == null || offerDetail.b().a().isEmpty()) {
                                        Log.d("Billing", " ohh No pricing phases available.");
                                        return;
                                    }

                                    // ماخوذة من أول pricing phase
                                    String price = ((com.android.billingclient.api.e_2.b_2) offerDetail.b().a().get(0)).a();
                                    Log.d("Billing", "ohhh Subscription price: " + price);

                                    priceText.setText(price);
                                    String text = getString(R.string.subscribe_text, price);
                                    buyButton.setText(text);
                                }
                            });
                        }
                    });

                    billingClient.e(
                            h_2.a()
                                    .b("subs")
                                    .a(),
                            new p1.f_2() {
                                @Override
                                public void a(com.android.billingclient.api.d_2 billingResult,
                                              List purchases) {

                                    if (!purchases.isEmpty()) {
                                        for (Purchase purchase : (List<Purchase>) purchases) {
                                            if (((String) purchase.b().get(0)).contains("draw_animals_subscription")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                                                        o1.a_2.b(Boolean.TRUE);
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
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Log.d("Query", "doen't contain Item empty : " + purchases.isEmpty());
                                                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                                                o1.a_2.b(Boolean.FALSE);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }

            @Override
            public void b() {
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

        buyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                c6.c_2 products = c6.c_2.u(f_2.b_2.a()
                        .b("draw_animals_subscription")
                        .c("subs")
                        .a());

                f_2 params = f_2.a()
                        .b(products)
                        .a();

                billingClient.d(params, new p1.e_2() {
                    @Override
                    public void a(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.d("Billing", "ProductDetailsList is null or empty.");
                            return;
                        }

                        com.android.billingclient.api.e_2 productDetails = (com.android.billingclient.api.e_2) productDetailsList.get(0);

                        if (productDetails.d() == null || productDetails.d().isEmpty()) {
                            Log.d("Billing", "SubscriptionOfferDetails is null or empty.");
                            return;
                        }

                        String offerToken = ((com.android.billingclient.api.e_2.d_2) productDetails.d().get(0)).a();

                        c6.c_2 productDetailsParamsList =
                                c6.c_2.u(
                                        com.android.billingclient.api.c_2.b_2.a()
                                                .c(productDetails)
                                                .b(offerToken)
                                                .a()
                                );
                        com.android.billingclient.api.c_2 flow_params = com.android.billingclient.api.c_2.a()
                                .b(productDetailsParamsList)
                                .a();
                        Log.d("Billing", "flow billing nothing is null.");
                        billingClient.b(InAppBillingActivity.this, flow_params);
                    }

                });
            }
        });
        buyFourLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                c6.c_2 products = c6.c_2.u(f_2.b_2.a()
                        .b("draw_animals_subscription")
                        .c("subs")
                        .a());

                f_2 params = f_2.a()
                        .b(products)
                        .a();

                billingClient.d(params, new p1.e_2() {
                    @Override
                    public void a(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.d("Billing", "ProductDetailsList is null or empty.");
                            return;
                        }

                        com.android.billingclient.api.e_2 productDetails = (com.android.billingclient.api.e_2) productDetailsList.get(0);
                        if (productDetails.d() == null || productDetails.d().isEmpty()) {
                            Log.d("Billing", "SubscriptionOfferDetails is null or empty.");
                            return;
                        }

                        String offerToken = ((com.android.billingclient.api.e_2.d_2) productDetails.d().get(0)).a();
                        c6.c_2 productDetailsParamsList =
                                c6.c_2.u(
                                        com.android.billingclient.api.c_2.b_2.a()
                                                .c(productDetails)
                                                .b(offerToken)
                                                .a()
                                );

                        com.android.billingclient.api.c_2 flow_params = com.android.billingclient.api.c_2.a()
                                .b(productDetailsParamsList)
                                .a();

                        billingClient.b(InAppBillingActivity.this, flow_params);
                    }

                });
            }
        });
        setupViews();
    }

    public void onInsideDraw() {
    }

    private g_2 purchaseListener = new g_2() {
        @Override
        public void a(com.android.billingclient.api.d_2 billingResult, List purchases) {
            if (billingResult.b() == 0 && purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    applyPurchase(purchase);
                    if (!purchase.e()) {
                        p1.a_2 acknowledgePurchaseParams = p1.a_2.b().b(purchase.c()).a();
                        billingClient.a(acknowledgePurchaseParams, new p1.b_2() {
                            @Override
                            public void a(com.android.billingclient.api.d_2 billingResult) {

                            }
                        });
                    }
                }
                Log.d("InAppBilling", "User ok" + billingResult.b());
            } else if (billingResult.b() == 1) {
                Log.d("InAppBilling", "User Canceled" + billingResult.b());
                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), false).apply();
                o1.a_2.b(Boolean.FALSE);
            } else if (billingResult.b() == 7) {
                prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
                o1.a_2.b(Boolean.TRUE);
                buyButton.setText(getResources().getString(R.string.pref_ad_removal_purchased));
                buyButton.setEnabled(false);
                priceText.setVisibility(View.GONE);
                monthText.setVisibility(View.GONE);
                buyFourLayout.setVisibility(View.GONE);
                firstLayout.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.billing_title));
                purchased = true;
                Log.d("InAppBilling", "User already" + billingResult.b());
            } else {
                Log.d("InAppBilling", "Other code" + billingResult.b());
            }
        }
    };

    private void applyPurchase(Purchase purchase) {
        if (purchase.b().contains("draw_animals_subscription")) {
            prefs.edit().putBoolean(getResources().getString(R.string.pref_remove_ads_key), true).apply();
            o1.a_2.b(Boolean.TRUE);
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
