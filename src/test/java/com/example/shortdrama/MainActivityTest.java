package com.example.shortdrama;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;

import org.junit.Test;

/** Jobs 1, 9 and 10: the start, and the HMPip and HMShare plugins as the page calls them. */
public class MainActivityTest extends AppTestBase {
    @Test
    public void startBuildsTheBridgeWithPluginsAndClients() {
        assertNotNull(activity.getBridge().getPlugin("HMAdLink"));
        assertNotNull(activity.getBridge().getPlugin("HMPip"));
        assertNotNull(activity.getBridge().getPlugin("HMShare"));
        // The app URL whose host, localhost, the other tests use for their own-host URLs.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof AdWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof AdChromeClient);
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void pipEntersWithAClampedRatioAndReportsChanges() {
        // Without the picture-in-picture system feature, both isSupported and enter answer false.
        assertTrue(call("HMPip", "isSupported", "{}").contains("\"supported\":false"));
        // 32:9, about 3.56, is wider than the platform accepts for picture-in-picture, so the
        // later success shows the ratio is clamped rather than refused.
        assertTrue(call("HMPip", "enter", "{\"width\":32,\"height\":9}").contains("\"entered\":false"));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(call("HMPip", "isSupported", "{}").contains("\"supported\":true"));
        assertTrue(call("HMPip", "enter", "{\"width\":32,\"height\":9}").contains("\"entered\":true"));
        assertTrue(activity.isInPictureInPictureMode());

        // Registers for pipChange so the mode change below is reported to the page.
        call("HMPip", "addListener", "{\"eventName\":\"pipChange\"}");
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // The event reaches the page through posted work, which must be drained before the last
        // script is read.
        idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"inPip\":true"));
    }

    @Test
    public void shareOpensTheChooserAndRejectsNothing() {
        // With every field empty, share rejects, the bridge reports success false, and nothing is
        // started.
        assertTrue(call("HMShare", "share", "{\"title\":\"\",\"text\":\"\",\"url\":\"\"}").contains("\"success\":false"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(call("HMShare", "share", "{\"title\":\"Ep 1\",\"text\":\"Watch\",\"url\":\"https://localhost/ep/1\"}")
            .contains("\"success\":true"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // createChooser wraps the send intent as the EXTRA_INTENT of an ACTION_CHOOSER.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text and URL are joined by a single space.
        assertEquals("Watch https://localhost/ep/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
