/*
 * Intercepts the app's location calls to Android's LocationManager and Google Play services'
 * FusedLocationProviderClient, and can lower the accuracy they ask for. Each advice builds a
 * PrecisionParameters from the call's provider, priority or request and passes it to
 * downgradeParametersIfNeeded. That method uses checkEvent to find the calling class and log a
 * usage event unless the class is exempt, then logs more events and swaps in default parameters
 * when high accuracy is asked and the location config is enabled. The advice writes the result
 * into the call's first argument and proceeds. The host application and configuration are read
 * from MobileProtect's static fields on every call.
 */
package com.brisario.hooks;

import android.app.Application;
import android.app.PendingIntent;
import android.location.LocationListener;
import android.os.Looper;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

@Aspect
public class LocationHook {

    /**
     * Check if the calling class is in the exception list of the device location configuration,
     * and if not, log a monitoring event for the call.
     *
     * @return HashMap containing logging info (null if there is no host application or configuration,
     * or if the calling class is in the exception list)
     */
    HashMap<String, String> checkEvent() {
        // Without a host application no event can be logged, so null tells the caller to leave the
        // parameters untouched.
        final Application applicationContext = MobileProtect._hostApplication;
        if (applicationContext == null) {
            return null;
        }
        // The device location entry is looked up on every call, so configuration changes apply to
        // the next intercepted request.
        final IndividualConfig individualLocationConfig =
                MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.DEVICE_LOCATION);

        if (individualLocationConfig == null) {
            Log.d(
                    StringDecoder.decode(2296),
                    StringDecoder.decode(2297));
            return null;
        }


