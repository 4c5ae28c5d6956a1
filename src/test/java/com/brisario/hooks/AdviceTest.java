/*
 * Calls each privacy advice directly with a join point from around(), first with its config entry
 * off and then on, and checks what the advice returns, the arguments its real call received in
 * proceeded, and the event strings recorded in events. In each test that runs an advice with its
 * entry off, it still records events, and a call the enabled advice changes records one more.
 * Entries in a config's exception list, by full class name or by package, skip both the change and
 * the events. Expected strings come from StringDecoder.decode or N.a and are compared as they are.
 */
package com.brisario.hooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import hooks.StringDecoder;
import ihol.N;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.aspectj.runtime.internal.AroundClosure;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import unnamed.MobileProtectCamera;
import unnamed.MobileProtectLogging;
import unnamed.MobileProtectMediaStore;

/**
 * Each advice around its real call.
 */
public class AdviceTest extends AroundCallTestSupport {
    @Test
    public void advertisingIdIsReplacedOnlyWhenEnabledAndNotExcepted() throws Throwable {
        AdvertisingIdHook hook = AdvertisingIdHook.aspectOf();
        AdvertisingIdClient.Info real = new AdvertisingIdClient.Info("real-id", true);
        // With DEVICE_IDENTIFIERS off, the real Info comes back unchanged and one event is
        // recorded.
        assertEquals(real, hook.aroundAdvertisingId(around(null, a -> real, app), app));
        assertEquals(List.of(StringDecoder.decode(2891)), events);

        config(MobileProtectConfig.DEVICE_IDENTIFIERS).setEnabled(true);
        AdvertisingIdClient.Info substitute = (AdvertisingIdClient.Info) hook.aroundAdvertisingId(around(null, a -> real, app), app);
        assertEquals(StringDecoder.decode(2893), substitute.getId());
        assertFalse(substitute.isLimitAdTrackingEnabled());
        // Once enabled, a substitute Info with a fixed id and limit-ad-tracking off is returned,
        // and proceeded still holds one call, so the enabled advice answers without running the
        // real lookup.
        assertEquals(1, proceeded.size());

        // The exception list here holds the caller's full class name; with it the real Info
        // returns and no event is recorded.
        config(MobileProtectConfig.DEVICE_IDENTIFIERS).getExceptionList().add(caller());
        events.clear();
        assertEquals(real, hook.aroundAdvertisingId(around(null, a -> real, app), app));
        assertTrue(events.isEmpty());
        // Both logging closures ran Log.d with the logging advice's tag suffix.
        assertFalse(ShadowLog.getLogsForTag(StringDecoder.decode(2884) + StringDecoder.decode(2206)).isEmpty());
    }

    @Test
    public void contentQueriesAreReportedButTheBlockWaitsOnAHiddenKey() throws Throwable {
        ContentResolver resolver = app.getContentResolver();
        Uri photos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        config(MobileProtectConfig.PHOTO_ACCESS).setEnabled(true);
        ContentResolverHook.aspectOf().aroundQuery(around(resolver, a -> resolver.query((Uri) a[0], null, null, null, null), photos, null, null, null, null),
                photos, null, null, null, null);
        // The access is reported; the block needs a metadata key that is a hidden string, so the
        // query still runs.
        assertEquals(List.of(StringDecoder.decode(1732)), events);
        assertEquals(1, proceeded.size());

        events.clear();
        // A URI outside the media store records no event at all.
        Uri other = Uri.parse("content://com.example.notes/1");
        ContentResolverHook.aspectOf().aroundQuery(around(resolver, a -> null, other, null, null, null, null), other, null, null, null, null);
        assertTrue(events.isEmpty());
    }

    @Test
    public void microphoneSourceIsReplacedWhenEnabled() throws Throwable {
        MediaRecorder recorder = new MediaRecorder(app);
        // The microphone advice is the method named aroundOkhttpBuilderCtor, and it is created
        // with new rather than taken from aspectOf.
        MediaRecorderHooks hooks = new MediaRecorderHooks();
        Function<Object[], Object> setSource = a -> {
            recorder.setAudioSource((Integer) a[0]);
            return null;
        };
        hooks.aroundOkhttpBuilderCtor(around(recorder, setSource, MediaRecorder.AudioSource.MIC), MediaRecorder.AudioSource.MIC);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        config(MobileProtectConfig.MICROPHONE_ACCESS).setEnabled(true);
        hooks.aroundOkhttpBuilderCtor(around(recorder, setSource, MediaRecorder.AudioSource.MIC), MediaRecorder.AudioSource.MIC);
        // On, the real setAudioSource runs with -1 in place of MIC; the off call recorded one
        // event and the on call two.
        assertEquals(-1, shadowOf(recorder).getAudioSource());
        assertEquals(List.of(StringDecoder.decode(2954), StringDecoder.decode(2954), StringDecoder.decode(2955)), events);
    }

