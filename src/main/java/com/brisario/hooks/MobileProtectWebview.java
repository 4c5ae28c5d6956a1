/*
 * Intercepts every void WebView method call whose name starts with load and, before the load runs,
 * reports whether the view allows file access. When the WEBVIEWS individual config is enabled, it
 * also turns that access off. It reads the host application and config from MobileProtect, finds
 * the calling class from the stack, and skips all work for callers matching the config's exception
 * list. Each return path proceeds with the original arguments, so the load call itself is left
 * unchanged.
 */
package com.brisario.hooks;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import hooks.StringDecoder;

@Aspect
public class MobileProtectWebview {
    public MobileProtectWebview() {
    }

    private static final String SECURE_WEBVIEW_INITIALIZED = null;
    private static final String SECURE_WEBVIEW_INITIALIZED_BY_MP = null;
    private static final String INSECURE_WEBVIEW_INITIALIZED = null;
    /**
     * Shared aspect instance created in the static block; it stays null if that block threw.
     */
    public static MobileProtectWebview ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        // Both steps sit in one try, so a failure is kept in ajc$initFailureCause instead of
        // failing class loading. The instance is created only if initFields returned normally.
        try {
            StringDecoder.initFields(MobileProtectWebview.class, 87);
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectWebview();
    }

    public static MobileProtectWebview aspectOf() {
        MobileProtectWebview webview = ajc$perSingletonInstance;
        if (webview == null) {
            // Reached only when static initialization failed; the stored Throwable is attached as
            // the cause.
            throw new NoAspectBoundException(StringDecoder.decode(1871), ajc$initFailureCause);
        }
        return webview;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    @Around("call(void android.webkit.WebView.load*(..))")
    public void aroundLoadFunctions(ProceedingJoinPoint joinPoint) throws Throwable {

        Application hostApp = MobileProtect._hostApplication;

        // make sure that the sdk is enabled, otherwise return early
        if (hostApp == null) {
            joinPoint.proceed(joinPoint.getArgs());
            return;
        }

        IndividualConfig webviewConfig = MobileProtect._config.getIndividualConfigMap().get(
                MobileProtectConfig.WEBVIEWS);

        // With no WEBVIEWS entry in the individual config map, it logs at debug level and lets the
        // load run with its settings untouched.
        if (webviewConfig == null) {
            Log.d(StringDecoder.decode(1873), StringDecoder.decode(1874));
            joinPoint.proceed(joinPoint.getArgs());
            return;
        }


        String callerClass = CallStackInspector.getInvokingClassName(
                Thread.currentThread().getStackTrace(),
                StringDecoder.decode(1875));

        // This is a prefix match, so any exception entry that the caller's class name starts with
        // skips both logging and hardening.
        for (String exceptionName : webviewConfig.getExceptionList()) {
            if (callerClass.startsWith(exceptionName)) {
                // Exception found.
                joinPoint.proceed(joinPoint.getArgs());
                return;
            }
        }

        // Log WebView Initialized
        HashMap<String, String> eventPayload = new HashMap<>();
        eventPayload.put(StringDecoder.decode(1876), callerClass);

        // For a call join point the target is the WebView receiving the load call, so settings are
        // read from and written to that instance.
        WebView webviewInstance = ((WebView) joinPoint.getTarget());

        // Log secure or insecure WebView event
        boolean isLocalFileAccess = webviewInstance.getSettings().getAllowFileAccess();
        boolean isAllowFileAccessFromFileURLs = webviewInstance.getSettings().getAllowFileAccessFromFileURLs();
        boolean isAllowUniversalAccessFromFileURLs = webviewInstance.getSettings().getAllowUniversalAccessFromFileURLs();

        // The view counts as secure only if all three flags are false; for example, file access on
        // with both file-URL flags off takes the insecure branch. These reads come before the
        // changes below, so the event shows the app's own settings.
        if (!isLocalFileAccess && !isAllowFileAccessFromFileURLs && !isAllowUniversalAccessFromFileURLs) {
            SdkEvent.logNewEvent(StringDecoder.decode(1877), new EventContext(eventPayload), hostApp);
        } else {
            SdkEvent.logNewEvent(StringDecoder.decode(1878), new EventContext(eventPayload), hostApp);
        }


        // Secure WebView
        if (webviewConfig.isEnabled()) {
            // The settings are changed only when the config is enabled; otherwise the advice just
            // reports. The same payload, holding only the caller class, is reused for this event.
            webviewInstance.getSettings().setAllowFileAccess(false);
            webviewInstance.getSettings().setAllowFileAccessFromFileURLs(false);
            webviewInstance.getSettings().setAllowUniversalAccessFromFileURLs(false);
            SdkEvent.logNewEvent(StringDecoder.decode(1879), new EventContext(eventPayload), hostApp);
        }

        // Proceeding last means the load runs with the settings changed above.
        joinPoint.proceed(joinPoint.getArgs());

    }

}
