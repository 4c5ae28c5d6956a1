/*
 * Records each outgoing request made with HttpURLConnection by handing request details to
 * NetworkCaptureService whenever the app reads the response code or message. Logging runs before
 * the original call proceeds, and nothing is blocked or altered: each advice returns whatever the
 * intercepted method returns. The same connection is logged again on every such read.
 */
package com.brisario.hooks;

import com.brisario.mobileprotect.coverage.network.NetworkCaptureService;
import com.brisario.mobileprotect.coverage.network.NetworkCaptureServiceKt;

import java.net.HttpURLConnection;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class HttpUrlConnectionHooks {

    /**
     * Converts the connection with toRequestData and passes it to the shared
     * NetworkCaptureService.INSTANCE; an exception thrown here stops the intercepted call from
     * running.
     */
    private void logHttpRequest(HttpURLConnection httpURLConnection) {
        NetworkCaptureService.INSTANCE.logRequest(NetworkCaptureServiceKt.toRequestData(httpURLConnection));
    }

    @Around("call(int java.net.HttpURLConnection.getResponseCode())")
    public Object aroundHttpURLConnectionResponseCode(ProceedingJoinPoint pjp) throws Throwable {
        // getTarget is the connection the method was invoked on; the cast holds because this
        // pointcut only matches HttpURLConnection calls.
        logHttpRequest((HttpURLConnection) pjp.getTarget());
        return pjp.proceed();
    }

    @Around("call(String java.net.HttpURLConnection.getResponseMessage())")
    public Object aroundHttpURLConnectionResponseMessage(ProceedingJoinPoint pjp) throws Throwable {
        logHttpRequest((HttpURLConnection) pjp.getTarget());
        return pjp.proceed();
    }

    @Around("call(int java.net.HttpsURLConnection.getResponseCode())")
    public Object aroundHttpsURLConnectionResponseCode(ProceedingJoinPoint pjp) throws Throwable {
        logHttpRequest((HttpURLConnection) pjp.getTarget());
        return pjp.proceed();
    }

    @Around("call(String java.net.HttpsURLConnection.getResponseMessage())")
    public Object aroundHttpsURLConnectionResponseMessage(ProceedingJoinPoint pjp) throws Throwable {
        logHttpRequest((HttpURLConnection) pjp.getTarget());
        return pjp.proceed();
    }
}
