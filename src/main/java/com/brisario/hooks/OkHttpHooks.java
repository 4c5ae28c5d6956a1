/*
 * Adds a MobileProtectOkhttpNetworkInterceptor to OkHttp clients made with no-argument
 * constructors. Around each OkHttpClient.Builder construction it attaches the interceptor to the
 * new builder. Around each OkHttpClient construction it builds a replacement client that carries
 * the interceptor. The singleton is created in the static block, and any failure is kept for
 * aspectOf to report.
 */
package com.brisario.hooks;

import com.brisario.mobileprotect.coverage.network.MobileProtectOkhttpNetworkInterceptor;

import okhttp3.OkHttpClient;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

@Aspect
public class OkHttpHooks {
    public static OkHttpHooks ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new OkHttpHooks();
    }

    public static OkHttpHooks aspectOf() {
        OkHttpHooks hooks = ajc$perSingletonInstance;
        if (hooks == null) {
            throw new NoAspectBoundException(StringDecoder.decode(1689), ajc$initFailureCause);
        }
        return hooks;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    @Around("call(okhttp3.OkHttpClient.Builder.new())")
    public Object aroundOkhttpBuilderCtor(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            OkHttpClient.Builder clientBuilder =
                    (OkHttpClient.Builder)joinPoint.proceed();
            clientBuilder.addNetworkInterceptor(new MobileProtectOkhttpNetworkInterceptor());
            return clientBuilder;
        } catch (Exception e) {
            // but don't crash in all other cases
            return joinPoint.proceed();
        }
    }

    @Around("call(okhttp3.OkHttpClient.new())")
    public Object aroundOkhttpBuilderCtor2(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            OkHttpClient qwe = (OkHttpClient) joinPoint.proceed();
            // A builder copied from the new client receives the interceptor, and the client built
            // from it is returned instead of the one just constructed.
            OkHttpClient.Builder clientBuilder = qwe.newBuilder();
            clientBuilder.addNetworkInterceptor(new MobileProtectOkhttpNetworkInterceptor());
            return clientBuilder.build();
        } catch (Exception e) {
            // but don't crash in all other cases
            return joinPoint.proceed();
        }
    }
}
