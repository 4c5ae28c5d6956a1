/*
 * Stand-in for the game engine's text bridge natives: each call is printed (NativeSide).
 * initNative answers true, an initialised text module.
 */
package host;

import com.ixvetor.util.VCTextBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VCTextBridge.class)
public class ShadowVCTextBridge {
    @Implementation
    protected static boolean initNative() {
        return NativeSide.call(true, "VCTextBridge", "initNative");
    }

    @Implementation
    protected static void deinitNative() {
        NativeSide.call(null, "VCTextBridge", "deinitNative");
    }
}
