/*
 * Tests for vcwebbridge, the web screen and its static entry points. Each test checks how the
 * WebViewClient callbacks and the buttons map to the status codes and events logged in
 * NativeSide.calls. open builds the screen with the extras that onCreate reads, so the page loads,
 * and the tests then call the client's callbacks directly with fake requests, errors and auth
 * handlers. The statuses seen are 0 for openWebView and closeWebView, 2 when a page starts, 1 when
 * it finishes, -3 for a failed load and -2 when the user closes the screen. Work that the screen
 * posts, such as finishing, runs only after idle() drains the main looper.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvetor.myteam2k25.R;
import com.ixvetor.myteam2k25.gameactivity;

import host.NativeSide;
import hooks.StringDecoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * The one URL is used as the page, the intent data and the cookie domain.
     */
    private static final String URL = "https://example.com/page";
    private gameactivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(gameactivity.class).setup().get();
        NativeSide.calls.clear();
    }

    /** Opens the web screen with the extras it reads itself; openWebView writes others. */
    private static ActivityController<vcwebbridge> open(String user, String password) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        // The component is named explicitly so that the intent resolves to vcwebbridge without a
        // manifest lookup.
        intent.setClassName("com.ixvetor.myteam2k25", vcwebbridge.class.getName());
        intent.putExtra(StringDecoder.decode(3278), URL)
                .putExtra(StringDecoder.decode(3280), user)
                .putExtra(StringDecoder.decode(3282), password);
        // setup() runs onCreate through onResume, so the WebView has its client and has loaded URL
        // when open returns.
        return Robolectric.buildActivity(vcwebbridge.class, intent).setup();
    }

    private static WebView webView(vcwebbridge screen) {
        return screen.findViewById(R.id.webview);
    }

    private static WebViewClient client(vcwebbridge screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    /**
     * A minimal request in which only isForMainFrame varies; the client tells main-frame failures
     * apart from subframe ones by this.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Drains tasks posted to the main looper, such as the finish that a button press or
     * closeWebView schedules.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openWebViewStartsTheWebScreenWhichStopsAtItsHiddenUrlKey() {
        assertTrue(vcwebbridge.openWebView(URL, true, "user", "secret"));
        // openWebView reports status 0 before it starts the screen.
        assertEquals("vcwebbridge.setAsyncStatus(0)", NativeSide.calls.get(0));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(vcwebbridge.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(URL), started.getData());
        assertEquals(StringDecoder.decode(194), started.getAction());
        assertEquals(URL, started.getStringExtra(StringDecoder.decode(195)));
        // The boolean true travels as the byte 1.
        assertEquals(1, started.getByteExtra(StringDecoder.decode(196), (byte) 0));
        // The screen reads the URL under another hidden key, gets null and stops in onCreate.
        assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(vcwebbridge.class, started).create());
    }

    @Test
    public void pageLoadsThroughTheWebViewAdviceAndReportsItsStatus() {
        vcwebbridge screen = open("", "").get();
        // The URL read from the extras is loaded into the WebView during create.
        assertEquals(URL, shadowOf(webView(screen)).getLastLoadedUrl());
        assertTrue(webView(screen).getSettings().getJavaScriptEnabled());

        NativeSide.calls.clear();
        client(screen).onPageStarted(webView(screen), URL, null);
        client(screen).onPageFinished(webView(screen), URL);
        // Start logs 2 and finish logs 1, in that order.
        assertEquals("[vcwebbridge.setAsyncStatus(2), vcwebbridge.setAsyncStatus(1)]", NativeSide.calls.toString());
    }

    @Test
    public void onlyMainFrameErrorsAndHttpStatusesFrom400CloseWithFailure() {
        vcwebbridge screen = open("", "").get();
        WebViewClient client = client(screen);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "lookup"; }
        };
        NativeSide.calls.clear();
        // A failure in a subframe is ignored. So is a 204 response, because only statuses from 400
        // up count.
        client.onReceivedError(webView(screen), request(false), error);
        client.onReceivedHttpError(webView(screen), request(true), new WebResourceResponse("text/html", "utf-8", 204, "No Content", null, new ByteArrayInputStream(new byte[0])));
        assertEquals("[]", NativeSide.calls.toString());
        assertFalse(screen.isFinishing());

        // A main-frame 404 finishes the screen and sets the error flag.
        client.onReceivedHttpError(webView(screen), request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        assertTrue(screen.isFinishing());
        // The error flag keeps the finished page from reporting success.
        client.onPageFinished(webView(screen), URL);
        // Only -3 is in the log; the finish callback after the error adds no status 1.
        assertEquals("[vcwebbridge.setAsyncStatus(-3)]", NativeSide.calls.toString());

        vcwebbridge other = open("", "").get();
        NativeSide.calls.clear();
        // A network error on the main frame fails the same way as an HTTP error.
        client(other).onReceivedError(webView(other), request(true), error);
        assertTrue(other.isFinishing());
        assertEquals("[vcwebbridge.setAsyncStatus(-3)]", NativeSide.calls.toString());
    }

    @Test
    public void backUndoesEachRedirectOfTheLastLoadThenCloses() {
        vcwebbridge screen = open("", "").get();
        WebView view = webView(screen);
        ShadowWebView shadowView = shadowOf(view);
        // The redirects between onPageStarted and onPageFinished are counted: /1 and /2 give two.
        client(screen).onPageStarted(view, URL, null);
        client(screen).doUpdateVisitedHistory(view, URL + "/1", false);
        client(screen).doUpdateVisitedHistory(view, URL + "/2", false);
        client(screen).onPageFinished(view, URL + "/2");
        // After the page finished, history updates no longer count.
        client(screen).doUpdateVisitedHistory(view, URL + "/3", false);
        // The shadow's goBack is counted only while canGoBack reports true.
        shadowView.setCanGoBack(true);

        screen.findViewById(R.id.button_back).performClick();
        idle();
        // A single back press steps back once for each counted redirect, giving two goBack calls,
        // and leaves the screen open.
        assertEquals(2, shadowView.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        NativeSide.calls.clear();
        // With no counted redirects left, back closes the screen. It logs event 0 with a hidden
        // value, then status -2, and clears the WebView cache.
        screen.findViewById(R.id.button_back).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("[vcwebbridge.triggerEvent(0, " + StringDecoder.decode(3273) + "), vcwebbridge.setAsyncStatus(-2)]", NativeSide.calls.toString());
        assertTrue(shadowView.wasClearCacheCalled());
    }

    @Test
    public void cancelAndSystemBackClose() {
        vcwebbridge screen = open("", "").get();
        // The cancel button closes the screen after the looper runs.
        screen.findViewById(R.id.button_cancel).performClick();
        idle();
        assertTrue(screen.isFinishing());

        vcwebbridge other = open("", "").get();
        NativeSide.calls.clear();
        other.onBackPressed();
        idle();
        assertTrue(other.isFinishing());
        // The system back does not clear the cache.
        assertFalse(shadowOf(webView(other)).wasClearCacheCalled());
        // System back reports the same -2 as the back button.
        assertTrue(NativeSide.calls.contains("vcwebbridge.setAsyncStatus(-2)"));
    }

    @Test
    public void networkNavigationLoadsThroughTheAdviceAndOtherSchemesFallThrough() {
        vcwebbridge screen = open("", "").get();
        NativeSide.calls.clear();
        // An https link returns true and the screen loads it itself. about:blank returns false, so
        // the WebView handles it. Both are logged as event 1 with the URL.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(webView(screen)).getLastLoadedUrl());
        assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "about:blank"));
        assertEquals("[vcwebbridge.triggerEvent(1, https://example.com/next), vcwebbridge.triggerEvent(1, about:blank)]", NativeSide.calls.toString());
    }

    @Test
    public void httpAuthIsAnsweredOnlyWhenBothCredentialsWereGiven() {
        List<String> answers = new ArrayList<>();
        // The handler records each answer so the test can check both what was sent and that
        // nothing else followed.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) { answers.add(username + ":" + password); }

            @Override
            public void cancel() { answers.add("cancel"); }
        };
        vcwebbridge screen = open("user", "secret").get();
        client(screen).onReceivedHttpAuthRequest(webView(screen), handler, "example.com", "realm");
        vcwebbridge anonymous = open("user", "").get();
        // With no password, the second request is cancelled rather than answered.
        client(anonymous).onReceivedHttpAuthRequest(webView(anonymous), handler, "example.com", "realm");
        // The answered request is not cancelled afterwards; the one without a password is.
        assertEquals(List.of("user:secret", "cancel"), answers);
    }

    @Test
    public void closeWebViewClosesTheOpenScreen() {
        vcwebbridge screen = open("", "").get();
        NativeSide.calls.clear();
        // closeWebView finds the open screen without a reference passed in and schedules its
        // finish, which idle() runs.
        vcwebbridge.closeWebView();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("[vcwebbridge.setAsyncStatus(0)]", NativeSide.calls.toString());
    }

    @Test
    public void cookiesAndCacheAreReadAndCleared() {
        CookieManager.getInstance().setCookie(URL, "session=1");
        assertEquals("session=1", vcwebbridge.getCookie(URL));
        vcwebbridge.clearCookie();
        // After clearCookie, getCookie returns a hidden string in place of the cookie.
        assertEquals(StringDecoder.decode(3276), vcwebbridge.getCookie(URL));

        CookieManager.getInstance().setCookie(URL, "session=2");
        vcwebbridge.clearCache();
        // clearCache also removes cookies, so the CookieManager returns null.
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void openUrlWithBrowserHandsTheUrlToAnotherApp() {
        // The URL is handed to another app through an intent that carries it as data with the
        // hidden action checked below; the web screen is not opened.
        vcwebbridge.openURLWithBrowser(URL);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse(URL), started.getData());
        assertEquals(StringDecoder.decode(3277), started.getAction());
    }
}
