/*
 * Intercepts calls made through androidx ExifInterface and, depending on the
 * MobileProtectConfig.EXIF_LOCATION configuration entry, either lets them run or returns
 * substitute values. Each advice method asks shouldBlock, which reads the shared
 * MobileProtect._hostApplication and MobileProtect._config state on every call and finds the
 * calling class from the stack. It then skips callers on the exception list, logs an event, and,
 * when the entry is enabled, logs a second event and reports a block. getAttribute is checked only
 * for tags in disallowedGpsTags, while both getLatLong forms are checked on every call.
 */
package com.brisario.hooks;

import android.util.Log;

import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import ihol.N;

import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class ExifHooks {
    /**
     * Membership is tested with List.contains, so a tag must equal one of these strings exactly,
     * case included.
     */
    static List<String> disallowedGpsTags = List.of(
            N.a(2365),
            N.a(2366),
            N.a(2367),
            N.a(2368),
            N.a(2369),
            N.a(2370),
            N.a(2371),
            N.a(2372),
            N.a(2373),
            N.a(2374),
            N.a(2375),
            N.a(2376),
            N.a(2377),
            N.a(2378),
            N.a(2379),
            N.a(2380),
            N.a(2381),
            N.a(2382),
            N.a(2383),
            N.a(2384),
            N.a(2385),
            N.a(2386),
            N.a(2387),
            N.a(2388),
            N.a(2389),
            N.a(2390),
            N.a(2391),
            N.a(2392),
            N.a(2393),
            N.a(2394),
            N.a(2395),
            N.a(2396),
            N.a(2397)
            );

    /**
     * Returns false, letting the intercepted call run, when no host application is set, when the
     * config map has no EXIF_LOCATION entry, or when the caller is excepted; one call can record
     * up to two events.
     */
    boolean shouldBlock() {
        final var application = MobileProtect._hostApplication;
        if (application == null) return false;

        var config = MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.EXIF_LOCATION);
        // A missing entry means the feature is not configured, so only a debug line is written and
        // the call is allowed.
        if (config == null) {
            Log.d(N.a(2399), N.a(2400));
            return false;
        }

        // The stack trace is taken here, inside the advice, so the inspector sees the stack as it
        // stands at the intercepted call.
        String invokingClass = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), N.a(2401));

        // Build up a properties map which represents extra contextual information about the event.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(N.a(2402), invokingClass);
        properties.put(N.a(2403), N.a(2404));

        // Have we been configured to ignore this particular caller using an exception list?
        for (String exception : config.getExceptionList()) {
            // The test is a prefix match on the caller name, so an entry holding the caller name,
            // or its package, skips the call with no event logged.
            if (invokingClass.startsWith(exception)) {
                return false;
            }
        }

        // Even if we are not performing any kind of enforcement/protection, we still log these events.
        final var context = new EventContext(properties);
        // This first event is recorded for both monitored and enforced configurations.
        SdkEvent.logNewEvent(N.a(2405), context, application);

        // We continue to take action only if .isEnabled() has returned true.
        if (!config.isEnabled()) {
            return false;
        }

        // At this point, we know we are going to block this call.
        final var blockContext = new EventContext(properties);
        // A blocked call therefore produces two events built from the same properties map: the one
        // above and this one.
        SdkEvent.logNewEvent(N.a(2406), blockContext, application);
        return true;
    }

    static final int d_aroundBody0(ExifHooks hooks, String tag, String message) {
        return Log.d(tag, message);
    }

    @Around("call(String androidx.exifinterface.media.ExifInterface.getAttribute(String)) && args(tag)")
    public Object aroundGetAttribute(ProceedingJoinPoint pjp, String tag) throws Throwable {
        // Simply manipulate the return value of the ExifInterface.getAttribute(...) calls if the tag belongs to
        // disallowedGpsTags.
        if (disallowedGpsTags.contains(tag)) {
            // shouldBlock runs only for listed tags, so other tags neither log events nor pay for
            // the stack walk.
            if (shouldBlock()) {
                // ExifInterface.getAttribute returns null for an absent attribute, so the caller
                // sees the tag as missing.
                return null;
            }
        }

        return pjp.proceed(pjp.getArgs());
    }

    /**
     * Reuses the getAttribute advice name but advises getLatLong(); when blocked, the caller gets
     * coordinates 0, 0 rather than null, so code that indexes the array does not fail.
     */
    @Around("call(double[] androidx.exifinterface.media.ExifInterface.getLatLong())")
    public Object aroundGetAttribute(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            return new double[]{0, 0};
        }

        return pjp.proceed();
    }

    @Around("call(boolean androidx.exifinterface.media.ExifInterface.getLatLong(float[])) && args(output)")
    public Object aroundGetAttribute(ProceedingJoinPoint pjp, float[] output) throws Throwable {
        // A blocked call returns false and never reaches proceed, so output stays untouched and
        // the caller reads the result as no location.
        if (shouldBlock()) {
            return false;
        }

        // proceed() without arguments reuses the original output array, which the real method
        // fills.
        return pjp.proceed();
    }
}
