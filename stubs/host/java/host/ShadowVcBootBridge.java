/*
 * Stand-in for the game engine's boot bridge natives: each call is printed (NativeSide).
 */
package host;

import android.content.res.AssetManager;

import com.ixvetor.util.vcbootbridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(vcbootbridge.class)
public class ShadowVcBootBridge {
    private static final String NAME = "vcbootbridge";

    @Implementation
    protected static void setAssetManager(AssetManager assetManager) {
        NativeSide.call(null, NAME, "setAssetManager", assetManager);
    }

    @Implementation
    protected static void onUpdateDeviceDetail(int keyCount, int dpadAxis, int otherAxis) {
        NativeSide.call(null, NAME, "onUpdateDeviceDetail", keyCount, dpadAxis, otherAxis);
    }

    @Implementation
    protected static void onInputDeviceAdded(int inputID, String captureName) {
        NativeSide.call(null, NAME, "onInputDeviceAdded", inputID, captureName);
    }

    @Implementation
    protected static void onInputDeviceChanged(int inputID, String captureName) {
        NativeSide.call(null, NAME, "onInputDeviceChanged", inputID, captureName);
    }

    @Implementation
    protected static void onInputDeviceRemoved(int inputID) {
        NativeSide.call(null, NAME, "onInputDeviceRemoved", inputID);
    }

    @Implementation
    protected static void vcLog(String input) {
        NativeSide.call(null, NAME, "vcLog", input);
    }

    @Implementation
    protected static void onConfigurationChanged(int orientation, int keyboardHidden, int navigationHidden) {
        NativeSide.call(null, NAME, "onConfigurationChanged", orientation, keyboardHidden, navigationHidden);
    }

    @Implementation
    protected static void setSystemLanguage(String language, String region) {
        NativeSide.call(null, NAME, "setSystemLanguage", language, region);
    }
}
