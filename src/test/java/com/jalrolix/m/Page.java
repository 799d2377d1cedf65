/*
 * Starts MainActivity the way an installed app starts, then acts as the page in front of it. The
 * constructor resets the ImageLoader singleton, sets the storage state and permissions, and then
 * builds the activity. exec hands an action to a plugin together with a CallbackContext that
 * collects every result in the shared results list. Tests read or clear that list themselves.
 * execOnBridge repeats the call from a background thread, and waitFor pumps the main looper until
 * a condition holds. image and log are the file and log helpers the plugin tests share.
 */
package com.jalrolix.m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the web page's part: starts the installed app and calls its plugins as cordova.exec does. */
public class Page {
    public final MainActivity activity;
    /**
     * Results accumulate across calls until a test removes or clears them.
     */
    public final List<PluginResult> results = new ArrayList<PluginResult>();

    public Page() {
        this(true);
    }

    /** Without storage, the app starts as one that may not yet write external storage. */
    public Page(boolean storage) {
        // The singleton outlives each activity. Destroying it lets the new onCreate init it again
        // with this start's storage state; otherwise the previous test's configuration and cache
        // folder would carry over.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // A mounted state is needed before the activity starts, because the cache folder is chosen
        // in onCreate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        if (storage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() runs the activity through create, start and resume, so onCreate's loadUrl has
        // already run when the constructor returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public SystemWebView webView() {
        return (SystemWebView) activity.findViewById(100);
    }

    public CordovaPlugin plugin(String service) {
        return webView().getCordovaWebView().getPluginManager().getPlugin(service);
    }

    public boolean exec(String service, String action, Object... args) throws JSONException {
        // The varargs become the args array in order; for example ("Title", "", "") becomes
        // ["Title","",""].
        return exec(service, action, new JSONArray(Arrays.asList(args)));
    }

    /** Runs execute on the UI thread; what the plugin sends on the callback lands in results. */
    public boolean exec(String service, String action, JSONArray args) throws JSONException {
        // The callback id is service.action, such as "WeixinShare.shareToFriend". Overriding
        // sendPluginResult keeps results out of the webview and puts them in results instead.
        CallbackContext callback = new CallbackContext(service + "." + action, webView().getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // Returns whatever execute returns; the plugin tests show false for an action the plugin
        // does not know.
        return plugin(service).execute(action, args, callback);
    }

    /** Runs exec on another thread, as Cordova's JS bridge calls execute, and waits for it to return. */
    public boolean execOnBridge(String service, String action, Object... args) throws Exception {
        // get blocks the test thread until execute returns and rethrows its exception wrapped in
        // ExecutionException. Anything the plugin posts to the main looper in the meantime runs
        // only when that looper is idled later, for example in waitFor.
        FutureTask<Boolean> call = new FutureTask<Boolean>(() -> exec(service, action, args));
        new Thread(call).start();
        return call.get();
    }

    /** Writes a small PNG that the image loader can load and returns its file:// URI. */
    public static String image() throws IOException {
        File file = File.createTempFile("share", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    /** What was logged under the tag, a line a message. */
    public static String log(String tag) {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Every message is followed by '\n', so a tag with nothing logged yields "".
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /**
     * Runs the main looper, with short sleeps for the image loader's threads, until done holds
     * (10 s at most); returns whether it holds.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Each round runs whatever is queued on the main
        // looper, then sleeps so the loader's threads can post more work.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This last idle and recheck count a condition that became true during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
