/*
 * Intercepts every call to AdvertisingIdClient.getAdvertisingIdInfo and decides, for each calling
 * class, whether the real advertising ID is fetched. The advice logs the call and reads the
 * DEVICE_IDENTIFIERS entry from MobileProtect's config. It names the caller through
 * CallStackInspector and checks that name against the entry's exception list. A caller that is not
 * exempt produces an access event, and when the entry is enabled a second event is logged and a
 * substitute Info is returned instead of running the real method.
 */
package com.brisario.hooks;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

import unnamed.MobileProtectLogging;

@Aspect
public class AdvertisingIdHook {
    // Singleton aspect instance
    public static AdvertisingIdHook ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new AdvertisingIdHook();
    }

    /**
     * Returns the single instance created at class load. If that construction threw, the instance
     * stays null and this throws NoAspectBoundException carrying the stored cause.
     */
    public static AdvertisingIdHook aspectOf() {
        AdvertisingIdHook hook = ajc$perSingletonInstance;
        if (hook == null) {
            throw new NoAspectBoundException(StringDecoder.decode(2883), ajc$initFailureCause);
        }
        return hook;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Raw Log.d body, returning the byte count that Log.d reports.
     */
    static final int d_aroundBody0(AdvertisingIdHook hook, String tag, String message) {
        return Log.d(tag, message);
    }

    @Around(value = "call(static AdvertisingIdClient.Info com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(Context)) "
            + "&& args(context)")
    public Object aroundAdvertisingId(ProceedingJoinPoint point, Context context) throws Throwable {
        // The entry log goes through the MobileProtectLogging around advice, which gets the tag,
        // the message and a closure over this instance that holds the same pair.
        MobileProtectLogging logging = MobileProtectLogging.aspectOf();
        String tag = StringDecoder.decode(2884);
        String message = StringDecoder.decode(2885);
        logging.ajc$around$MobileProtectLogging$5$8a6434b9(tag, message,
                new AdvertisingIdHook$AjcClosure1(new Object[]{this, tag, message}));
        Application _hostApplication = MobileProtect._hostApplication;
        // Without a host application there is no context to log events against, so the lookup runs
        // with its original arguments.
        if (_hostApplication != null) {
            IndividualConfig config = MobileProtect._config.getIndividualConfigMap()
                    .get(MobileProtectConfig.DEVICE_IDENTIFIERS);
            // With no DEVICE_IDENTIFIERS entry the identifier is not managed, so this is logged
            // and the real lookup runs.
            if (config == null) {
                MobileProtectLogging configLogging = MobileProtectLogging.aspectOf();
                String configMessage = StringDecoder.decode(2886);
                configLogging.ajc$around$MobileProtectLogging$5$8a6434b9(tag, configMessage,
                        new AdvertisingIdHook$AjcClosure3(new Object[]{this, tag, configMessage}));
                return point.proceed(point.getArgs());
            }

            // The stack is captured here, inside the advice, so the frames of the code that called
            // getAdvertisingIdInfo are part of what CallStackInspector walks.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String invokingClass = CallStackInspector.getInvokingClassName(stackTrace, StringDecoder.decode(2887));

            boolean explicitlyAllowed = false;
            // Matching is by prefix: an exception-list entry that the invoking class name starts
            // with exempts that caller, and the first match ends the search.
            for (String classname : config.getExceptionList()) {
                if (invokingClass.startsWith(classname)) {
                    explicitlyAllowed = true;
                    break;
                }
            }

            if (explicitlyAllowed) {
                return point.proceed(point.getArgs());
            }

            // When blocking is enabled, a fake pre-defined advertising ID is returned instead of failing the call.

            HashMap<String, String> metadata = new HashMap<>();
            metadata.put(StringDecoder.decode(2888), StringDecoder.decode(2889));
            metadata.put(StringDecoder.decode(2890), invokingClass);
            EventContext event_context = new EventContext(metadata);
            // This event is logged for every caller that is not exempt, whether or not blocking is
            // enabled, so access is recorded even when the real ID is returned.
            SdkEvent.logNewEvent(StringDecoder.decode(2891), event_context, _hostApplication);

            if (config.isEnabled()) {
                // Both events are built from the same metadata map, so they carry the same
                // entries, including the invoking class name.
                EventContext eventContext = new EventContext(metadata);
                SdkEvent.logNewEvent(StringDecoder.decode(2892), eventContext, _hostApplication);

                // The substitute Info pairs a fixed decoded ID with limitAdTrackingEnabled set to
                // false, and the real method is never reached on this path.
                return new AdvertisingIdClient.Info(StringDecoder.decode(2893), false);
            } else {
                return point.proceed(point.getArgs());
            }
        } else {
            return point.proceed(point.getArgs());
        }
    }

    static final int d_aroundBody2(AdvertisingIdHook hook, String tag, String message) {
        return Log.d(tag, message);
    }
}
