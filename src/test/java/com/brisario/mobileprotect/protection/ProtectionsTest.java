/*
 * Tests single protection checks under Robolectric. recordEvents collects event types in dry run,
 * and NativeSide.calls records each native entry point that is reached; the list is cleared before
 * every test. Tests switch features on with enable, which writes into the shared MobileProtect
 * config, then call a check directly and compare the events and native calls it produced. Package,
 * settings and page-size state is set up through Robolectric shadows, and keepDryRun turns dry run
 * back on after each test so no check can end the JVM.
 */
package com.brisario.mobileprotect.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.system.OsConstants;

import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.MobileProtectTest;
import com.brisario.mobileprotect.ProcessHelperKt;
import com.brisario.mobileprotect.statuschecks.DeveloperOptions;
import com.brisario.mobileprotect.statuschecks.EmulatorCheck;
import com.brisario.mobileprotect.statuschecks.IntegrityChecks;

import host.NativeSide;
import hooks.StringDecoder;
import hooks.X;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowOs;

@RunWith(RobolectricTestRunner.class)
public class ProtectionsTest {
    /**
     * TemporaryFolder creates a fresh folder for each test, used here for the test APK, and
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void observeEvents() {
        app = RuntimeEnvironment.getApplication();
        MobileProtectTest.recordEvents(events);
        // The list is cleared so each test sees only its own native calls.
        NativeSide.calls.clear();
    }

    @After
    public void keepDryRun() {
        CrashHelper.INSTANCE.setDryRun(true);
    }

    private static void enable(String key) {
        MobileProtect._config.getIndividualConfigMap().get(key).setEnabled(true);
    }

    @Test
    public void rootCheckAsksTheNativeSideThenStopsAtItsHiddenCommand() {
        // The command is a hidden string, cannot be run here, and its failure is not caught: the
        // same failure that ends MobileProtect.init's services at this step.
        assertThrows(IOException.class, () -> RootProtection.INSTANCE.protectFromRoot(app));
        // The native root check is reached exactly once before the command fails, so no event is
        // logged.
        assertEquals("[IntegrityChecks.nativeIsRooted()]", NativeSide.calls.toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void shouldBlockFollowsTheItemsEnabledFlag() {
        // The flag starts disabled. Removing the entry altogether makes shouldBlock false again
        // instead of throwing.
        assertFalse(RootProtection.INSTANCE.getShouldBlock());
        enable(MobileProtectConfig.ROOT_DETECTION);
        assertTrue(RootProtection.INSTANCE.getShouldBlock());
        MobileProtect._config.getIndividualConfigMap().remove(MobileProtectConfig.ROOT_DETECTION);
        assertFalse(RootProtection.INSTANCE.getShouldBlock());
    }

    @Test
    public void debuggableApkIsReported() {
        // The debuggable flag starts unset, so the check returns false without an event. OR-ing in
        // FLAG_DEBUGGABLE makes it return true and log one event.
        assertFalse(DebuggerProtection.INSTANCE.checkDebugEnabledApk(app));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DebuggerProtection.INSTANCE.checkDebugEnabledApk(app));
        assertEquals(List.of(StringDecoder.decode(2304)), events);
    }

    @Test
    public void dynamicObfuscationStartsNativelyOnlyWhenEnabledOnFourKilobytePages() {
        // The feature is still disabled here, so nothing native starts even with 4096-byte pages.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        DynamicObfuscation.INSTANCE.initialize(app, MobileProtect._config);
        assertEquals("[]", NativeSide.calls.toString());
        enable(MobileProtectConfig.DYNAMIC_OBFUSCATION);
        // The feature is enabled but pages are 16384 bytes, which still starts nothing. Only
        // enabled plus 4096-byte pages calls nativeInitialize(true).
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 16384);
        DynamicObfuscation.INSTANCE.initialize(app, MobileProtect._config);
        assertEquals("[]", NativeSide.calls.toString());
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        DynamicObfuscation.INSTANCE.initialize(app, MobileProtect._config);
        assertEquals("[DynamicObfuscation.nativeInitialize(true)]", NativeSide.calls.toString());
    }

    @Test
    public void nativeMessagesAreLoggedAndHandedToTheCallback() throws Exception {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        DynamicObfuscation.INSTANCE.initialize(app, MobileProtect._config);
        List<String> heard = new CopyOnWriteArrayList<>();
        DynamicObfuscation.INSTANCE.setNativeCallback((value, message) -> heard.add(value + ":" + message));
        // onNativeMessage is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method onNativeMessage = DynamicObfuscation.class.getDeclaredMethod("onNativeMessage", int.class, String.class);
        onNativeMessage.setAccessible(true);
        for (int value = 0; value <= 3; value++) {
            onNativeMessage.invoke(null, value, "m" + value);
        }
        assertEquals(List.of("0:m0", "1:m1", "2:m2", "3:m3"), heard);
        // All four messages reach the callback, but only three events are logged, in this order.
        assertEquals(List.of(StringDecoder.decode(1785), StringDecoder.decode(1784), StringDecoder.decode(1783)), events);

        // Value 9 is not recognized, so the method throws IllegalArgumentException, which
        // reflection wraps. The callback is not called, and heard stays at 4.
        InvocationTargetException unknown = assertThrows(InvocationTargetException.class, () -> onNativeMessage.invoke(null, 9, "m9"));
        assertTrue(unknown.getCause() instanceof IllegalArgumentException);
        assertEquals(4, heard.size());
    }

    @Test
    public void adbAndDeveloperOptionsCountOnlyWhenExactlyOne() {
        // One setting is 1 and the other is 2. Only the setting at exactly 1 produces an event.
        Settings.Global.putInt(app.getContentResolver(), StringDecoder.decode(1968), 1);
        Settings.Global.putInt(app.getContentResolver(), StringDecoder.decode(1970), 2);
        DeveloperOptions.INSTANCE.runChecks(app);
        assertEquals(List.of(StringDecoder.decode(1969)), events);
    }

    @Test
    public void aListedPackageWhoseArchiveMatchesIsACheatEngine() throws Exception {
        File apk = folder.newFile("engine.apk");
        // Builds an archive with one entry. Its second line holds the matching text between other
        // characters, so the match must be found inside a line.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(StringDecoder.decode(2432)));
            String matching = StringDecoder.decode(1838) + StringDecoder.decode(3033) + StringDecoder.decode(1837) + StringDecoder.decode(3032);
            zip.write(("first line\nx" + matching + "y\n").getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo engine = new PackageInfo();
        engine.packageName = StringDecoder.decode(3032);
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = engine.packageName;
        engine.applicationInfo.sourceDir = apk.getPath();
        // Installs a package whose name is in the list and whose sourceDir points at the archive.
        shadowOf(app.getPackageManager()).installPackage(engine);
        enable(MobileProtectConfig.CHEATING_DETECTION);

        CheatingProtection.INSTANCE.protectFromCheating(app);
        // The check runs asynchronously, so the test waits for both of the events it logs.
        MobileProtectTest.awaitSize(events, 2);
        assertEquals(List.of(StringDecoder.decode(3158), StringDecoder.decode(3160)), events);
    }

    @Test
    public void checksBuiltOnHiddenMarkersFindNothingHere() {
        CloneProtection.INSTANCE.protectFromCloning(app);
        TamperProtection.INSTANCE.protectFromTampering(app);
        EmulatorCheck.performEmulatorCheck(app);
        IntegrityChecks.checkUnlockedBootloader(app);
        enable(MobileProtectConfig.RUNNING_AS_ROOT_DETECTION);
        IntegrityChecks.INSTANCE.checkRunningAsRoot(app);
        // The network-state permission's name is hidden too, so the VPN check never starts polling.
        VirtualPrivateNetwork.INSTANCE.run(app);
        // None of these checks logs an event in this environment.
        assertTrue(events.isEmpty());
    }

    @Test
    public void propertiesAreReadNativelyOnlyForNamesThatPassThePattern() {
        // A name that fails the pattern returns a fixed value without any native call.
        assertEquals(X.a(3013), ProcessHelperKt.readProp("ro.debuggable"));
        assertEquals("[]", NativeSide.calls.toString());
        // The stand-in's pattern is its own hidden id, the one name that passes it here.
        ProcessHelperKt.readProp(X.a(3003));
        assertEquals("[ProcessHelper.nativeReadProp(" + X.a(3003) + ")]", NativeSide.calls.toString());
    }

    @Test
    public void commandsGiveTheirOutputUnlessTheyWriteErrorsOrRunTooLong() {
        // When stderr is empty, the command's trimmed stdout is returned.
        assertEquals("out", ProcessHelperKt.executeSimpleCommand(new String[]{"sh", "-c", "echo out"}, 5000));
        // Any output on stderr replaces the result with a fixed value.
        assertEquals(X.a(3007), ProcessHelperKt.executeSimpleCommand(new String[]{"sh", "-c", "echo out; echo bad >&2"}, 5000));
        long start = System.nanoTime();
        // The 100 ms limit on a 5 s sleep gives "", and the 4 s bound shows the process was not
        // waited on until it ended.
        assertEquals("", ProcessHelperKt.executeSimpleCommand(new String[]{"sleep", "5"}, 100));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
    }
}
