/*
 * Keeps the WebView on the app's own pages: a navigation, popup or ad frame that leads to a
 * foreign URL is opened in another app, but only if the WebView was touched within the last
 * second. The touch listener that attach installs stamps lastTouchAt, and currentGesture turns
 * that stamp into a Gesture. Callers take the Gesture when a navigation, popup or frame request
 * begins, and handleExternal decides on that value later. divertSubframeDocument runs on WebView
 * threads and posts its hand-off to the main thread. On the page side, injectShimIfNeeded installs
 * SHIM only on own pages, dispatchCachedOwnHostsState sends the host list to it, and PageInterface
 * answers the shim's calls.
 */
package com.example.shortdrama;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Keeps the app's WebView on its own pages: navigations, popups and tapped ad frames that lead
 * elsewhere are opened outside the app, and only when the user has just touched the WebView.
 * Also joins AttributionNative to the page through a JavaScript interface and its shim.
 */
public final class AdLinkInterceptor {
    // How long after a touch on the WebView a navigation still counts as the user's.
    static final long GESTURE_WINDOW_MS = 1000;
    /**
     * The window property that PageInterface is registered under; SHIM is built from this same
     * constant, so both sides always agree on the name.
     */
    static final String JS_INTERFACE = "HMAttributionNative";
    /**
     * Window event name used both by the shim's listener and by dispatchCachedOwnHostsState; the
     * shim replaces ownHosts with the event's hosts, or with an empty array if it has none.
     */
    static final String OWN_HOSTS_EVENT = "hmOwnHosts";
    static final String TAG = "HMAdLink";

    /**
     * The page-side half of the JavaScript interface, as window.HMAttribution; it also keeps the
     * own-hosts state. It guards itself, so a second injection into the same page does nothing.
     */
    static final String SHIM = "(function(){if(window.HMAttribution)return;"
        + "var n=window." + JS_INTERFACE + ",waiting={},seq=0;"
        + "window.HMAttribution={ownHosts:[],"
        + "getInstallId:function(){return n.getInstallId();},"
        + "getChannel:function(){return n.getChannel();},"
        + "readClipboardOnce:function(){return new Promise(function(resolve){"
        + "var id=String(++seq);waiting[id]=resolve;n.readClipboardOnce(id);});},"
        + "_clip:function(id,text){var r=waiting[id];delete waiting[id];if(r)r(text);}};"
        + "window.addEventListener('" + OWN_HOSTS_EVENT + "',function(e){window.HMAttribution.ownHosts=e.hosts||[];});"
        + "})();";

    /** Whether the user touched the WebView just now, taken when a navigation or popup began. */
    static final class Gesture {
        /**
         * Fixed when the Gesture is made, so time that passes before a caller acts on it does not
         * change it.
         */
        final boolean user;

        Gesture(boolean user) { this.user = user; }
    }

    /**
     * Created once per interceptor from the bridge's context and activity; every page call to
     * PageInterface is forwarded to this instance.
     */
    final AttributionNative attribution;
    private final Bridge bridge;
    /**
     * Carries work from WebView threads to the main thread: the subframe hand-off and the
     * clipboard reads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // uptimeMillis of the last touch on the WebView, -1 before any; read on WebView threads too.
    private volatile long lastTouchAt = -1;
    private String ownHostsState; // built on the first dispatch, then reused

    /**
     * Reads the bridge's context and activity immediately, so both must already be set when the
     * interceptor is built.
     */
    AdLinkInterceptor(Bridge bridge) {
        this.bridge = bridge;
        attribution = new AttributionNative(bridge.getContext());
        attribution.setActivity(bridge.getActivity());
    }

    /**
     * Until this runs for a WebView, lastTouchAt stays -1 there, so every Gesture is false and the
     * page has no JS_INTERFACE object.
     */
    void attach(WebView webView) {
        // Touches are only noted, never consumed, so the page still gets them.
        webView.setOnTouchListener((v, event) -> {
            // uptimeMillis does not jump when the wall clock is changed, so the window keeps its
            // true length.
            lastTouchAt = SystemClock.uptimeMillis();
            return false;
        });
        // window.open and target=_blank reach AdChromeClient.onCreateWindow only with these.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // An injected interface is visible only to pages loaded after this call, so it must be
        // added before the app page loads.
        webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
    }

    Gesture currentGesture() {
        // The volatile field is read once, so both checks below use the same stamp.
        long at = lastTouchAt;
        // Example: a touch at 5000 ms checked at 5800 gives 800 <= 1000, a user gesture; checked
        // at 6001 it gives 1001, which is not; -1 means no touch yet.
        return new Gesture(at >= 0 && SystemClock.uptimeMillis() - at <= GESTURE_WINDOW_MS);
    }

