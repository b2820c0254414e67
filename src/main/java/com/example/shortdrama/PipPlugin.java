/*
 * Exposes picture-in-picture to the web layer. isSupported needs API 26+ and the system feature,
 * enter switches immediately, and setAutoEnter arms the switch for when the user leaves the app.
 * The width, height and autoEnter fields are written by these calls and read by params(),
 * including inside runOnUiThread tasks. The activity forwards leave hints and mode changes, and
 * mode changes are emitted as "pipChange" events.
 */
package com.example.shortdrama;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HMPip")
public class PipPlugin extends Plugin {
    private volatile boolean autoEnter = false;
    private volatile int width = 16, height = 9;

    private boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private PictureInPictureParams params() {
        // Math.max(1, …) keeps a zero or negative size from dividing by zero. Ratios outside
        // 0.42–2.39 are clamped: 21:9 (≈2.33) passes unchanged, while 32:9 (≈3.56) becomes
        // 239:100.
        int w = Math.max(1, width), h = Math.max(1, height);
        double ar = (double) w / h;
        if (ar > 2.39) { w = 239; h = 100; } else if (ar < 0.42) { w = 42; h = 100; }
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(w, h));
        // Auto-enter exists only on API 31+; older versions rely on onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(autoEnter);
        return b.build();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject r = new JSObject(); r.put("supported", supported()); call.resolve(r);
    }

    @PluginMethod
    public void enter(PluginCall call) {
        // Missing keys keep the previous size.
        width = call.getInt("width", width); height = call.getInt("height", height);
        if (!supported()) { JSObject r = new JSObject(); r.put("entered", false); call.resolve(r); return; }
        getActivity().runOnUiThread(() -> {
            boolean ok;
            // A false return or an exception both resolve as entered=false.
            try { ok = getActivity().enterPictureInPictureMode(params()); } catch (Exception e) { ok = false; }
            JSObject r = new JSObject(); r.put("entered", ok); call.resolve(r);
        });
    }

    @PluginMethod
    public void setAutoEnter(PluginCall call) {
        // An absent "enabled" value disarms auto-enter.
        autoEnter = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        width = call.getInt("width", width); height = call.getInt("height", height);
        // The params are pushed to the activity so that API 31+ auto-enter uses the current ratio.
        // The call resolves without waiting for the UI task.
        if (supported()) getActivity().runOnUiThread(() -> {
            try { getActivity().setPictureInPictureParams(params()); } catch (Exception ignored) {}
        });
        call.resolve();
    }

    void onUserLeaveHint() {
        // Pre-API 31 has no auto-enter; enter manually when armed. (API 31+ uses setAutoEnterEnabled.)
        if (autoEnter && supported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { getActivity().enterPictureInPictureMode(params()); } catch (Exception ignored) {}
        }
    }

    void onPipChanged(boolean inPip) {
        JSObject r = new JSObject(); r.put("inPip", inPip); notifyListeners("pipChange", r);
    }
}
