/*
 * Robolectric tests that drive the game screen through its lifecycle and check, through the call
 * log in NativeSide.calls, what reaches the engine's bridges: startup and teardown calls,
 * controllers that arrive or leave, screen changes, text input and vibration. startScreen builds
 * and fully sets up a new activity before each test, and later lifecycle steps are pushed through
 * the same controller. A test that checks a narrow slice of the log clears it first, so the calls
 * made at startup cannot match by accident. Static fields that the activity and its helpers share
 * are read or set by reflection where no accessor is shown. Where the code under test asks the
 * system for a service or key by a hidden string that is not answered here, the tests assert the
 * resulting null or the missing effect.
 */
package com.ixvetor.myteam2k25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brisario.mobileprotect.MobileProtect;
import com.ixvetor.util.inputactivity;
import com.ixvetor.util.vcgoogleactivity;
import com.ixvetor.util.vcsystembridge;

import host.NativeSide;
import java.lang.reflect.Field;
import hooks.StringDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The controller is kept so that tests can later pause, resume, change the configuration of
     * and destroy the same activity that setup created.
     */
    private ActivityController<gameactivity> screen;
    private gameactivity activity;

    @Before
    public void startScreen() {
        // setup() runs create, start, postCreate, resume and visible, so the application and every
        // bridge attach has already happened when a test body starts.
        screen = Robolectric.buildActivity(gameactivity.class).setup();
        activity = screen.get();
    }

    /**
     * The vendor and product ids are 0x45e and 0x2e0, which print as 1118 and 736 in decimal; that
     * is why the detail lines below expect "1118, 736".
     */
    private static InputDevice device(int id, String name, int sources) {
        return new InputDevice.Builder().setId(id).setName(name).setSources(sources).setVendorId(0x45e).setProductId(0x2e0).build();
    }

    /**
     * Devices added or removed through this shadow form the device list that the activity's resume
     * scan and its listener look up.
     */
    private ShadowInputManager inputManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
    }

    @Test
    public void appStartsThroughBootstrapAndGameScreenReachesEveryBridge() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof vcapplication);
        // The log entries include app.toString(), so they match only when Bootstrap received this
        // exact application instance.
        assertTrue(NativeSide.calls.contains("Bootstrap.a(" + app + ")"));
        assertTrue(NativeSide.calls.contains("Bootstrap.b(" + app + ")"));
        // MobileProtect.init kept the application and its XML configuration.
        assertSame(app, MobileProtect._hostApplication);
        assertNotNull(MobileProtect._config);

        assertSame(activity, gameactivity.getInstance());
        // Only the fullscreen bit is tested; the window may carry other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // 6 is ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        assertEquals(6, activity.getRequestedOrientation());
        for (String call : new String[]{"vcwebbridge.initBridge()", "vcgooglebilling.attach()", "vcgooglebilling.setPurchaseStatus(0)",
                "vcsystembridge.Attach()", "VCTextBridge.initNative()"}) {
            assertTrue(call, NativeSide.calls.contains(call));
        }
        // The arguments to these two calls depend on the environment, so only the call name is
        // matched.
        assertTrue(NativeSide.calls.stream().anyMatch(c -> c.startsWith("vcbootbridge.setAssetManager(")));
        assertTrue(NativeSide.calls.stream().anyMatch(c -> c.startsWith("vcbootbridge.setSystemLanguage(")));

        // The log is cleared here so that the teardown checks see only what pause, stop and
        // destroy produce.
        NativeSide.calls.clear();
        screen.pause().stop().destroy();
        for (String call : new String[]{"vcwebbridge.deinitBridge()", "vcgooglebilling.detach()", "vcsystembridge.Detach()", "VCTextBridge.deinitNative()"}) {
            assertTrue(call, NativeSide.calls.contains(call));
        }
    }

    @Test
    public void googleActivityBridgeKeepsTheGameScreenUntilDestroyed() throws Exception {
        // mGameActivity is static and is read with get(null). It refers to the activity from
        // creation onward and goes back to null when the activity is destroyed.
        Field kept = vcgoogleactivity.class.getDeclaredField("mGameActivity");
        kept.setAccessible(true);
        assertSame(activity, kept.get(null));
        screen.pause().stop().destroy();
        assertNull(kept.get(null));
    }

    @Test
    public void resumeReportsControllersThatCameAndWentWhilePaused() {
        // Pausing first means the devices added next can be found only by the scan that resume
        // runs.
        screen.pause();
        inputManager().addInputDevice(device(5, "pad", InputDevice.SOURCE_GAMEPAD));
        inputManager().addInputDevice(device(6, "stick", InputDevice.SOURCE_JOYSTICK));
        // A keyboard source is neither gamepad nor joystick, so this device is left out of the
        // report (see the assertFalse below).
        inputManager().addInputDevice(device(7, "keyboard", InputDevice.SOURCE_KEYBOARD));
        NativeSide.calls.clear();
        screen.resume();
        assertTrue(NativeSide.calls.contains("vcbootbridge.onInputDeviceAdded(5, pad)"));
        // Each reported controller is followed by a detail line with its vendor and product ids in
        // decimal.
        assertTrue(NativeSide.calls.contains("vcbootbridge.onUpdateDeviceDetail(5, 1118, 736)"));
        assertTrue(NativeSide.calls.contains("vcbootbridge.onInputDeviceAdded(6, stick)"));
        assertFalse(NativeSide.calls.contains("vcbootbridge.onInputDeviceAdded(7, keyboard)"));

        screen.pause();
        inputManager().removeInputDevice(5);
        NativeSide.calls.clear();
        screen.resume();
        // The whole log is compared, so device 6, which is still present, is not announced again.
        // The scan reports only the change since the last resume.
        assertEquals("[vcbootbridge.onInputDeviceRemoved(5)]", NativeSide.calls.toString());
    }

    @Test
    public void deviceListenerReportsAddedChangedAndRemovedDevices() {
        // The system would call the listener; it is never registered, as the input service's name
        // is a hidden string and getSystemService gives null.
        inputManager().addInputDevice(device(9, "pad", InputDevice.SOURCE_GAMEPAD));
        // The listener is read straight from the activity's field and called by hand, in the same
        // order the system would use.
        InputManager.InputDeviceListener listener = activity.inputDeviceListener;
        NativeSide.calls.clear();
        listener.onInputDeviceAdded(9);
        listener.onInputDeviceChanged(9);
        // Id 42 was never added, so there is no device to name. The change is still reported with
        // a hidden fallback name and is not followed by a detail line.
        listener.onInputDeviceChanged(42);
        listener.onInputDeviceRemoved(9);
        // Each added or changed known device produces its event first and then a detail line.
        // Removal produces a single line.
        assertEquals("[vcbootbridge.onInputDeviceAdded(9, pad), vcbootbridge.onUpdateDeviceDetail(9, 1118, 736), "
                + "vcbootbridge.onInputDeviceChanged(9, pad), vcbootbridge.onUpdateDeviceDetail(9, 1118, 736), "
                + "vcbootbridge.onInputDeviceChanged(42, " + StringDecoder.decode(3065) + "), vcbootbridge.onInputDeviceRemoved(9)]",
                NativeSide.calls.toString());

        // Removed by the listener, so the next resume scan reports it as new again.
        screen.pause();
        NativeSide.calls.clear();
        screen.resume();
        // Removal through the listener also drops the device from the set that the resume scan
        // compares against, so the scan reports it as added again.
        assertTrue(NativeSide.calls.contains("vcbootbridge.onInputDeviceAdded(9, pad)"));
    }

    @Test
    public void screenChangesReachTheEngine() {
        // The current configuration is copied so that only the width, height and orientation set
        // below differ from it.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.screenWidthDp = 800;
        config.screenHeightDp = 400;
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        NativeSide.calls.clear();
        screen.configurationChange(config);
        // The dp sizes pass through unchanged, and 2 is Configuration.ORIENTATION_LANDSCAPE.
        assertTrue(NativeSide.calls.toString(), NativeSide.calls.contains("vcbootbridge.onConfigurationChanged(800, 400, 2)"));

        NativeSide.calls.clear();
        activity.onGlobalLayout();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // In the layout path, the sizes are the display metrics in pixels, not the configuration's
        // dp fields. The third argument is 1 here.
        assertTrue(NativeSide.calls.contains("vcbootbridge.onConfigurationChanged(" + width + ", " + height + ", 1)"));
    }

    @Test
    public void versionCodeComesFromThePackage() throws Exception {
        // The version code is changed on the shadow's live package info. getVersionCode reads it
        // at call time, so it returns 7 and not the value from build time.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 7;
        assertEquals(7, activity.getVersionCode());
    }

    @Test
    public void showInputOpensTheInputScreenAndResultCodeTwoEndsIt() {
        // The initial text "abc" and the int 12 travel as extras to the input screen, as the
        // checks below show.
        activity.showInput("Name", "abc", false, 12);
        assertTrue(activity.isInputShown());
        // No text is available while the input screen is open; getInputText stays null until a
        // result comes back.
        assertNull(activity.getInputText());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(inputactivity.class.getName(), started.intent.getComponent().getClassName());
        // The input screen is started for a result with request code 1, which the result handler
        // below answers.
        assertEquals(1, started.requestCode);
        assertEquals("abc", started.intent.getStringExtra(StringDecoder.decode(1697)));
        assertEquals(12, started.intent.getIntExtra(StringDecoder.decode(1699), 0));

        // The input screen's onCreate stops at the input-method service, whose name is a hidden
        // string (getSystemService gives null), after its text field is set up.
        ActivityController<inputactivity> inputScreen = Robolectric.buildActivity(inputactivity.class, started.intent);
        // create throws, but the controller still holds the half-built instance with its text
        // field in place.
        assertThrows(NullPointerException.class, inputScreen::create);
        inputactivity input = inputScreen.get();
        ((EditText) input.findViewById(R.id.hidden_input)).setText("abba");
        ((EditText) input.findViewById(R.id.hidden_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(input.isFinishing());
        assertEquals(2, shadowOf(input).getResultCode());
        // Robolectric does not pass a result from one activity to another, so the result is handed
        // to the game screen by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // Any returned result clears the shown flag, whether or not the text arrives.
        assertFalse(activity.isInputShown());
        // The input screen returns the text under one hidden key and the game screen reads it
        // under another, so the text does not arrive.
        assertEquals("abba", shadowOf(input).getResultIntent().getStringExtra(StringDecoder.decode(2128)));
        assertNull(activity.getInputText());
    }

    @Test
    public void vibrationBroadcastLeavesWithEffectAndStrength() {
        // The static bridge method sends a broadcast through the application and does not call the
        // vibrator directly.
        vcsystembridge.InvokeVibration(3, 40.0f);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(StringDecoder.decode(2327), sent.getAction());
        assertEquals(3, sent.getIntExtra(StringDecoder.decode(2328), 0));
        // A delta of 0 makes this an exact float comparison; 40.0 survives the trip through the
        // intent unchanged.
        assertEquals(40.0f, sent.getFloatExtra(StringDecoder.decode(2329), 0), 0);
        // The game screen's receiver listens on another hidden action and its vibrator service
        // name is hidden too, so no effect plays here.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction(StringDecoder.decode(1695))));
    }

    @Test
    public void eachVibrationEffectPlaysTheEffectItNames() throws Exception {
        // The vibrator service's name is hidden, so the test hands the system's vibrator in.
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        Field field = gameactivity.class.getDeclaredField("vibrator");
        field.setAccessible(true);
        // vibrator is a static field, so it is set with a null target.
        field.set(null, vibrator);
        // The float duration is truncated to whole milliseconds: 30.9 becomes a 30 ms vibration.
        activity.invokeVibration(1, 30.9f);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // Below one millisecond (or with no duration) nothing plays.
        activity.invokeVibration(1, 0.5f);
        // The shadow still holds the earlier 30, which shows that no vibrate call was made for
        // 0.5.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // On this SDK a predefined effect is kept as the segments of its composed form.
        int[] named = {VibrationEffect.EFFECT_TICK, VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK, VibrationEffect.EFFECT_HEAVY_CLICK};
        // Effect numbers 2 to 5 map to named[effect - 2]; for example, 3 selects EFFECT_CLICK.
        for (int effect = 2; effect <= 5; effect++) {
            activity.invokeVibration(effect, 0);
            // ShadowVibrator keeps the segments of the last effect in a static field, so that
            // field is compared with the segments of the expected predefined effect.
            assertEquals((Object) ReflectionHelpers.callInstanceMethod(VibrationEffect.createPredefined(named[effect - 2]), "getSegments"),
                    ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
        }
    }
}
