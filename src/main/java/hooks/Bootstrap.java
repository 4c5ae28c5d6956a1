package hooks;

import android.app.Application;
import android.content.Context;

/**
 * Starts the native protection side. Every decision is native; this class only makes sure the
 * native side is readied once, however often init is called.
 */
public final class Bootstrap {
    private static boolean initialized;

    private Bootstrap() {
    }

    /**
     * Called at class-load time by each application class in the chain, so it runs more than once
     * per process; only the first call reaches native code.
     */
    public static synchronized void init() {
        if (!initialized) {
            initialized = true;
            a();
        }
    }

    /**
     * Hands the application to native code once its base context is attached.
     */
    public static void attach(Application application) {
        a(application);
    }

    /**
     * Native code answers whether this process skips the full start.
     */
    public static boolean shouldSkip(Context context) {
        return b(context);
    }

    private static native void a();

    private static native void a(Application application);

    private static native boolean b(Context context);
}
