/*
 * Stand-in for the billing library (not served). A plain billing service that answers unpaid: see
 * BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
