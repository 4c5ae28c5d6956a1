/*
 * Stand-in for the maker's fork of TrustKit (not served): hands on to the served TrustKit, which
 * reads the pinning policy from the given network security configuration. The served library takes
 * no API key.
 */
package com.brisario.android.trustkit;

import android.content.Context;

public class TrustKit {
    public static com.datatheorem.android.trustkit.TrustKit initializeWithNetworkSecurityConfiguration(
            Context context, String apiKey, int configurationResourceId) {
        return com.datatheorem.android.trustkit.TrustKit.initializeWithNetworkSecurityConfiguration(context, configurationResourceId);
    }
}
