/*
 * Forwards each enabled/disabled change that AccessibilityManager reports to a static native
 * method, with the flag unchanged.
 */
package hooks;

import android.view.accessibility.AccessibilityManager;

public class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        a(enabled);
    }

    public static native void a(boolean enabled);
}
