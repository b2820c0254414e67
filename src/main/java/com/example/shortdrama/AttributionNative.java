package com.example.shortdrama;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Native attribution helpers: a persistent install id, the APK channel, and a one-time,
 * filtered clipboard read.
 */
final class AttributionNative {
    static final String PREFS = "hm_attribution";
    static final String PREF_INSTALL_ID = "install_id";
    static final String PREF_CLIP_DONE = "clipboard_read_done";
    static final String CLIP_PREFIX = "HM#";
    // Longest clipboard text that is passed on.
    static final int CLIP_MAX = 512;

    interface Callback { void done(String clipText); }

    private final Context ctx;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the single scheduled read; they all get the same text.
     */
    private final List<Callback> pending = new ArrayList<>();

    private Activity activity;
    private String channel; // "" when the APK carries no channel block — distinct from "not read yet" (null)
    private long focusedAt = -1; // uptimeMillis of the last window focus-grant, -1 when not focused
    private boolean scheduled = false;

    AttributionNative(Context context) {
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void setActivity(Activity a) {
        activity = a;
        // Set only when unknown, so an earlier focus time is kept.
        if (a != null && a.hasWindowFocus() && focusedAt < 0) focusedAt = SystemClock.uptimeMillis();
    }

    synchronized String getInstallId() {
        String id = prefs.getString(PREF_INSTALL_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // commit(), not apply(): the id is written synchronously before it is returned.
            prefs.edit().putString(PREF_INSTALL_ID, id).commit();
            // the id's value itself is not logged
            Log.i(TAG, "installId created");
        }
        return id;
    }

    String getChannel() {
        if (channel == null) {
            String c = ApkChannelReader.readChannel(new File(ctx.getPackageCodePath()));
            // "" also caches "no channel", so the APK is read at most once.
            channel = c != null ? c : "";
            Log.i(TAG, "channel=" + (channel.isEmpty() ? "(none)" : channel));
        }
        return channel;
    }

    void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus clears the focus time. Regaining it schedules a read only if callbacks are
        // waiting and none is scheduled yet.
        focusedAt = hasFocus ? SystemClock.uptimeMillis() : -1;
        if (hasFocus && !pending.isEmpty()) schedule(FOCUS_DELAY_MS);
    }

    /**
     * Reads the clipboard at most once per install: FOCUS_DELAY_MS after the window got focus,
     * or after FOCUS_WAIT_MS if it has none yet (a later focus grant reschedules it sooner).
     * Every caller gets a callback; later calls get "".
     */
    void readClipboardOnce(Callback cb) {
        if (prefs.getBoolean(PREF_CLIP_DONE, false)) {
            cb.done("");
            return;
        }
        pending.add(cb);
        if (scheduled) return;
        if (isFocused()) {
            // The delay counts from the focus grant. Focused 150 ms ago means a read in 250 ms;
            // focused more than 400 ms ago means a read at once.
            schedule(Math.max(0L, FOCUS_DELAY_MS - (SystemClock.uptimeMillis() - focusedAt)));
        } else {
            // This fallback does not set scheduled, so a later focus grant can still schedule the
            // sooner read. If it then fires with nothing pending, it does nothing.
            main.postDelayed(this::attemptIfPending, FOCUS_WAIT_MS);
        }
    }

    private boolean isFocused() {
        if (focusedAt >= 0) return true;
        // Falls back to the activity's current focus state.
        if (activity != null && activity.hasWindowFocus()) {
            focusedAt = SystemClock.uptimeMillis();
            return true;
        }
        return false;
    }

    private void schedule(long delayMs) {
        if (scheduled) return;
        scheduled = true;
        main.postDelayed(this::attemptIfPending, delayMs);
    }

    private void attemptIfPending() {
        if (pending.isEmpty()) return;
        String text = "";
        if (!prefs.getBoolean(PREF_CLIP_DONE, false)) {
            // The flag is set before reading, so a failed or empty read still uses up the one
            // read.
            prefs.edit().putBoolean(PREF_CLIP_DONE, true).apply();
            text = readFilteredClip();
        }
        // Copied and cleared before callbacks run; a callback that asks again sees the flag and
        // gets "".
        List<Callback> cbs = new ArrayList<>(pending);
        pending.clear();
        scheduled = false;
        for (Callback cb : cbs) cb.done(text);
    }

    private String readFilteredClip() {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return "";
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() < 1) return "";
            CharSequence cs = clip.getItemAt(0).getText();
            String text = filterClip(cs != null ? cs.toString() : null);
            // Only whether a payload was found is logged, never the text.
            Log.i(TAG, "clipboard read once: " + (text.isEmpty() ? "no HM# payload" : "HM# payload"));
            return text;
        } catch (Exception e) {
            Log.w(TAG, "clipboard read failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Keeps only text that starts with CLIP_PREFIX and is at most CLIP_MAX chars; otherwise "".
     */
    static String filterClip(String text) {
        // Exactly CLIP_MAX chars still passes.
        if (text == null || text.length() > CLIP_MAX || !text.startsWith(CLIP_PREFIX)) return "";
        return text;
    }

    // Delay after window focus before the clipboard is read (uptime-based).
    static final long FOCUS_DELAY_MS = 400;
    // Fallback delay when the window has no focus yet.
    static final long FOCUS_WAIT_MS = 5000;
    static final String TAG = "HMAttr";
}
