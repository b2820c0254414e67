package com.example.shortdrama;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Hands every popup (window.open, target=_blank) to a throwaway WebView that captures the first
 * real URL it navigates to. Own URLs are opened as an intent if possible, otherwise in the main
 * WebView; everything else goes to the interceptor. The popup is destroyed afterwards.
 */
public class AdChromeClient extends BridgeWebChromeClient {

    // Tears down a popup that never navigates anywhere (e.g. stays on about:blank).
    private static final long CAPTURE_TIMEOUT_MS = 10_000;

    private final Bridge bridge;
    private final AdLinkInterceptor interceptor;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AdChromeClient(Bridge bridge, AdLinkInterceptor interceptor) {
        super(bridge);
        this.bridge = bridge;
        this.interceptor = interceptor;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // The gesture is taken when the popup is created, because the capture happens later on
        // navigation.
        final AdLinkInterceptor.Gesture gesture = interceptor.currentGesture();
        final WebView popup = new WebView(view.getContext());
        // One-element array so the anonymous client and the timeout share one flag; once it is
        // set, later captures and the timeout do nothing.
        final boolean[] done = {false};

        final Runnable destroy = () -> { popup.stopLoading(); popup.destroy(); };

        popup.setWebViewClient(new WebViewClient() {
            /** Routes the popup's first real URL and schedules the popup's destruction. Returns
             * false for anything it ignores (empty, about:) or once a URL has been captured. */
            private boolean capture(String url) {
                if (done[0] || url == null || url.isEmpty() || url.startsWith("about:")) return false;
                done[0] = true;
                if (interceptor.isOwnUrl(Uri.parse(url))) {
                    WebView wv = bridge.getWebView();
                    // The main WebView loads the URL only when launchIntent reports it was not
                    // handled.
                    if (wv != null && !bridge.launchIntent(Uri.parse(url))) {
                        wv.loadUrl(url);
                    }
                } else {
                    interceptor.handleExternal(url, "popup", gesture);
                }
                // Destruction is posted rather than run, so the popup is not destroyed inside its
                // own callback.
                main.post(destroy);
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Keeps returning true after a capture, so the popup never loads anything itself.
                return capture(req.getUrl().toString()) || done[0];
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return capture(url) || done[0];
            }

            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // Catches a first URL that never went through shouldOverrideUrlLoading, and stops
                // the popup loading it.
                if (capture(url)) v.stopLoading();
            }
        });

        main.postDelayed(() -> { // safety net if this window never navigates anywhere: tear it down
            if (!done[0]) {
                done[0] = true;
                destroy.run();
            }
        }, CAPTURE_TIMEOUT_MS);

        // The popup only becomes the new window once it is set on the transport and the message is
        // sent.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
