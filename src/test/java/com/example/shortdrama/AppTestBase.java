/*
 * Shared setup for the Robolectric tests. Each test starts a fresh MainActivity with a WebView
 * package set, and gets the activity, its bridge's WebView and the interceptor held by the
 * HMAdLink plugin. RecordingWebView keeps every evaluated script in a static list that launch
 * clears first. The helpers post plugin calls through the bridge's androidBridge interface, drain
 * loopers, touch the WebView, read the next started activity's data URL and build
 * WebResourceRequests.
 */
package com.example.shortdrama;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launches MainActivity as Android does, with the WebView package that a device has. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    /** Keeps every script that a WebView evaluated, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list spans every WebView and every test; tests clear it before counting.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps getLastEvaluatedJavascript working for the tests that read it.
            super.evaluateJavascript(script, callback);
        }
    }

    MainActivity activity;
    WebView webView;
    AdLinkInterceptor interceptor;

    @Before
    public void launch() {
        // Cleared before the activity starts, so this test's list holds only its own scripts,
        // including those from start-up.
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Takes the plugin's interceptor rather than building one, so tests act on the instance
        // the activity set up.
        interceptor = ((AdLinkPlugin) activity.getBridge().getPlugin("HMAdLink").getInstance()).getInterceptor();
    }

    /** A plugin call as the page makes it; returns the bridge's answer. */
    String call(String pluginId, String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + method + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        idle();
        // The answer is taken as the last evaluated script, so nothing else may evaluate between
        // the call and this read.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs what the bridge's threads and then the main thread have queued. */
    static void idle() {
        // Every looper is drained, then the main one once more, because bridge-thread work may
        // post back to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(getMainLooper()).idle();
    }

    void touch() {
        long now = SystemClock.uptimeMillis();
        // The interceptor's listener stamps the time on any event, so a single ACTION_DOWN counts
        // as a touch.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    String startedUrl() {
        // getNextStartedActivity removes what it returns, so each call sees the next start, or
        // null once none remain.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    /**
     * hasGesture always reports false and no request is a redirect; a null headers map reaches the
     * code as null.
     */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
