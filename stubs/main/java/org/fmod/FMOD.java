/*
 * Stand-in for the FMOD audio engine's Java side (not served): init keeps the context that the
 * engine plays through, close releases it.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context gContext;

    public static void init(Context context) {
        gContext = context;
    }

    public static void close() {
        gContext = null;
    }
}
