/* Stand-in for the Google Play Billing Library's BillingFlowParams (not rebuilt): the product id
 * to buy and the obfuscated account id. */
package com.android.billingclient.api;

/**
 * Holds only a product id and an account id as given; build() checks neither, so null values pass
 * through unchanged.
 */
public final class BillingFlowParams {

    private final String sku;
    private final String obfuscatedAccountId;

    private BillingFlowParams(String sku, String obfuscatedAccountId) {
        this.sku = sku;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getSku() {
        return sku;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;
        private String obfuscatedAccountId;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, obfuscatedAccountId);
        }
    }
}
