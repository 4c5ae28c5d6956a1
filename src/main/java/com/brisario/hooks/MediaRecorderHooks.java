package com.brisario.hooks;

import android.app.Application;
import android.util.Log;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

/**
 * Aspect that intercepts MediaRecorder.setAudioSource, logs a monitoring event for callers not in
 * the MICROPHONE_ACCESS exception list, and replaces the source when that config is enabled.
 */
@Aspect
public class MediaRecorderHooks {

    @Around("call(void android.media.MediaRecorder.setAudioSource(int)) && args(audioSource)")
    public Object aroundOkhttpBuilderCtor(ProceedingJoinPoint pjp, int audioSource) throws Throwable {
        // This debug line is written on every intercepted call, before any config or caller check.
        Log.d(StringDecoder.decode(2946), StringDecoder.decode(2947));

        final Application applicationContext = MobileProtect._hostApplication;

        // No host application: forward the call unchanged
        if (applicationContext == null) {
            return pjp.proceed(pjp.getArgs());
        }

        final IndividualConfig individualMicrophoneConfig =
                MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.MICROPHONE_ACCESS);

        // No microphone configuration: forward the call unchanged
        if (individualMicrophoneConfig == null) {
            Log.d(StringDecoder.decode(2948), StringDecoder.decode(2949));
            return pjp.proceed(pjp.getArgs());
        }

        // Now make sure that the call was not invoked from a library in the exception list. If it was,
        // the call is allowed.
        final String callingClassName = CallStackInspector.getInvokingClassName(
                Thread.currentThread().getStackTrace(),
                StringDecoder.decode(2950)
        );
        // The rule matches the location hook: an exception entry matches when the calling class
        // name starts with it.
        for (String exception : individualMicrophoneConfig.getExceptionList()) {
            if (callingClassName.startsWith(exception)) {
                // If the call was allowed, let it pass but don't generate any notification.
                return pjp.proceed(pjp.getArgs());
            }
        }


        // One map backs both events, so the usage and restriction events report the same caller.
        HashMap<String, String> eventValues = new HashMap<>();
        eventValues.put(StringDecoder.decode(2951), StringDecoder.decode(2952));
        eventValues.put(StringDecoder.decode(2953), callingClassName);
        EventContext microphoneLegitimateUsageEventContext = new EventContext(eventValues);
        // This usage event is logged for every non-excepted caller, whether or not the restriction
        // is enabled.
        SdkEvent.logNewEvent(
                StringDecoder.decode(2954),
                microphoneLegitimateUsageEventContext,
                applicationContext
        );
        if (individualMicrophoneConfig.isEnabled()) {

            EventContext microphoneRestrictionEventContext = new EventContext(eventValues);
            SdkEvent.logNewEvent(
                    StringDecoder.decode(2955),
                    microphoneRestrictionEventContext,
                    applicationContext
            );
            // Change the audio source
            Object[] modified_args = pjp.getArgs();
            // The int is boxed into the argument array, and every other argument stays as the
            // caller passed it.
            modified_args[0] = -1;
            return pjp.proceed(modified_args);
        }

        // Forward the call if the microphone access was authorized
        return pjp.proceed(pjp.getArgs());
    }
}
