/*
 * Tests for the static entry points on vcsystembridge that the engine calls: storage, directories,
 * proxy, store links, app review, user id, locale, refresh rate and system dialogs. A game
 * activity is built before each test because the bridge works through the game screen it holds;
 * the last test clears that reference to reach the path with no screen. The log is cleared after
 * startup so that whole-log comparisons see only the test's own calls, and the system properties
 * read for the proxy are cleared after each test so they do not carry into the next.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.content.DialogInterface;

import com.ixvetor.myteam2k25.gameactivity;

import host.NativeSide;
import hooks.StringDecoder;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SystemBridgeTest {
    private gameactivity game;

    @Before
    public void startGame() {
        // Building the activity is what gives the bridge its game screen; without it, calls such
        // as GotoAppStore would have no activity to start from.
        game = Robolectric.buildActivity(gameactivity.class).setup().get();
        NativeSide.calls.clear();
    }

    @After
    public void clearProperties() {
        // Keys 2316 to 2319 inclusive are the four property names the proxy lookup reads.
        for (int key = 2316; key <= 2319; key++) {
            System.clearProperty(StringDecoder.decode(key));
        }
    }

    private void resolvable(String prefix) {
        // The package manager answers only this exact intent, the hidden action with prefix +
        // "app" as data. The activity it returns is "store.Main".
        Intent intent = new Intent(StringDecoder.decode(2325), Uri.parse(prefix + "app"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void diskSpaceIsBlocksTimesBlockSize() {
        // The arguments are blockCount 1000, freeBlocks 600 and availableBlocks 500. Available
        // space uses the 500, not the 600 free blocks, so it is 500 * BLOCK_SIZE, and the total is
        // 1000 * BLOCK_SIZE.
        ShadowStatFs.registerStats("/data/games", 1000, 600, 500);
        assertEquals(500L * ShadowStatFs.BLOCK_SIZE, vcsystembridge.GetAvailableDiskSpace("/data/games"));
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, vcsystembridge.GetTotalDiskSpace("/data/games"));
    }

    @Test
    public void cacheAndStorageDirectories() {
        assertEquals(game.getExternalCacheDir().getAbsolutePath(), vcsystembridge.GetExternalCacheDir());
        // The mounted state it compares with is a hidden string, so it answers its fallback.
        assertEquals(StringDecoder.decode(2313), vcsystembridge.GetExternalStorageDir());
    }

    @Test
    public void proxyIsHostSeparatorPort() {
        // The default value is a hidden string (the stand-in's is not empty), so an unset pair
        // already counts as complete and the fallback pair is never read here.
        System.setProperty(StringDecoder.decode(2316), "proxy.local");
        // The result is host, then a separator, then port: "proxy.local", the hidden separator,
        // then "8080".
        System.setProperty(StringDecoder.decode(2317), "8080");
        assertEquals("proxy.local" + StringDecoder.decode(2314) + "8080", vcsystembridge.GetNetworkProxy());
    }

    @Test
    public void appStoreOpensThePrimaryLinkElseTheFallbackElseNothing() {
        vcsystembridge.GotoAppStore("app");
        // With no matching activity registered, nothing is started and the call does not throw.
        assertNull(shadowOf(game).getNextStartedActivity());

        // With only this link resolvable, the bridge opens it.
        resolvable(StringDecoder.decode(2326));
        vcsystembridge.GotoAppStore("app");
        assertEquals(Uri.parse(StringDecoder.decode(2326) + "app"), shadowOf(game).getNextStartedActivity().getData());

        // Once this link resolves too, it is the one opened, so it takes precedence over the link
        // registered above.
        resolvable(StringDecoder.decode(2324));
        vcsystembridge.GotoAppStore("app");
        assertEquals(Uri.parse(StringDecoder.decode(2324) + "app"), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void appReviewRequestWithoutThePlayStoreLaunchesNothing() {
        vcsystembridge.RequestAppReview();
        // The review request posts its work to the main looper, so the looper is idled before
        // checking that no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void uniqueUserIdIsAUuidKeptForTheProcess() {
        String id = vcsystembridge.GetUniqueUserId();
        // The id has the lowercase 8-4-4-4-12 hex form of a UUID string.
        assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        // A second call returns the same id and does not generate a new one.
        assertEquals(id, vcsystembridge.GetUniqueUserId());
    }

    @Test
    public void languageAndDeviceName() {
        assertEquals(Locale.getDefault().getLanguage(), vcsystembridge.GetPreferedLanguages());
        assertEquals(Build.MODEL, vcsystembridge.GetDeviceName());
    }

    @Test
    public void refreshRateCallsStopAtTheHiddenWindowServiceName() {
        // getSystemService gives null for the hidden name, before the display modes are read.
        assertThrows(NullPointerException.class, () -> vcsystembridge.IsRefreshRateSupported(60f));
        assertThrows(NullPointerException.class, vcsystembridge::GetRefreshRate);
        assertThrows(NullPointerException.class, () -> vcsystembridge.SetRefreshRate(90f));
    }

    @Test
    public void dialogReportsThePressedButtonsLabel() throws Exception {
        // The dialog does not exist as soon as the call returns. The loop idles the main looper
        // every 10 ms, for up to 200 rounds (about two seconds), until one shows up.
        vcsystembridge.ShowSystemDialog("Title", "Message", "Yes", "No");
        AlertDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        NativeSide.calls.clear();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label of the pressed button ("No") is passed to SetDialogResult, not its index.
        assertEquals("[vcsystembridge.SetDialogResult(No)]", NativeSide.calls.toString());

        // The shadow's dialog record is reset so that getLatestAlertDialog returns the dialog
        // built next.
        ShadowAlertDialog.reset();
        NativeSide.calls.clear();
        // The Internal variant builds the dialog straight away, so no polling is needed. With an
        // empty negative label, the negative button is not made visible.
        vcsystembridge.ShowSystemDialogInternal("Title", "Message", "Ok", "");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[vcsystembridge.SetDialogResult(Ok)]", NativeSide.calls.toString());
    }

    @Test
    public void dialogWithoutAGameScreenAnswersAtOnce() throws Exception {
        Field activity = vcsystembridge.class.getDeclaredField("mGameActivity");
        activity.setAccessible(true);
        // The static field is set to null, so the bridge has no game screen to show a dialog on.
        activity.set(null, null);
        vcsystembridge.ShowSystemDialog("Title", "Message", "Yes", "No");
        // With no screen, the bridge answers at once with a hidden label instead of waiting for a
        // button press.
        assertEquals("[vcsystembridge.SetDialogResult(" + StringDecoder.decode(2332) + ")]", NativeSide.calls.toString());
    }
}
