/*
 * Drives the WebView and chrome clients and the interceptor directly, then checks what the
 * activity started, what the WebView loaded or evaluated, and whether popup WebViews were
 * destroyed. touch() stamps the interceptor's touch time. idle() and idleFor advance the main
 * looper so posted hand-offs run and gesture windows or timers lapse. The shim test runs SHIM in
 * Rhino to show it sets itself up once, and the attribution test fakes the clipboard and focus
 * changes to follow readClipboardOnce from the call to the _clip script.
 */
package com.example.shortdrama;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Jobs 2-7: the clients that MainActivity sets on the WebView, and the page's attribution calls. */
public class AdLinkInterceptorTest extends AppTestBase {
    /**
     * The Accept value a browser sends for a document, which makes divertSubframeDocument treat a
     * request as HTML.
     */
    private static final Map<String, String> DOCUMENT = Map.of("Accept", "text/html,application/xhtml+xml");

    /**
     * The client that MainActivity installed, cast so its overrides can be called with hand-built
     * requests.
     */
    private AdWebViewClient client() { return (AdWebViewClient) shadowOf(webView).getWebViewClient(); }

    @Test
    public void mainFrameNavigationAwayIsCancelledAndHandedOn() {
        // An own URL is not overridden, and nothing is started.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://localhost/ep/2", true, null)));
        assertNull(startedUrl());
        touch();
        // After a touch, a foreign main-frame URL is overridden and opened outside the app as a
        // VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://ads.example.com/a", true, null)));
        assertEquals("https://ads.example.com/a", startedUrl());
    }

    @Test
    public void externalLinksOpenOnlyRightAfterATouch() {
        // No touch has happened yet in this test, so the gesture is false and nothing starts.
        interceptor.handleExternal("https://ads.example.com/a", "navigation", interceptor.currentGesture());
        assertNull(startedUrl());
        touch();
        interceptor.handleExternal("intent://open#Intent;scheme=shop;package=com.example.shop;end", "navigation",
            interceptor.currentGesture());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("shop://open", started.getDataString());
        assertEquals("com.example.shop", started.getPackage());
        // The touch no longer counts once its window has passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AdLinkInterceptor.GESTURE_WINDOW_MS + 1));
        interceptor.handleExternal("https://ads.example.com/a", "navigation", interceptor.currentGesture());
        assertNull(startedUrl());
    }

