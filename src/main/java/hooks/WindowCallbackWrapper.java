/*
 * Wraps a Window.Callback so that each window callback is forwarded to a native method together
 * with the wrapped callback, passed as the last argument. This covers input dispatch, panel and
 * menu events, action modes, focus, attach and attribute changes. Callbacks that return a boolean,
 * View or ActionMode pass on the native result unchanged. No callback here calls the wrapped
 * callback directly in Java. The wrapped callback is fixed at construction and shared by all
 * callbacks.
 */
package hooks;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

// Hands every window callback to native code together with the wrapped callback.
public class WindowCallbackWrapper implements Window.Callback {
    /**
     * Stored as given with no null check; a null value is passed on to every native call.
     */
    private final Window.Callback wrapped;

    public WindowCallbackWrapper(Window.Callback wrappedCallback) {
        this.wrapped = wrappedCallback;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion uses a, touch uses b and trackball uses c. The three have identical
        // (MotionEvent, Callback) parameters, so only the name keeps their native targets apart.
        return a(event, wrapped);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go to b because a(KeyEvent, Callback) is taken by dispatchKeyShortcutEvent
        // below, so ordinary keys and shortcuts reach different native methods.
        return b(event, wrapped);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return a(event, wrapped);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Resolves to the a overload taking an AccessibilityEvent, chosen by argument type.
        return a(event, wrapped);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return b(event, wrapped);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return c(event, wrapped);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Finished goes to a and started goes to b. They share the (ActionMode, Callback)
        // parameters, so the name is what separates them.
        a(mode, wrapped);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        b(mode, wrapped);
    }

    @Override
    public void onAttachedToWindow() {
        // Attach, content change and detach use b, c and d. The name a with just a Callback is
        // already taken by onSearchRequested, which returns a boolean, and Java cannot overload on
        // return type alone.
        b(wrapped);
    }

    @Override
    public void onContentChanged() {
        c(wrapped);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // onCreatePanelMenu, onMenuOpened and onPanelClosed all pass (int, Menu). They use b, a
        // and c respectively, so each reaches a separate native method.
        return b(featureId, menu, wrapped);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // The View returned by native code, possibly null, becomes the panel view as is.
        return a(featureId, wrapped);
    }

    @Override
    public void onDetachedFromWindow() {
        d(wrapped);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return a(featureId, item, wrapped);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return a(featureId, menu, wrapped);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        c(featureId, menu, wrapped);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return a(featureId, view, menu, wrapped);
    }

    @Override
    public boolean onSearchRequested() {
        return a(wrapped);
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        // The SearchEvent overload resolves to its own native a by parameter type, separate from
        // the no-argument search request.
        return a(event, wrapped);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        a(params, wrapped);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        a(hasFocus, wrapped);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Both action-mode start overloads return native's ActionMode directly; the typed variant
        // also passes the int type through unchanged.
        return a(callback, wrapped);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return a(callback, type, wrapped);
    }

    /**
     * Where two native methods take the same parameter types, they carry different letters,
     * because Java cannot tell overloads apart by return type alone. An example is a(int, Menu)
     * returning boolean and c(int, Menu) returning void.
     */
    public native ActionMode a(ActionMode.Callback callback, Window.Callback wrappedCallback);

    public native ActionMode a(ActionMode.Callback callback, int type, Window.Callback wrappedCallback);

    public native View a(int featureId, Window.Callback wrappedCallback);

    public native void a(ActionMode mode, Window.Callback wrappedCallback);

    public native void a(WindowManager.LayoutParams params, Window.Callback wrappedCallback);

    public native void a(boolean hasFocus, Window.Callback wrappedCallback);

    public native boolean a(int featureId, Menu menu, Window.Callback wrappedCallback);

    public native boolean a(int featureId, MenuItem item, Window.Callback wrappedCallback);

    public native boolean a(int featureId, View view, Menu menu, Window.Callback wrappedCallback);

    public native boolean a(KeyEvent event, Window.Callback wrappedCallback);

    public native boolean a(MotionEvent event, Window.Callback wrappedCallback);

    public native boolean a(SearchEvent event, Window.Callback wrappedCallback);

    public native boolean a(Window.Callback wrappedCallback);

    public native boolean a(AccessibilityEvent event, Window.Callback wrappedCallback);

    public native void b(ActionMode mode, Window.Callback wrappedCallback);

    public native void b(Window.Callback wrappedCallback);

    public native boolean b(int featureId, Menu menu, Window.Callback wrappedCallback);

    public native boolean b(KeyEvent event, Window.Callback wrappedCallback);

    public native boolean b(MotionEvent event, Window.Callback wrappedCallback);

    public native void c(int featureId, Menu menu, Window.Callback wrappedCallback);

    public native void c(Window.Callback wrappedCallback);

    public native boolean c(MotionEvent event, Window.Callback wrappedCallback);

    public native void d(Window.Callback wrappedCallback);
}
