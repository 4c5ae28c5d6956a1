/*
 * Host-side stand-in for NativeActivity's Java part. The real onCreate loads the engine's library,
 * which cannot run here; this one does what NativeActivity does for the window instead: the
 * activity's own onCreate, a content view, and the global layout listener through which the game
 * screen hears of layout changes. onGlobalLayout reports the content rectangle to the engine, which
 * is not here.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
        View content = new View(activity);
        activity.setContentView(content);
        content.requestFocus();
        content.getViewTreeObserver().addOnGlobalLayoutListener(activity);
    }

    @Implementation
    protected void onGlobalLayout() {
        NativeSide.call(null, "NativeActivity", "onContentRectChanged");
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
