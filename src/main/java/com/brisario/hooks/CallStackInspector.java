/*
 * Works out which class triggered a guarded API by walking a captured stack trace and skipping
 * frames whose class name starts with a listed package prefix. It also builds a text backtrace
 * with a second prefix list filtered out. getInvokingClassName returns the first class that is not
 * skipped, or a decoded placeholder when the trace is empty or every frame is skipped; in the
 * all-skipped case it may log the host package name first. isClassPresentInTrace is a substring
 * search used by that fallback. The hooks put the resulting name into event metadata and test it
 * against exception-list prefixes.
 */
package com.brisario.hooks;

import android.util.Log;

import com.brisario.mobileprotect.MobileProtect;

import org.aspectj.runtime.internal.AroundClosure;

import hooks.StringDecoder;

import unnamed.MobileProtectLogging;

/**
 * Class for inspecting the call stack.
 */
public abstract class CallStackInspector {
    private static String TAG;
    public static final String _UNKNOWN_CLASS_NAME = null;

    static {
        // Initializes the encoded static strings of this class
        StringDecoder.initStrings(CallStackInspector.class, 15);
    }

    /**
     * List of known blocked packages to ignore
     */
    private final static String[] STACKTRACE_NAMES_BLOCKLIST = new String[]{
            StringDecoder.decode(2447),
            StringDecoder.decode(2448),
            StringDecoder.decode(2449),
            StringDecoder.decode(2450),
            StringDecoder.decode(2451),
            StringDecoder.decode(2452),
            StringDecoder.decode(2453),
            StringDecoder.decode(2454),
            StringDecoder.decode(2455)
    };
    /**
     * List of known blocked packages to ignore
     */
    private final static String[] PACKAGE_NAMES_BLACKLIST = new String[]{
            StringDecoder.decode(2456),
            StringDecoder.decode(2457),
            StringDecoder.decode(2458),
            StringDecoder.decode(2459),
            StringDecoder.decode(2460),
            StringDecoder.decode(2461),
            StringDecoder.decode(2462),
            StringDecoder.decode(2463),
            StringDecoder.decode(2464),
            StringDecoder.decode(2465),
            StringDecoder.decode(2466),
            StringDecoder.decode(2467),
            StringDecoder.decode(2468),
            StringDecoder.decode(2469),
            StringDecoder.decode(2470),
            StringDecoder.decode(2471),
            StringDecoder.decode(2472),
            StringDecoder.decode(2473),
            StringDecoder.decode(2474),
            StringDecoder.decode(2475),
            StringDecoder.decode(2476),
            StringDecoder.decode(2477),
            StringDecoder.decode(2478),
            StringDecoder.decode(2479),
            StringDecoder.decode(2480),
            StringDecoder.decode(2481),
            StringDecoder.decode(2482),
            StringDecoder.decode(2483),
            StringDecoder.decode(2484),
            StringDecoder.decode(2485),
            StringDecoder.decode(2486),
            StringDecoder.decode(2487),
            StringDecoder.decode(2488),
            StringDecoder.decode(2489),
            StringDecoder.decode(2490),
            StringDecoder.decode(2491),
            StringDecoder.decode(2492),
            StringDecoder.decode(2493),
            StringDecoder.decode(2494),
            StringDecoder.decode(2495),
            StringDecoder.decode(2496),
            StringDecoder.decode(2497),
            StringDecoder.decode(2498),
            StringDecoder.decode(2499),
            StringDecoder.decode(2500),
            StringDecoder.decode(2501),
            StringDecoder.decode(2502),
            StringDecoder.decode(2503)
    };

    /**
     * Logs adviceTag with a fixed decoded suffix appended, together with adviceMessage, through
     * d_aroundBody0, and returns the byte count Log.d reports.
     */
    private static final int d_aroundBody1$advice(String tag, String message, MobileProtectLogging logging,
            String adviceTag, String adviceMessage, AroundClosure closure) {
        return d_aroundBody0(adviceTag + StringDecoder.decode(2504), adviceMessage);
    }

    /**
     * Same as d_aroundBody1$advice, but with its own decoded suffix and logging through
     * d_aroundBody2.
     */
    private static final int d_aroundBody3$advice(String tag, String message, MobileProtectLogging logging,
            String adviceTag, String adviceMessage, AroundClosure closure) {
        return d_aroundBody2(adviceTag + StringDecoder.decode(2505), adviceMessage);
    }

