package com.example.shortdrama;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Creates the AdLinkInterceptor and attaches it to the bridge's WebView.
 */
@CapacitorPlugin(name = "HMAdLink")
public class AdLinkPlugin extends Plugin {
    private AdLinkInterceptor interceptor;

    @Override
    public void load() {
        // getInterceptor() returns null until this has run.
        interceptor = new AdLinkInterceptor(getBridge());
        interceptor.attach(getBridge().getWebView());
    }

    AdLinkInterceptor getInterceptor() { return interceptor; }
}
