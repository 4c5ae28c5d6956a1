/*
 * Guards ContentResolver queries for photos, videos, contacts, calendar events and downloads. Each
 * of the three query overloads is intercepted by an around advice that asks shouldBlock about the
 * URI. The advice then either returns null in place of a Cursor or runs the original query with
 * its arguments unchanged. shouldBlock names the caller through CallStackInspector and maps the
 * URI to a QueryTypeAccess. forEvent then checks that type's config entry and exception list,
 * logging an access event for callers that are not exempt, and shouldBlock logs a further blocked
 * event when it blocks. Any other URI, a missing host application or a missing config entry lets
 * the query through.
 */
package com.brisario.hooks;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;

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
import org.aspectj.runtime.internal.AroundClosure;

import hooks.StringDecoder;

import unnamed.MobileProtectLogging;

@Aspect
public class ContentResolverHook {
    // Singleton aspect instance
    public static ContentResolverHook ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    /**
     * Static entry point that calls the private shouldBlock on the given instance, so code outside
     * the class can reach it.
     */
    public static boolean ajc$inlineAccessMethod$com_brisario_hooks_ContentResolverHook$com_brisario_hooks_ContentResolverHook$shouldBlock(ContentResolverHook hook,
            Uri uri) {
        return hook.shouldBlock(uri);
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new ContentResolverHook();
    }

