/*
 * Checks under Robolectric that the hooks-package wrappers and hooks record a line in
 * NativeSide.calls and, where they wrap something, reach the wrapped callback or delegate and pass
 * its answer back. Each test drives a wrapper directly or through an activity, a system service, a
 * broadcast or a binder transaction, then compares what was recorded. NativeSide.calls is static
 * and outlives each test, so clear() must empty it first. handled belongs to the test instance and
 * collects what the wrapped objects saw, in order.
 */
package hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import com.ixvetor.myteam2k25.gameactivity;

import host.NativeSide;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HooksPackageTest {
    /**
     * The tests compare this list as a whole, so one extra or missing forward fails them.
     */
    private final List<String> handled = new ArrayList<>();
    private Application app;

    @Before
    public void clear() {
        app = RuntimeEnvironment.getApplication();
        // This runs after Robolectric has created the application, so lines recorded during
        // start-up are dropped and the counts below start from zero.
        NativeSide.calls.clear();
    }

    /**
     * Supplies a value for a parameter or a proxy return type. A null for a boolean or int fails
     * when it is unboxed, so those get false and 0, and every other type gets null.
     */
    private static Object defaultFor(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == int.class ? 0 : null;
    }

    @Test
    public void windowCallbacksReachNativeCodeAndTheSameWrappedCallback() throws Exception {
        // The proxy stands in for the wrapped callback. Each call adds the method name plus its
        // argument count, so onPreparePanel with three arguments adds "onPreparePanel3", and
        // answers with defaultFor of the return type.
        Window.Callback recording = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    handled.add(method.getName() + (args == null ? 0 : args.length));
                    return defaultFor(method.getReturnType());
                });
        WindowCallbackWrapper wrapper = new WindowCallbackWrapper(recording);
        int count = 0;
        // Only the interface's abstract methods are driven and counted.
        for (Method method : Window.Callback.class.getMethods()) {
            if (method.isDefault()) {
                continue;
            }
            // The list is cleared for each method so the assertion below sees only what this one
            // call forwarded.
            handled.clear();
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                args[i] = defaultFor(method.getParameterTypes()[i]);
            }
            // This runs WindowCallbackWrapper's override. An exception thrown inside it arrives as
            // an InvocationTargetException and fails the test.
            method.invoke(wrapper, args);
            // Exactly one forward is expected, to the method with the same name and arity, so
            // overloads such as onSearchRequested with 0 and 1 arguments stay distinct. The method
            // signature is used as the failure message.
            assertEquals(method.toString(), List.of(method.getName() + args.length), handled);
            count++;
        }
        // There must be one recorded line per driven method, and all of them must carry the
        // wrapper's owner name.
        assertEquals(count, NativeSide.calls.size());
        assertTrue(NativeSide.calls.stream().allMatch(c -> c.startsWith("WindowCallbackWrapper.")));
    }

    @Test
    public void aWrappedActivityStillHandlesItsKeys() {
        // setup() runs create, start, postCreate, resume and visible, so the window and its
        // original callback exist.
        gameactivity screen = Robolectric.buildActivity(gameactivity.class).setup().get();
        WindowCallbackWrapper wrapper = new WindowCallbackWrapper(screen.getWindow().getCallback());
        screen.getWindow().setCallback(wrapper);
        // The back press is sent as a down followed by an up. isFinishing afterwards shows that
        // the activity behind the wrapper received the events.
        wrapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wrapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        // KeyEvent's toString begins with "KeyEvent", so this matches the line recorded for a key
        // event handed to the wrapper's b method.
        assertTrue(NativeSide.calls.stream().anyMatch(c -> c.startsWith("WindowCallbackWrapper.b(KeyEvent")));
    }

    @Test
    public void accessibilityCallsReachNativeCodeAndTheWrappedDelegate() {
        // Each override adds a tag and returns true or null. The assertions can therefore see that
        // the delegate's answer came back through the wrapper.
        View.AccessibilityDelegate recording = new View.AccessibilityDelegate() {
            @Override
            public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) { handled.add("dispatchPopulate"); return true; }

            @Override
            public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info, String key, Bundle args) { handled.add("addExtraData"); }

            @Override
            public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) { handled.add("getProvider"); return null; }

            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) { handled.add("onRequestSend"); return true; }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) { handled.add("onInitializeEvent"); }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { handled.add("onInitializeNodeInfo"); }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) { handled.add("onPopulate"); }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) { handled.add("performAction"); return true; }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) { handled.add("send"); }

            @Override
            public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) { handled.add("sendUnchecked"); }
        };
        AccessibilityDelegateWrapper wrapper = new AccessibilityDelegateWrapper(recording);
        FrameLayout host = new FrameLayout(app);
        View child = new View(app);
        AccessibilityEvent event = AccessibilityEvent.obtain();
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        assertTrue(wrapper.dispatchPopulateAccessibilityEvent(host, event));
        wrapper.addExtraDataToAccessibilityNodeInfo(host, info, "key", null);
        wrapper.getAccessibilityNodeProvider(host);
        assertTrue(wrapper.onRequestSendAccessibilityEvent(host, child, event));
        wrapper.onInitializeAccessibilityEvent(host, event);
        wrapper.onInitializeAccessibilityNodeInfo(host, info);
        wrapper.onPopulateAccessibilityEvent(host, event);
        // The action and event-type numbers only pass through to the delegate, which ignores them.
        assertTrue(wrapper.performAccessibilityAction(host, 16, null));
        wrapper.sendAccessibilityEvent(host, 1);
        wrapper.sendAccessibilityEventUnchecked(host, event);
        // The order of the tags must match the order of the calls above, one tag per call.
        assertEquals(List.of("dispatchPopulate", "addExtraData", "getProvider", "onRequestSend", "onInitializeEvent",
                "onInitializeNodeInfo", "onPopulate", "performAction", "send", "sendUnchecked"), handled);
        // Ten wrapper calls must give exactly ten recorded lines, so nothing else, such as
        // building the views or obtaining the event, may record anything.
        assertEquals(10, NativeSide.calls.size());
    }

    @Test
    public void accessibilityStateChangesAndBroadcastsReachNativeCode() {
        AccessibilityManager manager = app.getSystemService(AccessibilityManager.class);
        manager.addAccessibilityStateChangeListener(new AccessibilityStateListener());
        // The check follows without idling the looper, so it relies on the shadow telling
        // listeners during setEnabled. NativeSide.call turns the argument list [true] into
        // "(true)".
        shadowOf(manager).setEnabled(true);
        assertTrue(NativeSide.calls.contains("AccessibilityStateListener.a(true)"));

        // The receiver is registered as not exported, and the broadcast is aimed at this package
        // with setPackage so it still reaches the receiver.
        app.registerReceiver(new IntentReceiver(), new IntentFilter("com.ixvetor.TEST"), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent("com.ixvetor.TEST").setPackage(app.getPackageName()));
        // Broadcasts are delivered through the main looper. Without idle() the list would not yet
        // hold the IntentReceiver line.
        shadowOf(Looper.getMainLooper()).idle();
        // Intent's toString includes its action, so the action string appears in the recorded
        // arguments. The whole list serves as the failure message.
        assertTrue(NativeSide.calls.toString(), NativeSide.calls.stream().anyMatch(c -> c.startsWith("IntentReceiver.a(") && c.contains("com.ixvetor.TEST")));
    }

    @Test
    public void remoteStubTransactionsPassThroughNativeCodeToTheBinder() throws Exception {
        RemoteStub stub = new RemoteStub() {
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION asks the binder for its interface descriptor, and Binder answers
        // by writing it into reply and returning true.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        // Writing left reply positioned at its end. Rewinding lets readString read the descriptor
        // from the start.
        reply.setDataPosition(0);
        assertEquals(RemoteInterface.class.getName(), reply.readString());
        // The assertion requires a to return the stub itself for a binder in this process.
        assertSame(stub, RemoteStub.a(stub));
        // onTransact is the first line because the transaction ran before a(stub). For a code C,
        // NativeSide.call turns [C] into "(C)", giving "RemoteStub.onTransact(C)".
        assertEquals("RemoteStub.onTransact(" + IBinder.INTERFACE_TRANSACTION + ")", NativeSide.calls.get(0));
    }
}
