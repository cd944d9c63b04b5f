/* Stand-in for the Google Play Billing Library's BillingClient (not rebuilt). It ANSWERS UNPAID:
 * launchBillingFlow reports BillingResponseCode.BILLING_UNAVAILABLE with no purchases.
 *
 * Main code has no way to make it pay. Only code in this package can: the constructor and the
 * static factory field below are package-private, so test code placed in
 * src/test/java/com/android/billingclient/api/ may subclass BillingClient, override pay(...) and
 * set factory so that newBuilder(context)...build() returns its subclass. Code outside this
 * package (all main code) can neither set the factory nor subclass.
 *
 * Every listener report is posted on the main looper. A purchase becomes owned only when pay(...)
 * answers OK; consumeAsync removes it again; queryPurchasesAsync reports the owned ones. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Makes the client build() returns. Package-private: only code in this package sees it. */
    interface Factory {
        BillingClient create(PurchasesUpdatedListener listener);
    }

    /** When set (by test code in this package), build() asks it for the client. */
    static Factory factory;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            Factory f = factory;
            return f != null ? f.create(listener) : new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        final BillingResult ok = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> stateListener.onBillingSetupFinished(ok));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The point of decision: answers whether the flow paid, adding the bought purchases to out.
     * Here it never pays.
     */
    protected BillingResult pay(Activity activity, BillingFlowParams params, List<Purchase> out) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available in this build.");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        final BillingResult res = pay(activity, params, bought);
        final List<Purchase> reported;
        if (res.getResponseCode() == BillingResponseCode.OK) {
            synchronized (owned) {
                owned.addAll(bought);
            }
            reported = bought;
        } else {
            reported = null;
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(res, reported));
        return res;
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        synchronized (owned) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(token)) {
                    it.remove();
                }
            }
        }
        final BillingResult ok = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> consumeListener.onConsumeResponse(ok, token));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> list;
        synchronized (owned) {
            list = new ArrayList<>(owned);
        }
        final BillingResult ok = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(ok, list));
    }
}
