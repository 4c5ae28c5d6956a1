/*
 * Stand-in for the game engine's system bridge natives: each call is printed (NativeSide). Attach
 * answers true, an attached bridge.
 */
package host;

import com.ixvetor.util.vcsystembridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(vcsystembridge.class)
public class ShadowVcSystemBridge {
    private static final String NAME = "vcsystembridge";

    @Implementation
    protected static boolean Attach() {
        return NativeSide.call(true, NAME, "Attach");
    }

    @Implementation
    protected static void Detach() {
        NativeSide.call(null, NAME, "Detach");
    }

    @Implementation
    protected static void SetDialogResult(String buttonPressed) {
        NativeSide.call(null, NAME, "SetDialogResult", buttonPressed);
    }
}
