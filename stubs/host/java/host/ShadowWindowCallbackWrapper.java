/*
 * Stand-in for the protection library's natives behind WindowCallbackWrapper: each call is printed
 * (NativeSide) and, as the wrapper's comments say native code decides, handed to the wrapped
 * callback that the wrapper passes along.
 */
package host;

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

import hooks.WindowCallbackWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WindowCallbackWrapper.class)
public class ShadowWindowCallbackWrapper {
    private static final String NAME = "WindowCallbackWrapper";

    @Implementation
    protected ActionMode a(ActionMode.Callback callback, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", callback);
        return wrapped.onWindowStartingActionMode(callback);
    }

    @Implementation
    protected ActionMode a(ActionMode.Callback callback, int type, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", callback, type);
        return wrapped.onWindowStartingActionMode(callback, type);
    }

    @Implementation
    protected View a(int featureId, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", featureId);
        return wrapped.onCreatePanelView(featureId);
    }

    @Implementation
    protected void a(ActionMode mode, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", mode);
        wrapped.onActionModeFinished(mode);
    }

    @Implementation
    protected void a(WindowManager.LayoutParams params, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", params);
        wrapped.onWindowAttributesChanged(params);
    }

    @Implementation
    protected void a(boolean hasFocus, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", hasFocus);
        wrapped.onWindowFocusChanged(hasFocus);
    }

    @Implementation
    protected boolean a(int featureId, Menu menu, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", featureId, menu);
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Implementation
    protected boolean a(int featureId, MenuItem item, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", featureId, item);
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Implementation
    protected boolean a(int featureId, View view, Menu menu, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", featureId, view, menu);
        return wrapped.onPreparePanel(featureId, view, menu);
    }

    @Implementation
    protected boolean a(KeyEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", event);
        return wrapped.dispatchKeyShortcutEvent(event);
    }

    @Implementation
    protected boolean a(MotionEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", event);
        return wrapped.dispatchGenericMotionEvent(event);
    }

    @Implementation
    protected boolean a(SearchEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", event);
        return wrapped.onSearchRequested(event);
    }

    @Implementation
    protected boolean a(Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a");
        return wrapped.onSearchRequested();
    }

    @Implementation
    protected boolean a(AccessibilityEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "a", event);
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Implementation
    protected void b(ActionMode mode, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "b", mode);
        wrapped.onActionModeStarted(mode);
    }

    @Implementation
    protected void b(Window.Callback wrapped) {
        NativeSide.call(null, NAME, "b");
        wrapped.onAttachedToWindow();
    }

    @Implementation
    protected boolean b(int featureId, Menu menu, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "b", featureId, menu);
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Implementation
    protected boolean b(KeyEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "b", event);
        return wrapped.dispatchKeyEvent(event);
    }

    @Implementation
    protected boolean b(MotionEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "b", event);
        return wrapped.dispatchTouchEvent(event);
    }

    @Implementation
    protected void c(int featureId, Menu menu, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "c", featureId, menu);
        wrapped.onPanelClosed(featureId, menu);
    }

    @Implementation
    protected void c(Window.Callback wrapped) {
        NativeSide.call(null, NAME, "c");
        wrapped.onContentChanged();
    }

    @Implementation
    protected boolean c(MotionEvent event, Window.Callback wrapped) {
        NativeSide.call(null, NAME, "c", event);
        return wrapped.dispatchTrackballEvent(event);
    }

    @Implementation
    protected void d(Window.Callback wrapped) {
        NativeSide.call(null, NAME, "d");
        wrapped.onDetachedFromWindow();
    }
}
