/*
 * Billing test double: install puts this class's constructor in the shared static factory. Clients
 * built afterwards then record, for each purchase flow, a purchase of the requested sku with fixed
 * token and signature and report OK. uninstall clears the factory so later tests get normal
 * clients.
 */
package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Test helper: while installed, every billing client built pays for the product it is asked for. */
public final class PaidBilling extends BillingClient {

    public static final String TOKEN = "paid-token";
    public static final String SIGNATURE = "paid-signature";

    private PaidBilling(PurchasesUpdatedListener listener) {
        super(listener);
    }

    public static void install() {
        factory = PaidBilling::new;
    }

    public static void uninstall() {
        factory = null;
    }

    @Override
    protected BillingResult pay(Activity activity, BillingFlowParams params, List<Purchase> out) {
        try {
            // The account id from the flow params is echoed into the purchase JSON so tests can
            // check it arrives with the purchase.
            String json = new JSONObject().put("productId", params.getSku()).put("purchaseToken", TOKEN)
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId()).toString();
            out.add(new Purchase(json, SIGNATURE));
        } catch (JSONException e) {
            // put with string keys and string values does not throw here, so reaching this marks a
            // broken test setup.
            throw new AssertionError(e);
        }
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }
}