    private WebView openPopup() {
        // onCreateWindow is expected to put the popup's WebView into this transport; the test
        // reads it back from there.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // Not a dialog, a user gesture, and a result message bound to the main looper.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
            Message.obtain(new Handler(getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void popupsAreCapturedOnceAndDestroyed() {
        touch();
        WebView ad = openPopup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the gesture taken at creation still counts
        WebViewClient adClient = shadowOf(ad).getWebViewClient();
        // about:blank has no host, and the popup client lets it load.
        assertFalse(adClient.shouldOverrideUrlLoading(ad, request("about:blank", true, null)));
        assertTrue(adClient.shouldOverrideUrlLoading(ad, request("https://ads.example.com/p", true, null)));
        // The second foreign URL is still overridden, but the popup has already handed off its one
        // URL and starts nothing more.
        assertTrue(adClient.shouldOverrideUrlLoading(ad, request("https://ads.example.com/next", true, null)));
        idle();
        assertEquals("https://ads.example.com/p", startedUrl());
        // A second null read shows that exactly one activity was started.
        assertNull(startedUrl());
        assertTrue(shadowOf(ad).wasDestroyCalled());

        WebView own = openPopup();
        // A popup heading to an own URL is taken over by the main WebView, which loads that URL
        // instead.
        assertTrue(shadowOf(own).getWebViewClient().shouldOverrideUrlLoading(own, request("https://localhost/ep/3", true, null)));
        assertEquals("https://localhost/ep/3", shadowOf(webView).getLastLoadedUrl());

        WebView idle = openPopup();
        // A popup that never navigates is destroyed once ten seconds have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(idle).wasDestroyCalled());
    }

    @Test
    public void subframeDocumentIsDivertedOnlyRightAfterATouch() {
        // Without a touch, the subframe document passes through untouched (null).
        assertNull(client().shouldInterceptRequest(webView, request("https://ads.example.com/f", false, DOCUMENT)));
        touch();
        WebResourceResponse diverted = client().shouldInterceptRequest(webView, request("https://ads.example.com/f", false, DOCUMENT));
        assertEquals("text/html", diverted.getMimeType());
        // The URL opens only after the main looper runs the task that was posted.
        idle();
        assertEquals("https://ads.example.com/f", startedUrl());
    }

    @Test
    public void shimInstallsOnceAndOwnHostsAreDispatchedOncePerPage() {
        // Cleared here because launch() already recorded the scripts from the initial page load.
        RecordingWebView.scripts.clear();
        client().onPageStarted(webView, "https://localhost/", null);
        client().onPageFinished(webView, "https://localhost/");
        client().onPageFinished(webView, "https://localhost/");
        idle();
        List<String> scripts = RecordingWebView.scripts;
        // The clients inject SHIM three times for one page start and two finishes.
        assertEquals(3, Collections.frequency(scripts, AdLinkInterceptor.SHIM));
        // The own-hosts event, found by its quoted name, reaches the page only once, however many
        // finish callbacks fire.
        assertEquals(1, scripts.stream().filter(s -> s.contains("\"hmOwnHosts\"") && s.contains("localhost")).count());

        // The page runs what it was given: the shim sets itself up once.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable page = js.initStandardObjects();
            // window is the Rhino global here, and addEventListener only counts its calls.
            js.evaluateString(page, "var window = this, listeners = 0;"
                + "window.addEventListener = function () { listeners++; };", "page", 1, null);
            for (String script : scripts) if (script.equals(AdLinkInterceptor.SHIM)) js.evaluateString(page, script, "shim", 1, null);
            // One listener after several runs shows that the guard at the top of SHIM returned
            // early on every later run.
            assertEquals(1, ((Number) page.get("listeners", page)).intValue());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void attributionReachesThePage() {
        AdLinkInterceptor.PageInterface page = (AdLinkInterceptor.PageInterface) shadowOf(webView)
            .getJavascriptInterface(AdLinkInterceptor.JS_INTERFACE);
        String id = page.getInstallId();
        // Round-tripping through UUID.fromString checks that the id is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, page.getInstallId());
        // A second activity sees the same id, so the id survives a restart.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(id, ((AdLinkInterceptor.PageInterface) shadowOf(restarted.getBridge().getWebView())
            .getJavascriptInterface(AdLinkInterceptor.JS_INTERFACE)).getInstallId());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("", "HM#ep42"));
        // The reads below are queued while the window is unfocused and answered only after focus
        // returns and FOCUS_DELAY_MS passes.
        activity.onWindowFocusChanged(false);
        page.readClipboardOnce("1");
        page.readClipboardOnce("2");
        // Running the posted reads before clearing leaves only the _clip scripts to compare.
        idle();
        RecordingWebView.scripts.clear();
        activity.onWindowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AttributionNative.FOCUS_DELAY_MS));
        // Both waiting callbacks get the same text, in the order they asked.
        assertEquals(List.of("window.HMAttribution._clip(\"1\",\"HM#ep42\")", "window.HMAttribution._clip(\"2\",\"HM#ep42\")"),
            RecordingWebView.scripts);
        page.readClipboardOnce("3");
        idle();
        // A read after the clipboard was delivered gets an empty string, so the text is handed
        // over only once.
        assertEquals("window.HMAttribution._clip(\"3\",\"\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void clipboardTextPassesOnlyWithThePrefixAndWithinTheLimit() {
        // Exactly CLIP_MAX characters, the HM# prefix included, pass; one more character makes the
        // text rejected.
        String longest = "HM#" + "x".repeat(AttributionNative.CLIP_MAX - 3);
        assertEquals(longest, AttributionNative.filterClip(longest));
        assertEquals("", AttributionNative.filterClip(longest + "x"));
        // The prefix counts only at the start of the text.
        assertEquals("", AttributionNative.filterClip("ep42 HM#"));
    }
}
