/*
 * Tests MobileProtect's entry points under Robolectric: setup from the app's XML and from a
 * configuration DSL, the user identifier, and the protection and events callbacks. Each test
 * records event types through recordEvents, which puts CrashHelper in dry run so detections reach
 * callbacks without ending the JVM. After each test both callbacks are reset and dry run is turned
 * back on, because MobileProtect's config and CrashHelper are singletons shared by every test
 * class. Other test classes reuse recordEvents, awaitSize and config.
 */
package com.brisario.mobileprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brisario.mobileprotect.model.CallbackEvent;
import com.brisario.mobileprotect.model.SdkEvent;
import com.brisario.mobileprotect.protection.CrashHelper;
import com.brisario.mobileprotect.protection.CrashHelperKt;

import hooks.StringDecoder;
import hooks.X;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileProtectTest {
    /**
     * A CopyOnWriteArrayList is used because callbacks may add to it from other threads while the
     * test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void observeEvents() {
        app = RuntimeEnvironment.getApplication();
        recordEvents(events);
        // With main-thread delivery off, callbacks do not wait for the Robolectric main looper to
        // be idled.
        CrashHelper.INSTANCE.setInvokeCallbackOnMainThread(false);
    }

    /**
     * Keeps the type of each logged event in events, under a dry run that keeps every detection
     * from terminating the test JVM.
     */
    public static void recordEvents(List<String> events) {
        CrashHelper.INSTANCE.setDryRun(true);
        // The callback returns Unit.INSTANCE because it is a Kotlin function type called from
        // Java. Setting it replaces any earlier callback, so only the given list receives events.
        SdkEvent.Companion.setAntiFraudCallback(type -> {
            events.add(type);
            return Unit.INSTANCE;
        });
    }

    @After
    public void resetCallbacks() {
        MobileProtect.resetProtectionCallback();
        MobileProtect.resetEventsCallback();
        // Dry run is switched back on in case a test turned it off, so no later test can reach a
        // real termination.
        CrashHelper.INSTANCE.setDryRun(true);
    }

    /**
     * Polls every 20 ms for up to 10 s. On timeout it returns quietly, so the caller's next
     * assertion reports the shortfall.
     */
    public static void awaitSize(List<?> list, int size) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (list.size() < size && System.nanoTime() < end) {
            Thread.sleep(20);
        }
    }

    static IndividualConfig config(String key) {
        return MobileProtect._config.getIndividualConfigMap().get(key);
    }

    @Test
    public void initFromTheAppsXmlKeepsTheDefaults() {
        // The application's start ran init with R.xml.mobileprotect, whose tags are hidden strings.
        assertSame(app, MobileProtect._hostApplication);
        // The map has one entry for each of the 29 feature keys.
        assertEquals(29, MobileProtect._config.getIndividualConfigMap().size());
        assertTrue(config(MobileProtectConfig.COVERAGE_METRICS).isEnabled());
        assertTrue(config(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS).isEnabled());
        assertFalse(config(MobileProtectConfig.ROOT_DETECTION).isEnabled());
        assertEquals(StringDecoder.decode(2986), MobileProtect._config.getMobileProtectApiKey());
    }

    @Test
    public void initFromAConfigurationObjectOverridesOnlyWhatItNames() {
        // The DSL block receives a builder c, and each feature call, such as clipboard, takes its
        // own block for that feature's settings.
        MobileProtectConfiguration configuration = MobileProtectConfigurationKt.mobileProtectConfiguration(c -> {
            c.setAuthenticationToken("token");
            c.clipboard(i -> {
                i.setEnabled(true);
                i.getExceptionList().add("com.example.Paste");
                return Unit.INSTANCE;
            });
            // An empty block still names coverage metrics, but its enabled flag stays at the
            // default.
            c.coverageMetrics(i -> Unit.INSTANCE);
            c.activityCoverageMetrics(i -> {
                i.setEnabled(false);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
        MobileProtect.init(app, configuration);

        assertEquals("token", MobileProtect._config.getMobileProtectApiKey());
        assertTrue(config(MobileProtectConfig.CLIPBOARD).isEnabled());
        assertEquals(List.of("com.example.Paste"), config(MobileProtectConfig.CLIPBOARD).getExceptionList());
        // A builder keeps its feature's default unless the block sets it.
        assertTrue(config(MobileProtectConfig.COVERAGE_METRICS).isEnabled());
        assertFalse(config(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS).isEnabled());
        // Camera is never named, so it keeps its disabled default and the map still holds all 29
        // entries.
        assertFalse(config(MobileProtectConfig.CAMERA).isEnabled());
        assertEquals(29, MobileProtect._config.getIndividualConfigMap().size());
    }

    @Test
    public void initWithoutAnyConfigurationKeepsTheEarlierOne() {
        MobileProtectConfig earlier = MobileProtect._config;
        // An InitConfig with nothing set leaves the same config object in place.
        MobileProtect.init(app, new InitConfig());
        assertSame(earlier, MobileProtect._config);
    }

    @Test
    public void userIdentifierIsKeptAndLogged() {
        MobileProtect.setUserIdentifier("player-7");
        assertEquals("player-7", MobileProtect.INSTANCE.getUserData().getUserIdentifier());
        // Setting the identifier logs exactly one event.
        assertEquals(List.of(X.a(2746)), events);
    }

    @Test
    public void protectionCallbackRunsOnADryRunDetectionAndResetStopsIt() throws Exception {
        List<String> reasons = new CopyOnWriteArrayList<>();
        // The second argument, true, is the blocking flag. Together with dry run it lets the
        // callback run when something is detected.
        MobileProtect.setProtectionCallback((reason, continuation) -> {
            reasons.add(reason);
            return Unit.INSTANCE;
        }, true);
        assertTrue(CrashHelper.INSTANCE.getDryRun());
        // In dry run, crashIfNeeded hands "rooted" to the callback instead of terminating. The
        // callback runs asynchronously, so the test waits with awaitSize.
        CrashHelper.INSTANCE.crashIfNeeded("rooted", true);
        awaitSize(reasons, 1);
        assertEquals(List.of("rooted"), reasons);

        // Without blocking or a dry run nothing happens at all.
        CrashHelper.INSTANCE.setDryRun(false);
        CrashHelper.INSTANCE.crashIfNeeded("debugger", false);
        MobileProtect.resetProtectionCallback();
        // Reset installs the shared empty callback and leaves dry run as it was, which is false
        // here.
        assertSame(CrashHelperKt.getEMPTY_SUSPENDABLE_CALLBACK(), CrashHelper.INSTANCE.getCallback());
        assertFalse(CrashHelper.INSTANCE.getDryRun());
        CrashHelper.INSTANCE.setDryRun(true);
        CrashHelper.INSTANCE.crashIfNeeded("emulator", true);
        // The fixed 1.5 s wait gives any stray asynchronous delivery time to arrive before the
        // test checks that "emulator" never reached the list.
        Thread.sleep(1500);
        assertEquals(List.of("rooted"), reasons);
    }

    @Test
    public void eventsCallbackHearsCallbackEventsUntilReset() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // false registers the callback as non-blocking.
        MobileProtect.setEventsCallback((name, continuation) -> {
            heard.add(name);
            return Unit.INSTANCE;
        }, false);
        // Only an event logged with a CallbackEvent reaches the events callback, under the name
        // "UsbDebuggingOn". The plain event goes only to the anti-fraud callback.
        SdkEvent.logNewEvent("detected", null, app, CallbackEvent.USB_DEBUGGING_ON);
        SdkEvent.logNewEvent("plain", null, app);
        awaitSize(heard, 1);
        assertEquals(List.of("UsbDebuggingOn"), heard);

        MobileProtect.resetEventsCallback();
        SdkEvent.logNewEvent("detected", null, app, CallbackEvent.DEVELOPER_OPTIONS_ON);
        Thread.sleep(1500);
        assertEquals(List.of("UsbDebuggingOn"), heard);
        // The anti-fraud callback still receives all three events, including the one logged after
        // the reset.
        assertEquals(List.of("detected", "plain", "detected"), events);
    }

    @Test
    public void forcedTelemetrySendFindsNoStoredEventsBehindTheHiddenSchema() {
        // The events table's SQL is a hidden string, so nothing is stored and nothing is sent.
        SdkEvent.logNewEvent("detected", null, app);
        // The send runs with an empty store, and the store is still empty afterwards.
        MobileProtect.INSTANCE.forceSendTelemetryEvents();
        assertTrue(com.brisario.mobileprotect.model.MobileProtectDbHandler.getInstance(app).getAllSdkEvents().isEmpty());
    }
}
