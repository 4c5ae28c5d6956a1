/*
 * Records each request passed to a Volley RequestQueue.add call in NetworkCaptureService, then
 * lets the add proceed with its original arguments. The logged data is the URL without query
 * parameters, a method name looked up from Volley's numeric method code, and a fixed decoded
 * string. The singleton is created in the static block, and aspectOf throws with the stored cause
 * if that failed.
 */
package com.brisario.hooks;

import com.android.volley.Request;
import com.brisario.mobileprotect.coverage.network.NetworkCaptureService;
import com.brisario.mobileprotect.coverage.network.NetworkCaptureServiceKt;
import com.brisario.mobileprotect.coverage.network.RequestData;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

@Aspect
public class VolleyHooks {
    public static VolleyHooks ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new VolleyHooks();
    }

    public static VolleyHooks aspectOf() {
        VolleyHooks hooks = ajc$perSingletonInstance;
        if (hooks == null) {
            throw new NoAspectBoundException(StringDecoder.decode(2365), ajc$initFailureCause);
        }
        return hooks;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private void logHttpRequest(Request<?> request) {
        String requestString = StringDecoder.decode(2366);
        // A method code missing from the map keeps the decoded default name rather than logging
        // null.
        String methodName = NetworkCaptureServiceKt.getVolleyMethodMap().get(request.getMethod());
        if (methodName != null) {
            requestString = methodName;
        }
        RequestData requestData = new RequestData(NetworkCaptureServiceKt.urlWithoutQueryParameters(request.getUrl()), requestString, StringDecoder.decode(2367));
        NetworkCaptureService.INSTANCE.logRequest(requestData);
    }

    @Around("call(com.android.volley.Request+ com.android.volley.RequestQueue.add(com.android.volley.Request+)) && args(request)")
    public Object aroundVolleyRequestQueueAdd(ProceedingJoinPoint joinPoint, Request<?> request) throws Throwable {
        // Logging comes before proceed, so a request is recorded even if add then throws.
        logHttpRequest(request);
        return joinPoint.proceed(joinPoint.getArgs());
    }
}
