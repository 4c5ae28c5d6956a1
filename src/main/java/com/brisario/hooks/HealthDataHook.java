/*
 * Gates client entry points of the Google health data library and Health Connect, based on the
 * MobileProtectConfig.HEALTH_ACCESS configuration entry. Every advice method first calls
 * shouldBlock, which checks the host application and config entry, finds the caller from the
 * stack, honours the exception list, logs an observed event, and logs a blocked event when the
 * entry is enabled. When blocked, client factories throw IllegalStateException, availability
 * checks return false and status queries return 1. Otherwise the original call proceeds with its
 * own arguments, so results are never altered on the allowed path.
 */
package com.brisario.hooks;

import android.content.Context;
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
public class HealthDataHook {
    /**
     * Returns true only after both events are logged; every earlier exit returns false and leaves
     * the intercepted call unchanged.
     */
    boolean shouldBlock() {
        final var application = MobileProtect._hostApplication;
        if (application == null) return false;

        var config = MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.HEALTH_ACCESS);
        // Without a HEALTH_ACCESS entry these hooks do nothing beyond a debug log line.
        if (config == null) {
            Log.d(N.a(2661), N.a(2662));
            return false;
        }

        // Taken inside the advice so the inspector works on the stack as it stands at the
        // intercepted call.
        String invokingClass = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), N.a(2663));

        // Build up a properties map which represents extra contextual information about the event.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(N.a(2664), invokingClass);
        properties.put(N.a(2665), N.a(2666));

        // Have we been configured to ignore this particular caller using an exception list?
        for (String exception : config.getExceptionList()) {
            // Prefix test against each entry: the entry need not equal the caller name, it may be
            // its package, and a match returns before any event is logged.
            if (invokingClass.startsWith(exception)) {
                return false;
            }
        }

        // Even if we are not performing any kind of enforcement/protection, we still log these events.
        final var context = new EventContext(properties);
        // Recorded whether or not enforcement is enabled.
        SdkEvent.logNewEvent(N.a(2667), context, application);

        // We continue to take action only if .isEnabled() has returned true.
        if (!config.isEnabled()) {
            return false;
        }

        // At this point, we know we are going to block this call.
        final var blockContext = new EventContext(properties);
        // Second event for the same call, built from the same properties as the first.
        SdkEvent.logNewEvent(N.a(2668), blockContext, application);
        return true;
    }

    /*************************************************************************************************
     *  Hooks:
     */
    @Around("call(static com.google.android.libraries.healthdata.HealthDataClient com.google.android.libraries.healthdata.HealthDataService.getClient(Context)) && args(context)")
    public Object aroundHealthDataServiceGetClient(ProceedingJoinPoint pjp, Context context) throws Throwable {
        // Throwing rather than returning null makes a caller that expects a client fail at this
        // call instead of later.
        if (shouldBlock()) {
            throw new IllegalStateException(N.a(2659));
        }

        return pjp.proceed(pjp.getArgs());
    }

    /**
     * A pointcut names one exact signature, so the four-argument overload needs its own advice; it
     * throws with a different message from the one-argument form.
     */
    @Around("call(static com.google.android.libraries.healthdata.HealthDataClient com.google.android.libraries.healthdata.HealthDataService.getClient(Context, String, String, String)) && args(context, clientName, servicePackageName, bindAction)")
    public Object aroundHealthDataServiceGetClient(ProceedingJoinPoint pjp, Context context, String clientName, String servicePackageName, String bindAction) throws Throwable {
        if (shouldBlock()) {
            throw new IllegalStateException(N.a(2660));
        }

        return pjp.proceed(pjp.getArgs());
    }

    @Around("call(static boolean androidx.health.connect.client.HealthConnectClient.isAvailable(Context, List<String>)) && args(context, providerPackageNames)")
    public Object aroundHealthConnectIsAvailable(ProceedingJoinPoint pjp, Context context, List<String> providerPackageNames) throws Throwable {
        // Returning false makes Health Connect look absent; providerPackageNames is bound but not
        // consulted.
        if (shouldBlock()) {
            return false;
        }

        return pjp.proceed(pjp.getArgs());
    }

    @Around("call(static boolean androidx.health.connect.client.HealthConnectClient.isAvailable(Context)) && args(context)")
    public Object aroundHealthConnectIsAvailable(ProceedingJoinPoint pjp, Context context) throws Throwable {
        // Same outcome for the single-argument overload, so both forms report unavailability
        // together.
        if (shouldBlock()) {
            return false;
        }

        return pjp.proceed(pjp.getArgs());
    }

    /**
     * The $default variant is the method Kotlin emits for calls that omit defaulted parameters, so
     * it needs its own advice beside getSdkStatus; (..) matches any parameter list.
     */
    @Around("call(static int androidx.health.connect.client.HealthConnectClient.Companion.getSdkStatus$default(..))")
    public Object aroundHealthConnectGetSdkStatusKotlinWithDefaultArgument(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            // HealthConnectClient.SDK_UNAVAILABLE = 1
            return 1;
        }

        // The boxed Integer returned by the advice is unboxed by AspectJ to the int the caller
        // expects.
        return pjp.proceed(pjp.getArgs());
    }

    @Around("call(int androidx.health.connect.client.HealthConnectClient.Companion.getSdkStatus(..))")
    public Object aroundHealthConnectGetSdkStatusKotlinWithoutDefaultArgument(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            // HealthConnectClient.SDK_UNAVAILABLE = 1
            return 1;
        }

        return pjp.proceed(pjp.getArgs());
    }

    /**
     * Java callers reach the static getSdkStatus on HealthConnectClient, a third entry point that
     * gets the same substitute status.
     */
    @Around("call(static int androidx.health.connect.client.HealthConnectClient.getSdkStatus(..))")
    public Object aroundHealthConnectGetSdkStatusJava(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            // HealthConnectClient.SDK_UNAVAILABLE = 1
            return 1;
        }

        return pjp.proceed(pjp.getArgs());
    }
    
    /**
     * As with getSdkStatus, getOrCreate is covered in its defaulted Kotlin, plain Kotlin and
     * static Java forms, each throwing its own message when blocked.
     */
    @Around("call(static HealthConnectClient androidx.health.connect.client.HealthConnectClient.Companion.getOrCreate$default(..))")
    public Object aroundHealthConnectGetOrCreateKotlinWithDefaultArgument(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            throw new IllegalStateException(N.a(2657));
        }

        return pjp.proceed(pjp.getArgs());
    }

    @Around("call(HealthConnectClient androidx.health.connect.client.HealthConnectClient.Companion.getOrCreate(..))")
    public Object aroundHealthConnectGetOrCreateKotlinWithoutDefaultArgument(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            throw new IllegalStateException(N.a(2658));
        }

        return pjp.proceed(pjp.getArgs());
    }

    @Around("call(static HealthConnectClient androidx.health.connect.client.HealthConnectClient.getOrCreate(..))")
    public Object aroundHealthConnectGetOrCreateJava(ProceedingJoinPoint pjp) throws Throwable {
        if (shouldBlock()) {
            // Each factory attempt calls shouldBlock again, so repeated attempts log repeated
            // events.
            throw new IllegalStateException(N.a(2656));
        }

        return pjp.proceed(pjp.getArgs());
    }
}