    @Test
    public void exifLocationIsWithheldWhenEnabled() throws Throwable {
        // Four bytes with no EXIF data, enough for ExifInterface to open.
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
        ExifHooks hooks = new ExifHooks();
        config(MobileProtectConfig.EXIF_LOCATION).setEnabled(true);
        // Only tags in the hidden list are checked; a tag outside it goes straight through.
        hooks.aroundGetAttribute(around(exif, a -> exif.getAttribute((String) a[0]), ExifInterface.TAG_GPS_LATITUDE), ExifInterface.TAG_GPS_LATITUDE);
        assertEquals(1, proceeded.size());
        assertTrue(events.isEmpty());
        // A tag in the list returns null without running the real call.
        assertNull(hooks.aroundGetAttribute(around(exif, a -> exif.getAttribute((String) a[0]), N.a(2365)), N.a(2365)));
        // The overload with no arguments returns {0, 0} and the one taking a float array returns
        // false; neither runs the real call, so proceeded keeps only the latitude call, and the
        // three withheld calls leave six events.
        assertArrayEquals(new double[]{0, 0}, (double[]) hooks.aroundGetAttribute(around(exif, a -> null)), 0);
        assertEquals(false, hooks.aroundGetAttribute(around(exif, a -> exif.getLatLong((float[]) a[0]), new float[2]), new float[2]));
        assertEquals(1, proceeded.size());
        assertEquals(6, events.size());
    }

    @Test
    public void healthClientsAreRefusedWhenEnabled() throws Throwable {
        HealthDataHook hook = new HealthDataHook();
        assertEquals(true, hook.aroundHealthConnectIsAvailable(around(null, a -> true, app), app));
        config(MobileProtectConfig.HEALTH_ACCESS).setEnabled(true);
        // On, isAvailable returns false, getSdkStatus returns 1 in place of the real 3, and
        // getClient throws IllegalStateException; none of the three runs the real call, as
        // proceeded keeps only the first.
        assertEquals(false, hook.aroundHealthConnectIsAvailable(around(null, a -> true, app), app));
        assertEquals(1, hook.aroundHealthConnectGetSdkStatusJava(around(null, a -> 3, app)));
        assertThrows(IllegalStateException.class, () -> hook.aroundHealthDataServiceGetClient(around(null, a -> null, app), app));
        assertEquals(1, proceeded.size());
        // The off call records one event, and each enabled call records that event plus a second
        // one.
        assertEquals(List.of(StringDecoder.decode(2667), StringDecoder.decode(2667), StringDecoder.decode(2668),
                StringDecoder.decode(2667), StringDecoder.decode(2668), StringDecoder.decode(2667), StringDecoder.decode(2668)), events);
    }

    @Test
    public void webViewFileAccessIsTurnedOffWhenEnabled() throws Throwable {
        WebView view = new WebView(app);
        // File access starts on so that the advice's change can be seen.
        view.getSettings().setAllowFileAccess(true);
        Function<Object[], Object> load = a -> {
            view.loadUrl((String) a[0]);
            return null;
        };
        MobileProtectWebview.aspectOf().aroundLoadFunctions(around(view, load, "https://example.com/"));
        assertTrue(view.getSettings().getAllowFileAccess());
        assertEquals(List.of(StringDecoder.decode(1878)), events);

        config(MobileProtectConfig.WEBVIEWS).setEnabled(true);
        MobileProtectWebview.aspectOf().aroundLoadFunctions(around(view, load, "https://example.com/next"));
        // On, file access is turned off before the load, and the load still runs with the given
        // URL, so the advice changes the settings and then proceeds.
        assertFalse(view.getSettings().getAllowFileAccess());
        assertEquals(List.of(StringDecoder.decode(1878), StringDecoder.decode(1878), StringDecoder.decode(1879)), events);
        assertEquals("https://example.com/next", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aBlockedCameraOpensButReportsItselfDisabled() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Registers camera 0 so that openCamera can reach the callback.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        List<String> heard = new ArrayList<>();
        CameraDevice.StateCallback client = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) { heard.add("opened"); }

            @Override
            public void onDisconnected(CameraDevice camera) { heard.add("disconnected"); }

            @Override
            public void onError(CameraDevice camera, int error) { heard.add("error " + error); }
        };
        // Callbacks are posted to the main looper through this handler, so none arrive until it is
        // idled.
        Handler handler = new Handler(Looper.getMainLooper());
        // Built directly and passed last, since aroundOpenCamera1 takes the camera id, callback
        // and handler as its own parameters.
        AroundClosure open = new AroundClosure(new Object[0]) {
            @Override
            public Object run(Object[] args) throws Throwable {
                cameras.openCamera((String) args[0], (CameraDevice.StateCallback) args[1], (Handler) args[2]);
                return null;
            }
        };
        MobileProtectCamera.aspectOf().aroundOpenCamera1("0", client, handler, open);
        config(MobileProtectConfig.CAMERA).setEnabled(true);
        MobileProtectCamera.aspectOf().aroundOpenCamera1("0", client, handler, open);
        shadowOf(Looper.getMainLooper()).idle();
        // The off call yields onOpened; the enabled call yields only onError with
        // ERROR_CAMERA_DISABLED.
        assertEquals(List.of("opened", "error " + CameraDevice.StateCallback.ERROR_CAMERA_DISABLED), heard);
        assertEquals(List.of(StringDecoder.decode(3167), StringDecoder.decode(3167), StringDecoder.decode(3168)), events);