    /**
     * Given a call stack, determines which class is calling the code.
     * This is the first class whose name doesn't start with a blocklisted package prefix.
     *
     * @return The name of the class invoking the stack, or an unknown-class placeholder.
     */
    public static String getInvokingClassName(StackTraceElement[] stackTrace, String sensitiveApiCalled) {
        String unknownClassName = StringDecoder.decode(2506);
        // A null or empty trace cannot name a caller, so the placeholder is returned before
        // anything else is read.
        if (stackTrace == null || stackTrace.length == 0) {
            return unknownClassName;
        }

        String packageName;
        // The package name is used only in the fallback log message below; without a host
        // application a decoded default is used.
        if (MobileProtect._hostApplication != null) {
            packageName = MobileProtect._hostApplication.getPackageName();
        } else {
            packageName = StringDecoder.decode(2507);
        }
        // Frames are scanned from index 0, which is the innermost call in Thread.getStackTrace
        // order, outward. Frames whose class matches a listed prefix are passed over until the
        // first class that matches none.
        for (int i = 0; i < stackTrace.length; i++) {
            String currentClass = stackTrace[i].getClassName();
            // The result of this check is not used
            currentClass.contains(sensitiveApiCalled);

            boolean continueLoop = false;

            for (String blocked : PACKAGE_NAMES_BLACKLIST) {
                // One exact class name is exempt from the prefix test and is returned even if it
                // starts with a listed prefix. Example: with the single prefix "a.b." and the
                // frames "a.b.X" then "c.D", the result is "c.D".
                if (currentClass.startsWith(blocked) && !currentClass.equals(StringDecoder.decode(2512))) {
                    continueLoop = true;
                    break;
                }
            }

            if (continueLoop) {
                continue;
            }

            return currentClass;
        }

        // Reached only when every frame was skipped. If the outermost frame's class contains one
        // decoded marker and no earlier frame contains another, the placeholder is returned
        // without logging; otherwise the package name is logged first. Either way the result is
        // the placeholder.
        if (stackTrace[stackTrace.length - 1].getClassName().contains(StringDecoder.decode(2508))) {
            if (!isClassPresentInTrace(stackTrace, StringDecoder.decode(2509))) {
                return unknownClassName;
            }
        }

        String message = StringDecoder.decode(2510) + packageName;
        String tag = StringDecoder.decode(2511);
        String fullMessage = TAG + message;
        d_aroundBody3$advice(tag, fullMessage, MobileProtectLogging.aspectOf(), tag, fullMessage, null);
        return unknownClassName;
    }

    /**
     * Checks whether a class whose name contains the given text is present
     * in the stack trace, leaving out its last entry.
     */
    public static boolean isClassPresentInTrace(StackTraceElement[] stackTrace, String targetClass) {
        // With no frames there is nothing to search, so the case is logged and the answer is
        // false.
        if (stackTrace == null || stackTrace.length == 0) {
            String tag = StringDecoder.decode(2513);
            String message = TAG + StringDecoder.decode(2514);
            d_aroundBody1$advice(tag, message, MobileProtectLogging.aspectOf(), tag, message, null);
            return false;
        }

        // The bound stops one short of the end, so a trace of length 1 is never searched, and a
        // match found only in the last frame gives false.
        for ( int i = 0; i < stackTrace.length - 1; i ++ ) {
            // the last entry of the call stack is skipped

            String className = stackTrace[i].getClassName();
            // This is a substring test, not a prefix or equality test, so any class name that
            // holds targetClass anywhere counts.
            if ( className.contains(targetClass) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Raw Log.d body, returning the byte count that Log.d reports.
     */
    private static final int d_aroundBody0(String tag, String message) {
        return Log.d(tag, message);
    }

    /**
     * Return a filtered list of callstack.
     */
    public static String sanitizeCallStack(StackTraceElement[] stackTrace) {
        // Each kept frame is appended as a system property value read with a decoded key, followed
        // by StackTraceElement.toString(). A trace in which every frame is filtered gives an empty
        // string, and a null array throws NullPointerException from the for-each.
        StringBuilder backtrace = new StringBuilder();

        for (StackTraceElement stackTraceElement : stackTrace) {
            String currentClass = stackTraceElement.getClassName();

            boolean continueLoop = false;
            // This uses STACKTRACE_NAMES_BLOCKLIST rather than the list used by
            // getInvokingClassName, so the two filters can drop different frames.
            for (String blocked : STACKTRACE_NAMES_BLOCKLIST) {
                if (currentClass.startsWith(blocked)) {
                    continueLoop = true;
                    break;
                }
            }

            if (continueLoop) {
                continue;
            }

            String newLine = System.getProperty(StringDecoder.decode(2515));
            backtrace.append(newLine);
            backtrace.append(stackTraceElement.toString());
        }

        return backtrace.toString();
    }

    /**
     * Raw Log.d body, returning the byte count that Log.d reports.
     */
    private static final int d_aroundBody2(String tag, String message) {
        return Log.d(tag, message);
    }
}
