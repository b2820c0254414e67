package com.example.shortdrama;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Sends main-frame navigations to non-own URLs to the interceptor, lets it divert sub-frame
 * documents, and injects its shim on every page.
 */
public class AdWebViewClient extends BridgeWebViewClient {

    private final AdLinkInterceptor interceptor;

    /**
     * Cleared on each page start so that onPageFinished dispatches the own-hosts state once per
     * page.
     */
    private boolean ownHostsStateSent = false;

    public AdWebViewClient(Bridge bridge, AdLinkInterceptor interceptor) {
        super(bridge);
        this.interceptor = interceptor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Sub-frame navigations keep the bridge's default handling.
        if (!request.isForMainFrame()) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        Uri url = request.getUrl();
        if (interceptor.isOwnUrl(url)) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        // Returning true cancels the main-frame load, and the interceptor takes the URL instead.
        interceptor.handleExternal(url.toString(), "navigation", interceptor.currentGesture());
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (!request.isForMainFrame()) {
            // Non-main-frame requests: the interceptor may replace the response.
            WebResourceResponse diverted = interceptor.divertSubframeDocument(request);
            if (diverted != null) return diverted;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset per page so the cached own-hosts state is dispatched once after it finishes.
        ownHostsStateSent = false;
        // Called on both page start and finish, so injectShimIfNeeded runs twice per page.
        interceptor.injectShimIfNeeded(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        interceptor.injectShimIfNeeded(view);
        // At most one dispatch of the cached own-hosts state per page.
        if (!ownHostsStateSent) {
            ownHostsStateSent = true;
            interceptor.dispatchCachedOwnHostsState();
        }
    }
}
