/*
 * Stand-in for the billing library (not served). A plain billing service that answers unpaid: see
 * BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Built from four plain values rather than the library's JSON and signature, and the purchase
 * state comes back exactly as given.
 */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String purchaseToken;
    private final List<String> products;
    private final String packageName;
    private final int purchaseState;

    Purchase(String purchaseToken, List<String> products, String packageName, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.packageName = packageName;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