        // Without a camera entry the check only logs, through the logging advice.
        MobileProtect._config.getIndividualConfigMap().remove(MobileProtectConfig.CAMERA);
        MobileProtectCamera.aspectOf().aroundOpenCamera1("0", client, handler, open);
        assertFalse(ShadowLog.getLogsForTag(StringDecoder.decode(3162) + StringDecoder.decode(2206)).isEmpty());
    }

    @Test
    public void originalImagesAreWithheldWhenEnabled() {
        MobileProtectMediaStore advice = MobileProtectMediaStore.aspectOf();
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        AroundClosure requireOriginal = new AroundClosure(new Object[0]) {
            @Override
            public Object run(Object[] args) {
                return MediaStore.setRequireOriginal((Uri) args[0]);
            }
        };
        // Off, the result is the real setRequireOriginal URI.
        assertEquals(MediaStore.setRequireOriginal(image), advice.ajc$around$MobileProtectMediaStore$1$5523cb51(image, requireOriginal));
        config(MobileProtectConfig.EXIF_LOCATION).setEnabled(true);
        // With EXIF_LOCATION on, the image URI comes back unchanged, so original bytes are not
        // requested.
        assertEquals(image, advice.ajc$around$MobileProtectMediaStore$1$5523cb51(image, requireOriginal));
        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        // A video URI still gets the real result with the entry on and records no event: only
        // three events follow the two image calls.
        assertEquals(MediaStore.setRequireOriginal(video), advice.ajc$around$MobileProtectMediaStore$1$5523cb51(video, requireOriginal));
        assertEquals(List.of(N.a(3246), N.a(3246), N.a(3247)), events);
    }

    @Test
    public void logAdviceAppendsItsTagSuffix() throws Throwable {
        MobileProtectLogging logging = MobileProtectLogging.aspectOf();
        logging.aroundAndroidUtilLogD("tag", "message", around(null, a -> Log.d((String) a[0], (String) a[1]), "tag", "message"));
        logging.aroundAndroidUtilLogE("tag", "message", around(null, a -> Log.e((String) a[0], (String) a[1]), "tag", "message"));
        // Each log advice proceeds with the real Log call, and the two entries come out at DEBUG
        // then ERROR.
        assertEquals(List.of(Log.DEBUG, Log.ERROR), ShadowLog.getLogs().stream()
                .filter(l -> l.tag.startsWith("tag")).map(l -> l.type).toList());
        // Entries exist under two differently suffixed tags, and one of them holds the original
        // message text unchanged.
        assertEquals("tag" + StringDecoder.decode(2206), ShadowLog.getLogsForTag("tag" + StringDecoder.decode(2206)).get(0).tag);
        assertEquals("message", ShadowLog.getLogsForTag("tag" + StringDecoder.decode(2202)).get(0).msg);
    }

    @Test
    public void managerLocationRequestsGetTheCoarseProviderWhenEnabled() throws Throwable {
        LocationManager manager = app.getSystemService(LocationManager.class);
        LocationHook hook = new LocationHook();
        hook.aroundGetLastKnownLocation(around(manager, a -> manager.getLastKnownLocation((String) a[0]), LocationManager.GPS_PROVIDER), LocationManager.GPS_PROVIDER);
        config(MobileProtectConfig.DEVICE_LOCATION).setEnabled(true);
        hook.aroundGetLastKnownLocation(around(manager, a -> manager.getLastKnownLocation((String) a[0]), LocationManager.GPS_PROVIDER), LocationManager.GPS_PROVIDER);
        assertEquals(LocationManager.GPS_PROVIDER, proceeded.get(0)[0]);
        // On, the real call receives a different provider in place of GPS; the off call recorded
        // two events and the on call three.
        assertEquals(StringDecoder.decode(3101), proceeded.get(1)[0]);
        assertEquals(List.of(StringDecoder.decode(2300), StringDecoder.decode(2301), StringDecoder.decode(2300), StringDecoder.decode(2301), StringDecoder.decode(2302)), events);

        // An entry naming the caller's package excepts it: the provider is kept and nothing is logged.
        config(MobileProtectConfig.DEVICE_LOCATION).getExceptionList().add(caller().substring(0, caller().lastIndexOf('.')));
        events.clear();
        hook.aroundGetLastKnownLocation(around(manager, a -> manager.getLastKnownLocation((String) a[0]), LocationManager.GPS_PROVIDER), LocationManager.GPS_PROVIDER);
        // The third real call kept GPS.
        assertEquals(LocationManager.GPS_PROVIDER, proceeded.get(2)[0]);
        assertTrue(events.isEmpty());
    }

    @Test
    public void fusedRequestsAreRebuiltAtLowPowerWhenEnabled() throws Throwable {
        config(MobileProtectConfig.DEVICE_LOCATION).setEnabled(true);
        // A precise request: high accuracy, a one-second interval, and waiting for an accurate
        // fix.
        LocationRequest precise = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).setWaitForAccurateLocation(true).build();
        new LocationHook().handleProceedFusedLocationClient(around(null, a -> null, precise, null, null), precise);
        LocationRequest sent = (LocationRequest) proceeded.get(0)[0];
        // The request passed on is rebuilt at low power without the wait, while the 1000 ms
        // interval is copied across.
        assertEquals(Priority.PRIORITY_LOW_POWER, sent.getPriority());
        assertFalse(sent.isWaitForAccurateLocation());
        assertEquals(1000, sent.getIntervalMillis());

        // For getCurrentLocation the priority argument itself is swapped for low power.
        new LocationHook().aroundFusedClientGetCurrentLocation(around(null, a -> null, Priority.PRIORITY_HIGH_ACCURACY, null), Priority.PRIORITY_HIGH_ACCURACY, null);
        assertEquals(Priority.PRIORITY_LOW_POWER, proceeded.get(1)[0]);
    }

    @Test
    public void precisionIsHighForAnyOfItsFourSigns() {
        // The coarse provider alone does not count as high accuracy; GPS does.
        assertFalse(PrecisionParameters.withProvider(StringDecoder.decode(3102)).wantsHighAccuracy());
        assertTrue(PrecisionParameters.withProvider(LocationManager.GPS_PROVIDER).wantsHighAccuracy());
        PrecisionParameters coarse = PrecisionParameters.withProvider(StringDecoder.decode(3102));
        // Each later sign is tried on a coarse base after the previous one is reset, so each
        // assertion tests a single sign: priority, then granularity 2 (1 is not high), then
        // waiting for an accurate fix.
        coarse.priority = Priority.PRIORITY_HIGH_ACCURACY;
        assertTrue(coarse.wantsHighAccuracy());
        coarse.priority = Priority.PRIORITY_LOW_POWER;
        coarse.granularity = 2;
        assertTrue(coarse.wantsHighAccuracy());
        coarse.granularity = 1;
        coarse.waitForAccurateLocation = true;
        assertTrue(coarse.wantsHighAccuracy());
    }

    @Test
    public void callStackInspectorTakesTheFirstFrameAndSkipsTheLastWhenSearching() {
        StackTraceElement[] stack = {
                new StackTraceElement("com.example.Caller", "run", "Caller.java", 1),
                new StackTraceElement("com.example.Middle", "run", "Middle.java", 2),
                new StackTraceElement("com.example.Last", "run", "Last.java", 3)};
        // getInvokingClassName returns the first frame's class, and an empty stack gives a fixed
        // fallback string.
        assertEquals("com.example.Caller", CallStackInspector.getInvokingClassName(stack, "api"));
        assertEquals(StringDecoder.decode(2506), CallStackInspector.getInvokingClassName(new StackTraceElement[0], "api"));
        // isClassPresentInTrace finds Middle from its simple name but never looks at the last
        // frame, so Last is not found; a null stack gives false.
        assertTrue(CallStackInspector.isClassPresentInTrace(stack, "Middle"));
        assertFalse(CallStackInspector.isClassPresentInTrace(stack, "Last"));
        assertFalse(CallStackInspector.isClassPresentInTrace(null, "Middle"));
    }
}