        // Now make sure that the call was not invoked from a library in the exception list. If it was,
        // the call is allowed.
        final String callingClassName = CallStackInspector.getInvokingClassName(
                Thread.currentThread().getStackTrace(),
                StringDecoder.decode(2298)
        );
        // The map is built before the exception check because it is returned to
        // downgradeParametersIfNeeded, which reuses it as the context of its own events so that
        // all of them carry the calling class.
        HashMap<String, String> hookHashMap = new HashMap<>();
        hookHashMap.put(StringDecoder.decode(2299), callingClassName);
        // An exception entry matches when the calling class name starts with it, so an entry may
        // name the full class or its package. An empty exception list never matches, and the
        // event is always logged.
        for(String exception: individualLocationConfig.getExceptionList()) {
            if(callingClassName.startsWith(exception)) {
                // Null here has the same effect as a missing configuration: no event is logged and
                // the caller keeps its original parameters.
                return null;
            }
        }
        EventContext context = new EventContext(hookHashMap);
        // This usage event is logged for every non-exempt call, whatever accuracy was requested.
        SdkEvent.logNewEvent(
                StringDecoder.decode(2300),
                context,
                applicationContext
        );
        return hookHashMap;
    }

    /**
     * Check if the call is allowed, generate events accordingly, and return the downgrades
     * parameters to use if needed
     *
     * @param parameters Parameters of the given function call
     * @return The corrected parameters to use
     */
    PrecisionParameters downgradeParametersIfNeeded(
            PrecisionParameters parameters
    ) {
        // The lookup is repeated here because checkEvent returns only the event map, not the
        // configuration it found.
        final IndividualConfig individualConfig =   MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.DEVICE_LOCATION);
        final HashMap<String, String> result = checkEvent();
        // Null covers a missing host application, a missing configuration and an exempt caller,
        // and all three pass the request through unchanged.
        if (result == null) {
            return parameters;
        }

        // Only requests that ask for high accuracy go further, so a low-accuracy request gets just
        // the usage event from checkEvent.
        boolean needsFixing = parameters.wantsHighAccuracy();
        if (needsFixing) {
            EventContext context = new EventContext(result);
            SdkEvent.logNewEvent(
                    StringDecoder.decode(2301),
                    context,
                    MobileProtect._hostApplication
            );
            // individualConfig cannot be null here, because checkEvent returns a map only after
            // the same lookup has found a configuration. When the config is disabled,
            // high-accuracy use is still reported but the request is left as it was.
            boolean shouldDowngrade = individualConfig.isEnabled();
            if (shouldDowngrade) {
                EventContext blockContext = new EventContext(result);
                SdkEvent.logNewEvent(
                        StringDecoder.decode(2302),
                        blockContext,
                        MobileProtect._hostApplication
                );

                // Replace the parameters with empty already-downgraded ones
                parameters = new PrecisionParameters();
            }
        }
        return parameters;
    }

    /**
     * Each LocationManager overload passes only its provider to handleProceedLocationManager. The
     * listener, looper, executor, intent or request arguments are passed through unchanged.
     */
    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, long, float, LocationListener)) && args(provider, minTimeMs, minDistanceM, listener)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, long minTimeMs, float minDistanceM, LocationListener listener) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, long, float, LocationListener, Looper)) && args(provider, minTimeMs, minDistanceM, listener, looper)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, long minTimeMs, float minDistanceM, LocationListener listener, Looper looper) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, long, float, Executor, LocationListener)) && args(provider, minTimeMs, minDistanceM, executor, listener)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, long minTimeMs, float minDistanceM, java.util.concurrent.Executor executor, LocationListener listener) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, long, float, PendingIntent)) && args(provider, minTimeMs, minDistanceM, pendingIntent)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, long minTimeMs, float minDistanceM, PendingIntent pendingIntent) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    /**
     * Here the caller's android.location.LocationRequest is not rebuilt, and only the provider
     * string in the first argument can change.
     */
    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, LocationRequest, Executor, LocationListener)) && args(provider, locationRequest, executor, listener)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, android.location.LocationRequest locationRequest, java.util.concurrent.Executor executor, LocationListener listener) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.requestLocationUpdates(String, LocationRequest, PendingIntent)) && args(provider, locationRequest, pendingIntent)")
    public Object aroundRequestLocationUpdates(ProceedingJoinPoint pjp, String provider, android.location.LocationRequest locationRequest, PendingIntent pendingIntent) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.getCurrentLocation(String, CancellationSignal, Executor, Consumer<Location>)) && args(provider, cancellationSignal, executor, consumer)")
    public Object aroundGetCurrentLocation(ProceedingJoinPoint pjp, String provider, android.os.CancellationSignal cancellationSignal, java.util.concurrent.Executor executor, java.util.function.Consumer<android.location.Location> consumer) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    @Around("call(void android.location.LocationManager.getCurrentLocation(String, LocationRequest, CancellationSignal, Executor, Consumer<Location>)) && args(provider, locationRequest, cancellationSignal, executor, consumer)")
    public Object aroundGetCurrentLocation(ProceedingJoinPoint pjp, String provider, android.location.LocationRequest locationRequest, android.os.CancellationSignal cancellationSignal, java.util.concurrent.Executor executor, java.util.function.Consumer<android.location.Location> consumer) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    /**
     * getLastKnownLocation returns a Location rather than void, and the advice returns whatever
     * proceed yields, so the caller receives that value.
     */
    @Around("call(android.location.Location android.location.LocationManager.getLastKnownLocation(String)) && args(provider)")
    public Object aroundGetLastKnownLocation(ProceedingJoinPoint pjp, String provider) throws Throwable {
        return handleProceedLocationManager(pjp, provider);
    }

    /**
     * The five fused requestLocationUpdates overloads all take the request as their first
     * argument. That is the slot handleProceedFusedLocationClient overwrites.
     */
    @Around("call(Task<Void> com.google.android.gms.location.FusedLocationProviderClient.requestLocationUpdates(com.google.android.gms.location.LocationRequest, PendingIntent)) && args(request, pendingIntent)")
    public Object aroundFusedClientRequestLocationUpdates1(ProceedingJoinPoint pjp, LocationRequest request, PendingIntent pendingIntent) throws Throwable {
        return handleProceedFusedLocationClient(pjp, request);
    }

    @Around("call(Task<Void> com.google.android.gms.location.FusedLocationProviderClient.requestLocationUpdates(com.google.android.gms.location.LocationRequest, com.google.android.gms.location.LocationCallback, Looper)) && args(request, callback, looper)")
    public Object aroundFusedClientRequestLocationUpdates2(ProceedingJoinPoint pjp, LocationRequest request, LocationCallback callback, Looper looper) throws Throwable {
        return handleProceedFusedLocationClient(pjp, request);
    }

    @Around("call(Task<Void> com.google.android.gms.location.FusedLocationProviderClient.requestLocationUpdates(com.google.android.gms.location.LocationRequest, com.google.android.gms.location.LocationListener, Looper)) && args(request, listener, looper)")
    public Object aroundFusedClientRequestLocationUpdates3(ProceedingJoinPoint pjp, LocationRequest request, com.google.android.gms.location.LocationListener listener, Looper looper) throws Throwable {
        return handleProceedFusedLocationClient(pjp, request);
    }

    @Around("call(Task<Void> com.google.android.gms.location.FusedLocationProviderClient.requestLocationUpdates(com.google.android.gms.location.LocationRequest, Executor, com.google.android.gms.location.LocationCallback)) && args(request, executor, callback)")
    public Object aroundFusedClientRequestLocationUpdates4(ProceedingJoinPoint pjp, LocationRequest request, java.util.concurrent.Executor executor, LocationCallback callback) throws Throwable {
        return handleProceedFusedLocationClient(pjp, request);
    }

    @Around("call(Task<Void> com.google.android.gms.location.FusedLocationProviderClient.requestLocationUpdates(com.google.android.gms.location.LocationRequest, Executor, com.google.android.gms.location.LocationListener)) && args(request, executor, listener)")
    public Object aroundFusedClientRequestLocationUpdates5(ProceedingJoinPoint pjp, LocationRequest request, java.util.concurrent.Executor executor, com.google.android.gms.location.LocationListener listener) throws Throwable {
        return handleProceedFusedLocationClient(pjp, request);
    }

    @Around("call(Task<Location> com.google.android.gms.location.FusedLocationProviderClient.getCurrentLocation(int, CancellationToken)) && args(priority, token)")
    public Object aroundFusedClientGetCurrentLocation(ProceedingJoinPoint pjp, int priority, com.google.android.gms.tasks.CancellationToken token) throws Throwable {
        // The bare priority int is the only accuracy setting in this overload, so only the
        // priority is carried back.
        PrecisionParameters parameters = PrecisionParameters.withPriority(priority);
        parameters = downgradeParametersIfNeeded(parameters);

        Object[] modifiedArgs = pjp.getArgs();
        // The priority is boxed into the argument array, and the callee sees the downgraded value
        // when a downgrade happened and the caller's value otherwise.
        modifiedArgs[0] = parameters.priority;
        return pjp.proceed(modifiedArgs);
    }

    @Around("call(Task<Location> com.google.android.gms.location.FusedLocationProviderClient.getCurrentLocation(com.google.android.gms.location.CurrentLocationRequest, CancellationToken)) && args(request, token)")
    public Object aroundFusedClientGetCurrentLocation2(ProceedingJoinPoint pjp, CurrentLocationRequest request, com.google.android.gms.tasks.CancellationToken token) throws Throwable {
        PrecisionParameters parameters = PrecisionParameters.withCurrentLocationRequest(request);
        parameters = downgradeParametersIfNeeded(parameters);

        // The builder starts from the caller's request, so fields not set here keep the caller's
        // values and only priority and granularity are taken from the parameters.
        CurrentLocationRequest.Builder builder = new CurrentLocationRequest.Builder(request);
        CurrentLocationRequest newRequest = builder
                .setPriority(parameters.priority)
                .setGranularity(parameters.granularity)
                .build();

        // getArgs returns the call's arguments in order, and index 0 is the request, so the
        // cancellation token is passed on as the caller gave it.
        Object[] modifiedArgs = pjp.getArgs();
        modifiedArgs[0] = newRequest;
        return pjp.proceed(modifiedArgs);
    }

    /**
     * This is the shared path for the fused requestLocationUpdates advice. It reads precision
     * settings from the caller's LocationRequest, lets downgradeParametersIfNeeded decide, and
     * rebuilds the request before proceeding.
     */
    Object handleProceedFusedLocationClient(ProceedingJoinPoint joinPoint, LocationRequest request) throws Throwable {
        PrecisionParameters parameters = PrecisionParameters.withLocationRequest(request);
        parameters = downgradeParametersIfNeeded(parameters);

        // Copying the caller's request keeps its interval and other settings. Priority,
        // granularity and the wait-for-accurate-location flag are always overwritten, even when no
        // downgrade happened, so they come back as PrecisionParameters read them.
        LocationRequest.Builder builder = new LocationRequest.Builder(request);
        request = builder
                .setPriority(parameters.priority)
                .setGranularity(parameters.granularity)
                .setWaitForAccurateLocation(parameters.waitForAccurateLocation)
                .build();

        Object[] modifiedArgs = joinPoint.getArgs();
        modifiedArgs[0] = request;
        return joinPoint.proceed(modifiedArgs);
    }

    /**
     * The shared path for every LocationManager advice. The provider string is the only value
     * checked and possibly replaced.
     */
    Object handleProceedLocationManager(ProceedingJoinPoint pjp, String provider) throws Throwable {
        PrecisionParameters parameters = PrecisionParameters.withProvider(provider);
        parameters = downgradeParametersIfNeeded(parameters);

        Object[] modifiedArgs = pjp.getArgs();
        // The provider is always the first argument in every intercepted LocationManager
        // signature, so index 0 is overwritten with the provider that PrecisionParameters ended up
        // with.
        modifiedArgs[0] = parameters.provider;
        return pjp.proceed(modifiedArgs);
    }
}
