/*
 * Acts as the app's entry point from the command line. After starting MainActivity through Page,
 * it prints the launch URL and the class behind each registered plugin service. It then runs each
 * [service, action, args] entry from the calls property on the test thread and waits for the main
 * looper to go quiet. After each call it prints execute's return value, the results, and only the
 * toasts and dialogs that appeared since the previous call.
 */
package com.jalrolix.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: mvn -q test -Dtest=RunApp -Dcalls='[["SERVICE","ACTION",[ARGS...]], ...]'.
 * Starts MainActivity, then makes each call as the page's cordova.exec would and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so plugin logs appear between the printed lines
        // in the order they happen.
        ShadowLog.stream = System.out;
        Page page = new Page();
        System.out.println("launch URL: " + page.webView().getUrl());
        for (PluginEntry entry : page.webView().getCordovaWebView().getPluginManager().getPluginEntries()) {
            System.out.println("service " + entry.service + ": " + page.plugin(entry.service).getClass().getName());
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Counting before the first call means toasts and dialogs from start-up are never printed,
        // only those caused by calls.
        int toastsSeen = toasts.size(), dialogsSeen = ShadowDialog.getShownDialogs().size();
        // When calls is not set, the default "[]" prints only the start-up lines.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            System.out.println("call " + call);
            // Each entry must hold a string service, a string action and an args array at
            // positions 0 to 2; a missing part throws JSONException and ends the run.
            boolean returned = page.exec(call.getString(0), call.getString(1), call.getJSONArray(2));
            int[] quiet = {0};
            // quiet counts checks in a row that find the looper idle and drops back to 0 on a busy
            // one. For example idle, idle, busy, then ten idles ends only after that tenth idle
            // check. waitFor still stops after 10 s.
            Page.waitFor(() -> (quiet[0] = shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 10);
            System.out.println("execute returned " + returned);
            for (PluginResult result : page.results) {
                // StatusMessages is indexed by the status ordinal that getStatus returns.
                System.out.println("result " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
            }
            // Clearing keeps each call's printout to its own results.
            page.results.clear();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                // The toast text is read from the shadow's private "text" field by reflection.
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
                // ProgressDialog extends AlertDialog, so the share progress dialogs extract as
                // ShadowAlertDialog and give up their title and message.
                ShadowAlertDialog dialog = Shadow.extract((AlertDialog) dialogs.get(dialogsSeen));
                System.out.println("dialog " + dialog.getTitle() + " / " + dialog.getMessage()
                        + (dialogs.get(dialogsSeen).isShowing() ? " (showing)" : " (dismissed)"));
            }
        }
    }
}
