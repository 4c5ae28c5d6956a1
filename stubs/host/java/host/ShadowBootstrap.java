/*
 * Stand-in for the protection library's start natives: each call is printed (NativeSide). The skip
 * question answers false, so the application goes through its full start.
 */
package host;

import android.app.Application;
import android.content.Context;

import hooks.Bootstrap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bootstrap.class)
public class ShadowBootstrap {
    @Implementation
    protected static void a() {
        NativeSide.call(null, "Bootstrap", "a");
    }

    @Implementation
    protected static void a(Application application) {
        NativeSide.call(null, "Bootstrap", "a", application);
    }

    @Implementation
    protected static boolean b(Context context) {
        return NativeSide.call(false, "Bootstrap", "b", context);
    }
}
