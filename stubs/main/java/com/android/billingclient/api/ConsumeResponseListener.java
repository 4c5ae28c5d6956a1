/*
 * Stand-in for the billing library (not served). A plain billing service that answers unpaid: see
 * BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