    /**
     * Own: the app URL's host and scheme, or a host that server.allowNavigation allows, counted as
     * Bridge.launchIntent counts them.
     */
    boolean isOwnUrl(Uri url) {
        String host = url.getHost();
        // URLs without a host, such as about:blank, are never own.
        if (host == null) return false;
        Uri app = Uri.parse(bridge.getAppUrl());
        // String.valueOf turns a null scheme into "null", so equals cannot throw; the
        // allowNavigation mask is matched on the host alone, whatever the scheme.
        return (host.equals(app.getHost()) && String.valueOf(url.getScheme()).equals(app.getScheme()))
            || bridge.getAppAllowNavigationMask().matches(host);
    }

    /** Opens the URL outside the app, but only on a user gesture; an ad redirecting by itself is dropped. */
    void handleExternal(String url, String source, Gesture gesture) {
        if (!gesture.user) {
            Log.i(TAG, source + ": not opened without a user gesture");
            return;
        }
        try {
            Intent intent = url.startsWith("intent:")
                ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Started from the bridge's activity, so the intent needs no new-task flag.
            bridge.getActivity().startActivity(intent);
            Log.i(TAG, source + ": opened outside the app");
        } catch (ActivityNotFoundException | URISyntaxException e) {
            // Only two failures are caught here: no app handles the intent, or an intent: URI does
            // not parse; both are logged and the URL is dropped.
            Log.w(TAG, source + ": nothing to open it: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Called on a WebView thread. An ad frame that navigates to another host on a tap gets an
     * empty page, and its URL is opened outside the app instead; null leaves the request alone.
     */
    WebResourceResponse divertSubframeDocument(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        // A missing header map or Accept header means the request is not treated as a document.
        String accept = headers != null ? headers.get("Accept") : null;
        // The Gesture is taken here on the WebView thread and passed to the posted task, so a
        // delay before the main thread runs that task cannot let the touch expire.
        Gesture gesture = currentGesture();
        // Only HTML loads to foreign URLs right after a touch are diverted; images, scripts and
        // own-host frames pass through.
        if (!gesture.user || accept == null || !accept.contains("text/html") || isOwnUrl(request.getUrl())) {
            return null;
        }
        String url = request.getUrl().toString();
        // Runs later on the main thread; this method returns without waiting for it.
        main.post(() -> handleExternal(url, "subframe", gesture));
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    void injectShimIfNeeded(WebView view) {
        String url = view.getUrl();
        // A null URL, before anything has loaded, or a foreign page skips the shim; repeated calls
        // on one page do nothing more, because SHIM returns early once window.HMAttribution
        // exists.
        if (url != null && isOwnUrl(Uri.parse(url))) view.evaluateJavascript(SHIM, null);
    }

    /** Sends the own hosts (the app's and server.allowNavigation's) to the page's shim. */
    void dispatchCachedOwnHostsState() {
        if (ownHostsState == null) {
            JSONArray hosts = new JSONArray().put(Uri.parse(bridge.getAppUrl()).getHost());
            String[] allowed = bridge.getConfig().getAllowNavigation();
            // A null array leaves only the app host in the list.
            if (allowed != null) for (String host : allowed) hosts.put(host);
            JSObject state = new JSObject();
            state.put("hosts", hosts);
            ownHostsState = state.toString();
        }
        // The shim's listener reads e.hosts, so the key must stay "hosts".
        bridge.triggerWindowJSEvent(OWN_HOSTS_EVENT, ownHostsState);
    }

    /** What the shim calls, on a WebView thread; the clipboard text comes back through its _clip. */
    final class PageInterface {
        /**
         * Answers the shim's synchronous getInstallId directly; the tests expect a UUID string
         * that stays the same across activity restarts.
         */
        @JavascriptInterface
        public String getInstallId() { return attribution.getInstallId(); }

        /**
         * Returned straight through as well; the shim's getChannel wraps it in no Promise.
         */
        @JavascriptInterface
        public String getChannel() { return attribution.getChannel(); }

        /**
         * Returns at once with nothing; the text arrives later as window.HMAttribution._clip(id,
         * text), which resolves the Promise stored under that id. JSONObject.quote makes both
         * values JS string literals, so quotes or newlines in clipboard text stay inside the
         * string. An unknown or repeated id finds no waiting entry and does nothing.
         */
        @JavascriptInterface
        public void readClipboardOnce(String callbackId) {
            // AttributionNative's waiting callers and timers live on the main thread.
            main.post(() -> attribution.readClipboardOnce(text -> bridge.eval("window.HMAttribution._clip("
                + JSONObject.quote(callbackId) + "," + JSONObject.quote(text) + ")", null)));
        }
    }
}
