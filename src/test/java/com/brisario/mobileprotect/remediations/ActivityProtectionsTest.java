/*
 * Tests the protections that ActivityLifecycleCallbackManager applies to each activity, with the
 * manager registered in @Before against the shared MobileProtect config. Most tests build the host
 * activity with Robolectric, clear the events logged during creation, then advance the paused main
 * looper by one second so the delayed protections run. They then check window flags and the
 * ordered list of events. The security-provider tests instead poll the looper until the
 * installer's event or dialog appears, and the clipboard test builds its service directly.
 */
package com.brisario.mobileprotect.remediations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.WindowManager;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectTest;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.protection.CrashHelper;
import com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections.ActivityLifecycleCallbackManager;
import com.ixvetor.myteam2k25.gameactivity;

import hooks.StringDecoder;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * MobileProtect.init stops before it registers these (at the root check's hidden command), so the
 * tests register them as init would.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityProtectionsTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void register() {
        app = RuntimeEnvironment.getApplication();
        MobileProtectTest.recordEvents(events);
        ActivityLifecycleCallbackManager.initialize(app, MobileProtect._config);
    }

    private static IndividualConfig config(String key) {
        return MobileProtect._config.getIndividualConfigMap().get(key);
    }

    private gameactivity openScreen() {
        // setup drives the activity through create, start and resume. Events logged during that
        // are cleared, so only the delayed protections' events are compared.
        gameactivity screen = Robolectric.buildActivity(gameactivity.class).setup().get();
        events.clear();
        // The protections run one second after the activity is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return screen;
    }

    private static boolean secure(gameactivity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void enabledProtectionsGuardEachNewActivity() {
        config(MobileProtectConfig.TAPJACKING_PROTECTION).setEnabled(true);
        config(MobileProtectConfig.SCREENCAST_PROTECTION).setEnabled(true);
        gameactivity screen = openScreen();
        // With both features enabled, the root view filters touches when obscured and the window
        // has FLAG_SECURE.
        assertTrue(screen.getWindow().getDecorView().getRootView().getFilterTouchesWhenObscured());
        assertTrue(secure(screen));
        // Each protection logs two events, and the fifth comes from activity coverage metrics,
        // which is enabled by default.
        assertEquals(List.of(StringDecoder.decode(2092), StringDecoder.decode(2094),
                StringDecoder.decode(1713), StringDecoder.decode(1715), StringDecoder.decode(2629)), events);
        // hasActivity is completed once an activity has passed through the manager.
        assertTrue(CrashHelper.INSTANCE.getHasActivity().isCompleted());
    }

    @Test
    public void anExceptedActivityIsLeftAsItIs() {
        config(MobileProtectConfig.TAPJACKING_PROTECTION).setEnabled(true);
        config(MobileProtectConfig.SCREENCAST_PROTECTION).setEnabled(true);
        // Exception lists are matched against the activity's canonical class name.
        config(MobileProtectConfig.TAPJACKING_PROTECTION).getExceptionList().add(gameactivity.class.getCanonicalName());
        config(MobileProtectConfig.SCREENCAST_PROTECTION).getExceptionList().add(gameactivity.class.getCanonicalName());
        config(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS).setEnabled(false);
        gameactivity screen = openScreen();
        assertFalse(screen.getWindow().getDecorView().getRootView().getFilterTouchesWhenObscured());
        assertFalse(secure(screen));
        // Each protection still logs its first event but a different second one. With coverage
        // metrics off, there is no fifth event.
        assertEquals(List.of(StringDecoder.decode(2092), StringDecoder.decode(2095),
                StringDecoder.decode(1713), StringDecoder.decode(1716)), events);
    }

    @Test
    public void protectionAlreadySetByTheAppIsReportedAsTheApps() {
        gameactivity screen = Robolectric.buildActivity(gameactivity.class).setup().get();
        // The app sets both flags itself before the delayed run, so each protection logs a
        // different second event than when it sets them.
        screen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        screen.getWindow().getDecorView().getRootView().setFilterTouchesWhenObscured(true);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(StringDecoder.decode(2092), StringDecoder.decode(2093),
                StringDecoder.decode(1713), StringDecoder.decode(1714), StringDecoder.decode(2629)), events);
    }

    @Test
    public void securityProviderInstallerRunsOnResumeAndReportsPlayServicesMissing() throws Exception {
        Robolectric.buildActivity(gameactivity.class).setup();
        // Polls up to 200 times at 20 ms, about 4 s, idling the main looper each round so that
        // anything posted to it runs.
        for (int i = 0; i < 200 && !events.contains(StringDecoder.decode(2280)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains(StringDecoder.decode(2280)));
    }

    @Test
    public void anEnabledPromptAsksTheUserToUpdatePlayServices() throws Exception {
        // With provider security enabled, a dialog appears. Cancelling it still leads to the same
        // event.
        config(MobileProtectConfig.TLS_PROVIDER_SECURITY).setEnabled(true);
        Robolectric.buildActivity(gameactivity.class).setup();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowDialog.getLatestDialog().cancel();
        // Idling after the cancel runs its handling on the main looper before the event is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains(StringDecoder.decode(2280)));
    }

    @Test
    public void clipboardExpirationStopsAtItsHiddenServiceName() {
        config(MobileProtectConfig.CLIPBOARD).setEnabled(true);
        ClipboardExpirationService service = new ClipboardExpirationService(app, MobileProtect._config);
        // init with a 60,000 ms expiration throws NullPointerException in this environment instead
        // of starting.
        assertThrows(NullPointerException.class, () -> service.init(60_000));
    }
}
