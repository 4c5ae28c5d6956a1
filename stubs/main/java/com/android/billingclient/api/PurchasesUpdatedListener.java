/*
 * Stand-in for the billing library (not served). A plain billing service that answers unpaid: see
 * BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
