/*
 * Gives the page a share method under the plugin name HMShare: it reads title, text and url,
 * builds a plain-text ACTION_SEND, and shows it through the system chooser.
 */
package com.example.shortdrama;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HMShare")
public class SharePlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        // Missing options become empty strings, so the checks below never see null.
        String title = call.getString("title", ""), text = call.getString("text", ""), url = call.getString("url", "");
        // An empty share sheet would offer nothing, so the call is rejected instead.
        if (text.isEmpty() && url.isEmpty()) { call.reject("Nothing to share"); return; }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text.isEmpty() ? url : url.isEmpty() ? text : text + " " + url);
        if (!title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
        // An empty title adds no subject and passes null, leaving the chooser untitled.
        getActivity().startActivity(Intent.createChooser(send, title.isEmpty() ? null : title));
        // Resolves as soon as the chooser starts; which target the user picks, if any, is never
        // reported.
        call.resolve();
    }
}
