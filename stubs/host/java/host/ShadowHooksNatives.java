/*
 * Stand-in for the protection library's natives behind the hooks package wrappers: each call is
 * printed (NativeSide). As the wrappers' comments say native code decides, these hand every call
 * to the wrapped callback or delegate, and a binder transaction to dispatchTransact. The listener
 * and receiver calls are only printed.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import hooks.AccessibilityDelegateWrapper;
import hooks.AccessibilityStateListener;
import hooks.IntentReceiver;
import hooks.RemoteInterface;
import hooks.RemoteStub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public final class ShadowHooksNatives {
    private ShadowHooksNatives() {
    }

    @Implements(AccessibilityStateListener.class)
    public static class ShadowAccessibilityStateListener {
        @Implementation
        protected static void a(boolean enabled) {
            NativeSide.call(null, "AccessibilityStateListener", "a", enabled);
        }
    }

    @Implements(IntentReceiver.class)
    public static class ShadowIntentReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected void a(Context context, Intent intent) {
            NativeSide.call(null, "IntentReceiver", "a", context, intent);
        }
    }

    @Implements(RemoteStub.class)
    public static class ShadowRemoteStub extends ShadowBinder {
        @RealObject
        private RemoteStub stub;

        @Implementation
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            NativeSide.call(null, "RemoteStub", "onTransact", code);
            return stub.dispatchTransact(code, data, reply, flags);
        }

        @Implementation
        protected static RemoteInterface a(IBinder binder) {
            NativeSide.call(null, "RemoteStub", "a", binder);
            return (RemoteInterface) binder.queryLocalInterface(RemoteInterface.class.getName());
        }
    }

    @Implements(AccessibilityDelegateWrapper.class)
    public static class ShadowAccessibilityDelegateWrapper {
        private static final String NAME = "AccessibilityDelegateWrapper";

        @Implementation
        protected boolean a(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, event);
            return delegate.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Implementation
        protected void a(View host, AccessibilityNodeInfo info, String key, Bundle args, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, info, key, args);
            delegate.addExtraDataToAccessibilityNodeInfo(host, info, key, args);
        }

        @Implementation
        protected AccessibilityNodeProvider a(View host, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host);
            return delegate.getAccessibilityNodeProvider(host);
        }

        @Implementation
        protected boolean a(ViewGroup host, View child, AccessibilityEvent event, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, child, event);
            return delegate.onRequestSendAccessibilityEvent(host, child, event);
        }

        @Implementation
        protected void d(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "d", host, event);
            delegate.onInitializeAccessibilityEvent(host, event);
        }

        @Implementation
        protected void a(View host, AccessibilityNodeInfo info, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, info);
            delegate.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Implementation
        protected void b(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "b", host, event);
            delegate.onPopulateAccessibilityEvent(host, event);
        }

        @Implementation
        protected boolean a(View host, int action, Bundle args, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, action, args);
            return delegate.performAccessibilityAction(host, action, args);
        }

        @Implementation
        protected void a(View host, int eventType, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "a", host, eventType);
            delegate.sendAccessibilityEvent(host, eventType);
        }

        @Implementation
        protected void c(View host, AccessibilityEvent event, View.AccessibilityDelegate delegate) {
            NativeSide.call(null, NAME, "c", host, event);
            delegate.sendAccessibilityEventUnchecked(host, event);
        }
    }
}
