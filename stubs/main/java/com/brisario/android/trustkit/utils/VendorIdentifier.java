/*
 * Stand-in for the maker's fork of TrustKit (not served): hands on to the served TrustKit's vendor
 * identifier.
 */
package com.brisario.android.trustkit.utils;

import android.content.Context;

public class VendorIdentifier {
    public static String getOrCreate(Context context) {
        return com.datatheorem.android.trustkit.utils.VendorIdentifier.getOrCreate(context);
    }
}