    /**
     * Returns the single instance created at class load, or throws NoAspectBoundException with the
     * stored cause if that construction failed.
     */
    public static ContentResolverHook aspectOf() {
        ContentResolverHook hook = ajc$perSingletonInstance;
        if (hook == null) {
            throw new NoAspectBoundException(StringDecoder.decode(1727), ajc$initFailureCause);
        }
        return hook;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Logs adviceTag with a fixed decoded suffix appended, together with adviceMessage, through
     * d_aroundBody0.
     */
    private static final int d_aroundBody1$advice(ContentResolverHook hook, String tag, String message,
            MobileProtectLogging logging, String adviceTag, String adviceMessage, AroundClosure closure) {
        return d_aroundBody0(hook, adviceTag + StringDecoder.decode(1728), adviceMessage);
    }

    @Around(
            value = "call(android.database.Cursor android.content.ContentResolver.query(Uri, String[], Bundle, CancellationSignal)) "
                    + "&& args(uri, projection, queryArgs, cancellationSignal)")
    public Object aroundQuery(ProceedingJoinPoint point, Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) throws Throwable {
        // A blocked query yields null in place of a Cursor. ContentResolver.query may already
        // return null under its documented contract, so callers handle that result.
        if (shouldBlock(uri)) {
            return null;
        }
        return point.proceed(point.getArgs());
    }

    @Around(value = "call(android.database.Cursor android.content.ContentResolver.query(Uri, String[], String, String[], String)) "
            + "&& args(uri, projection, selection, selectionArgs, sortOrder)")
    public Object aroundQuery(ProceedingJoinPoint point, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Throwable {
        // Same decision as the Bundle overload, applied to the selection-based form.
        if (shouldBlock(uri)) {
            return null;
        }

        return point.proceed(point.getArgs());
    }

    @Around(
            value = "call(android.database.Cursor android.content.ContentResolver.query(Uri, String[], String, String[], String, CancellationSignal)) "
                    + "&& args(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)")
    public Object aroundQuery(ProceedingJoinPoint point, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) throws Throwable {
        // Same decision again, for the selection-based form that takes a CancellationSignal.
        if (shouldBlock(uri)) {
            return null;
        }

        return point.proceed(point.getArgs());
    }

    private boolean shouldBlock(Uri uri) {

        Application application = MobileProtect._hostApplication;
        if (application == null) {
            // Nothing is blocked without a host application
            return false;
        }

        HashMap<String, String> metadata = new HashMap<>();

        // The stack is captured inside the advice, so the frames above it include the code that
        // issued the query.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String invokingClassName = CallStackInspector.getInvokingClassName(stackTrace, StringDecoder.decode(1733));
        // The invoking class is stored first, so every event logged for this query carries it.
        metadata.put(StringDecoder.decode(1734), invokingClassName);

        boolean shouldBlockRequest = false;
        // A null uri throws NullPointerException on the first equals and is caught below, so it is
        // never blocked. The same holds when getPath or getAuthority returns null in the contacts
        // test.
        try {
            // Photo, video, calendar and download URIs are matched by equality. For example, an
            // images URI with "/42" appended matches none of these branches, and that query is not
            // blocked.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                shouldBlockRequest = forEvent(uri, invokingClassName, metadata, application, QueryTypeAccess.PHOTO_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                shouldBlockRequest = forEvent(uri, invokingClassName, metadata, application, QueryTypeAccess.VIDEO_ACCESS_TYPE);
            } else if ((uri.getPath().contains(StringDecoder.decode(1735)) || uri.getPath().contains(StringDecoder.decode(1736))) && uri.getAuthority().equals(StringDecoder.decode(1737))) {
                shouldBlockRequest = forEvent(uri, invokingClassName, metadata, application, QueryTypeAccess.CONTACTS_ACCESS_TYPE);
            } else if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
                shouldBlockRequest = forEvent(uri, invokingClassName, metadata, application, QueryTypeAccess.CALENDAR_ACCESS_TYPE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
                shouldBlockRequest = forEvent(uri, invokingClassName, metadata, application, QueryTypeAccess.DOWNLOAD_ACCESS_TYPE);
            }
        } catch (NullPointerException ignored) {
            // Can be thrown by getPath or getAuthority
        }

        // Blocking needs both a true verdict from forEvent and a non-null value under the checked
        // metadata key. Only then is a blocked event logged with the full metadata.
        if (shouldBlockRequest && metadata.get(StringDecoder.decode(1738)) != null) {
            EventContext eventContextBlocked = new EventContext(metadata);
            SdkEvent.logNewEvent(StringDecoder.decode(1739), eventContextBlocked, application);

            return true;
        }

        return false;
    }

    /**
     * Decides whether a query should be blocked, from the config of the given
     * access type and its exception list. Unless the invoking class is exempted,
     * the access attempt is reported.
     */
    private boolean forEvent(Uri uri, String invokingClassName, HashMap<String, String> metadata, Context application, QueryTypeAccess queryTypeAccess) {
        // The lookup is keyed by the access type's config key, such as
        // MobileProtectConfig.PHOTO_ACCESS for PHOTO_ACCESS_TYPE.
        IndividualConfig protectionToDisable = MobileProtect._config.getIndividualConfigMap().get(queryTypeAccess.mobileProtectConfigKey);
        if (protectionToDisable == null) {
            String tag = StringDecoder.decode(1729);
            String message = queryTypeAccess.mobileProtectConfigKey + StringDecoder.decode(1730);
            d_aroundBody1$advice(this, tag, message, MobileProtectLogging.aspectOf(), tag, message, null);
            // Without a config for this access type, the call is allowed
            return false;
        }


        // Exempt callers return before anything is added to the metadata or logged, so they
        // produce no access event.
        for (String exemption : protectionToDisable.getExceptionList()) {
            if (invokingClassName.startsWith(exemption)) {
                // allow this request to pass given concrete exemption has been made
                return false;
            }
        }

        // The access type's label is added only for calls that are reported.
        metadata.put(StringDecoder.decode(1731), queryTypeAccess.sensitiveApiName);
        EventContext eventContext = new EventContext(metadata);
        // The access event is logged whether or not the entry is enabled; isEnabled decides only
        // the block. Example: a photo query from a caller that is not exempt, with the
        // PHOTO_ACCESS entry enabled, logs this event and returns true, and the advice then
        // returns null.
        SdkEvent.logNewEvent(StringDecoder.decode(1732), eventContext, application);

        boolean shouldBlockRequestBasedOnConfig = protectionToDisable.isEnabled();

        return shouldBlockRequestBasedOnConfig;
    }

    /**
     * Raw Log.d body, returning the byte count that Log.d reports.
     */
    private static final int d_aroundBody0(ContentResolverHook hook, String tag, String message) {
        return Log.d(tag, message);
    }

    /**
     * Binds each guarded content category to its config key and to the label that forEvent writes
     * into event metadata.
     */
    public enum QueryTypeAccess {
        PHOTO_ACCESS_TYPE(MobileProtectConfig.PHOTO_ACCESS, "PHOTO_ACCESS"),
        VIDEO_ACCESS_TYPE(MobileProtectConfig.VIDEO_ACCESS, "VIDEO"),
        DOWNLOAD_ACCESS_TYPE(MobileProtectConfig.DOWNLOAD_ACCESS, "DOWNLOADS"),
        CALENDAR_ACCESS_TYPE(MobileProtectConfig.CALENDAR_ACCESS, "CALENDAR"),
        CONTACTS_ACCESS_TYPE(MobileProtectConfig.CONTACTS, "CONTACTS")
        ;

        final String mobileProtectConfigKey;

        final String sensitiveApiName;

        QueryTypeAccess(String mobileProtectConfigKey, String sensitiveApiName) {
            this.mobileProtectConfigKey = mobileProtectConfigKey;
            this.sensitiveApiName = sensitiveApiName;
        }
    }
}
