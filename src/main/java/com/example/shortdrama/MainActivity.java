/*
 * Registers the three plugins, forces black system bars with light icons, then replaces the bridge
 * WebView's view and chrome clients with ones driven by the HMAdLink plugin's interceptor. Later
 * lifecycle callbacks look the HMAdLink and HMPip plugins up again by name and forward window
 * focus, user-leave hints and picture-in-picture changes to them. Each lookup yields null when the
 * bridge or plugin is missing, and the callback then does nothing.
 */
package com.example.shortdrama;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, which builds the bridge and loads the
        // plugins; AdLinkPlugin.load is what creates the interceptor fetched below.
        registerPlugin(AdLinkPlugin.class);
        registerPlugin(PipPlugin.class);
        registerPlugin(SharePlugin.class);
        super.onCreate(savedInstanceState);
        applyBlackChrome();

        // Bridge exists only after super.onCreate(savedInstanceState).
        if (getBridge() != null && getBridge().getWebView() != null) {
            PluginHandle adLink = getBridge().getPlugin("HMAdLink");
            if (adLink != null && adLink.getInstance() instanceof AdLinkPlugin) {
                AdLinkInterceptor interceptor = ((AdLinkPlugin) adLink.getInstance()).getInterceptor();
                // A null interceptor means the plugin has not loaded, so the default Capacitor
                // clients are left in place.
                if (interceptor != null) {
                    getBridge().setWebViewClient(new AdWebViewClient(getBridge(), interceptor));
                    // The chrome client goes straight onto the WebView so that window.open and
                    // target=_blank popups reach AdChromeClient.onCreateWindow.
                    getBridge().getWebView().setWebChromeClient(new AdChromeClient(getBridge(), interceptor));
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AdLinkInterceptor interceptor = adLinkInterceptor();
        // The attribution helper times its one-time clipboard read from the moment the window
        // gains focus.
        if (interceptor != null) interceptor.attribution.onWindowFocusChanged(hasFocus);
    }

    private AdLinkInterceptor adLinkInterceptor() {
        if (getBridge() == null) return null;
        PluginHandle adLink = getBridge().getPlugin("HMAdLink");
        if (adLink != null && adLink.getInstance() instanceof AdLinkPlugin) {
            return ((AdLinkPlugin) adLink.getInstance()).getInterceptor();
        }
        return null;
    }

    private PipPlugin pip() {
        if (getBridge() == null) return null;
        PluginHandle h = getBridge().getPlugin("HMPip");
        return h != null && h.getInstance() instanceof PipPlugin ? (PipPlugin) h.getInstance() : null;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PipPlugin p = pip();
        // Below API 31, PipPlugin enters picture-in-picture here by hand when auto-enter is armed.
        if (p != null) p.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PipPlugin p = pip();
        if (p != null) p.onPipChanged(isInPictureInPictureMode);
    }

    // 状态栏与导航栏固定纯黑，图标固定为浅色。
    private void applyBlackChrome() {
        Window w = getWindow();
        w.setStatusBarColor(Color.BLACK);
        w.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false); // 关 Android 10+ 给导航栏加的对比度蒙版，保证纯黑不发灰
        }
        // With true, content is laid out between the bars rather than drawn under them, so the
        // black bars stay visible.
        WindowCompat.setDecorFitsSystemWindows(w, true);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
        if (c != null) {
            c.setAppearanceLightStatusBars(false);     // 状态栏恒亮（浅色）图标，不随系统日夜
            // false gives light icons on the navigation bar as well.
            c.setAppearanceLightNavigationBars(false);
        }
    }
}
