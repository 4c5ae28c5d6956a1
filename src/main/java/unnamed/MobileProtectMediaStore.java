/*
 * Intercepts every static call to MediaStore.setRequireOriginal and decides whether the request
 * for original media goes through. For URIs under the external images content URI, once a host
 * application is set, it looks up the EXIF_LOCATION entry in the SDK config. With no entry, it
 * writes a debug log line and proceeds. With an entry, callers named in the exception list
 * proceed; any other caller causes an event to be recorded, and when the entry is enabled the call
 * is skipped. A single aspect instance is built in the static initializer and handed out by
 * aspectOf.
 */
package unnamed;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.brisario.hooks.CallStackInspector;
import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import ihol.N;

import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public class MobileProtectMediaStore {
    /**
     * Private, and inside this class touched only by the ajc$inlineAccessField getters and setters
     * below.
     */
    private static String SENSITIVE_API_BLOCKED;
    private static String SENSITIVE_API_REQUESTED;
    /**
     * Assigned once by ajc$postClinit; stays null if the static initializer threw before reaching
     * it.
     */
    public static MobileProtectMediaStore ajc$perSingletonInstance;
    /**
     * Keeps the static initializer's failure so aspectOf can attach it as the cause.
     */
    private static Throwable ajc$initFailureCause;

    // set up the string table and create the singleton aspect instance
    static {
        try {
            N.a(MobileProtectMediaStore.class, 80);
            // Runs only if the line above completed, so a failure there leaves the instance null
            // and hasAspect false.
            ajc$postClinit();
        } catch (Throwable throwable) {
            ajc$initFailureCause = throwable;
        }
    }

    public static String ajc$inlineAccessFieldGet$MobileProtectMediaStore$MobileProtectMediaStore$SENSITIVE_API_BLOCKED() {
        return SENSITIVE_API_BLOCKED;
    }

    public static String ajc$inlineAccessFieldGet$MobileProtectMediaStore$MobileProtectMediaStore$SENSITIVE_API_REQUESTED() {
        return SENSITIVE_API_REQUESTED;
    }

    public static void ajc$inlineAccessFieldSet$MobileProtectMediaStore$MobileProtectMediaStore$SENSITIVE_API_BLOCKED(String value) {
        SENSITIVE_API_BLOCKED = value;
    }

    public static void ajc$inlineAccessFieldSet$MobileProtectMediaStore$MobileProtectMediaStore$SENSITIVE_API_REQUESTED(String value) {
        SENSITIVE_API_REQUESTED = value;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectMediaStore();
    }

    public static MobileProtectMediaStore aspectOf() {
        MobileProtectMediaStore instance = ajc$perSingletonInstance;
        if (instance == null) {
            // Reached only when initialization failed; the stored throwable becomes the
            // exception's cause.
            throw new NoAspectBoundException(N.a(3239), ajc$initFailureCause);
        }
        return instance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Package-private; ajc$postClinit is the only caller shown.
     */
    MobileProtectMediaStore() {}

    // Pointcut
    @Pointcut(argNames = "uri", value = "(call(static android.net.Uri " +
            "android.provider.MediaStore.setRequireOriginal(android.net.Uri)) && args(uri))")
    void ajc$pointcut$$setRequireOriginal$321(Uri uri) {
        // This method is just to create a Pointcut
    }

    // continues the original MediaStore.setRequireOriginal call
    static Uri ajc$around$MobileProtectMediaStore$1$5523cb51proceed(Uri uri, AroundClosure closure) throws Throwable {
        // Resumes the intercepted call with the given uri and returns the real method's result.
        return (Uri) closure.run(new Object[]{uri});
    }

    @Around(argNames = "uri,ajc$aroundClosure", value = "setRequireOriginal(uri)")
    public Uri ajc$around$MobileProtectMediaStore$1$5523cb51(Uri uri, AroundClosure closure) {
        try {
            // A substring test on the string forms, so an item uri built by appending an id to the
            // images base also matches; any other uri falls through to the plain proceed at the
            // end.
            if (uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {

                Application hostApplication = MobileProtect._hostApplication;
                // Until the SDK has a host application, calls pass through untouched.
                if (hostApplication != null) {
                    IndividualConfig individualConfig = MobileProtect._config
                            .getIndividualConfigMap()
                            .get(MobileProtectConfig.EXIF_LOCATION);

                    if (individualConfig == null) {
                        MobileProtectLogging logging = MobileProtectLogging.aspectOf();
                        String tag = N.a(3240);
                        String message = N.a(3241);
                        // The closure holds this aspect, tag and message, and its run performs the
                        // Log.d call.
                        logging.ajc$around$MobileProtectLogging$5$8a6434b9(tag, message,
                                new MobileProtectMediaStore$AjcClosure1(new Object[]{this, tag, message}));
                        return ajc$around$MobileProtectMediaStore$1$5523cb51proceed(uri, closure);
                    } else {
                        // Finds the class that called setRequireOriginal by walking the current
                        // thread's stack.
                        String invokingClass = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), N.a(3242));
                        for (String exceptionClassName : individualConfig.getExceptionList()) {
                            // An entry matches when the invoking name starts with it, e.g. entry
                            // "com.a" exempts invoker "com.a.Foo".
                            if (invokingClass.startsWith(exceptionClassName)) {
                                return ajc$around$MobileProtectMediaStore$1$5523cb51proceed(uri, closure);
                            }
                        }

                        // Built once and shared by both events below.
                        HashMap<String, String> additionalAttributes = new HashMap<>();
                        additionalAttributes.put(N.a(3243), invokingClass);
                        additionalAttributes.put(N.a(3244), N.a(3245));
                        EventContext eventContext = new EventContext(additionalAttributes);
                        // Logged for every non-exempt caller, whether or not the entry is enabled.
                        SdkEvent.logNewEvent(N.a(3246), eventContext, hostApplication);
                        if (individualConfig.isEnabled()) {
                            EventContext eventContext2 = new EventContext(additionalAttributes);
                            SdkEvent.logNewEvent(N.a(3247), eventContext2, hostApplication);
                            // Returns the caller's own uri without running setRequireOriginal, so
                            // no require-original version is produced.
                            return uri;
                        } else {
                            return ajc$around$MobileProtectMediaStore$1$5523cb51proceed(uri, closure);
                        }
                    }
                }
            }
            return ajc$around$MobileProtectMediaStore$1$5523cb51proceed(uri, closure);
        } catch (Throwable throwable) {
            // Passes any throwable from the proceeded call on unchanged, checked ones included;
            // the throw keyword only satisfies Java's return rules.
            throw rethrow$(throwable);
        }
    }

    /**
     * Called by the closure's run; returns Log.d's int result.
     */
    static final int logDebug(MobileProtectMediaStore store, String tag, String message) {
        return Log.d(tag, message);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates without being
        // wrapped.
        throw (T) thrown;
    }
}
