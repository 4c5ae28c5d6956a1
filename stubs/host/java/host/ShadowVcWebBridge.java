/*
 * Stand-in for the game engine's web bridge natives: each call is printed (NativeSide).
 * triggerEvent answers true, letting every navigation go on as the engine allows it; initBridge
 * answers true, a bridge that came up.
 */
package host;

import com.ixvetor.util.vcwebbridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(vcwebbridge.class)
public class ShadowVcWebBridge extends ShadowActivity {
    private static final String NAME = "vcwebbridge";

    @Implementation
    protected static boolean triggerEvent(int eventID, String message) {
        return NativeSide.call(true, NAME, "triggerEvent", eventID, message);
    }

    @Implementation
    protected static void setAsyncStatus(int asyncStatus) {
        NativeSide.call(null, NAME, "setAsyncStatus", asyncStatus);
    }

    @Implementation
    protected static boolean initBridge() {
        return NativeSide.call(true, NAME, "initBridge");
    }

    @Implementation
    protected static void deinitBridge() {
        NativeSide.call(null, NAME, "deinitBridge");
    }
}
