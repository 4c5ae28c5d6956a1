/*
 * Wraps an existing View.AccessibilityDelegate so that each overridden accessibility callback is
 * forwarded to a native method. The native method gets the host view, the callback's own arguments
 * and, as its last argument, the wrapped delegate. No callback in this class calls the wrapped
 * delegate in Java; it is reachable from these callbacks only through the native call. The boolean
 * and provider callbacks return whatever the native call returns. The wrapped delegate is fixed at
 * construction and shared by every callback.
 */
package hooks;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

// Hands every accessibility delegate call to native code together with the wrapped delegate.
public class AccessibilityDelegateWrapper extends View.AccessibilityDelegate {
    /**
     * Stored exactly as passed; there is no null check, so a null delegate is handed on to every
     * native call.
     */
    private final View.AccessibilityDelegate delegate;

    public AccessibilityDelegateWrapper(View.AccessibilityDelegate accessibilityDelegate) {
        this.delegate = accessibilityDelegate;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        // The boolean returned here comes straight from native code and is what the accessibility
        // framework sees for this dispatch.
        return a(host, event, delegate);
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        a(host, info, extraDataKey, arguments, delegate);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // Resolves to the two-argument native overload, the only one taking just a View and a
        // delegate; its returned provider, possibly null, goes to the framework unchanged.
        return a(host, delegate);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return a(host, child, event, delegate);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        // Uses d rather than a because a(View, AccessibilityEvent, delegate) is already declared
        // with a boolean result, and Java cannot overload on return type alone.
        d(host, event, delegate);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        a(host, info, delegate);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        // Named b for the same reason as d above: its parameter types match the boolean a
        // overload.
        b(host, event, delegate);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return a(host, action, args, delegate);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        a(host, eventType, delegate);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        // Named c because its parameter types repeat those of a, b and d; each of these four event
        // callbacks therefore reaches its own native method.
        c(host, event, delegate);
    }

    /**
     * The native overloads share the name a wherever their parameter lists differ, so the Java
     * compiler picks each target from the argument types; for example performAccessibilityAction's
     * (View, int, Bundle, delegate) can only match the overload declared for an int action.
     */
    public native boolean a(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate);

    public native void a(View host, AccessibilityNodeInfo info, String key, Bundle args, View.AccessibilityDelegate delegate);

    public native AccessibilityNodeProvider a(View host, View.AccessibilityDelegate delegate);

    public native boolean a(ViewGroup host, View child, AccessibilityEvent event, View.AccessibilityDelegate delegate);

    public native void d(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate);

    public native void a(View host, AccessibilityNodeInfo info, View.AccessibilityDelegate delegate);

    public native void b(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate);

    public native boolean a(View host, int action, Bundle args, View.AccessibilityDelegate delegate);

    public native void a(View host, int eventType, View.AccessibilityDelegate delegate);

    public native void c(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate);
}
