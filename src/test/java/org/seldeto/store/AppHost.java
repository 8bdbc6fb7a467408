/*
 * Starts SeldetoActivity through Robolectric's full lifecycle and calls its Cordova plugin as the
 * runtime would. Other helpers read the running activity's Cordova view, WebView, window flags and
 * plugin. exec and execOnBridge hand arguments over as a JSON array string, collect each result in
 * a Callback, and drain the main looper before returning, so that work posted there has finished.
 */
package org.seldeto.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.seldeto.plugins.SeldetoExtensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and calls its plugin as Cordova's bridge does. */
final class AppHost {

    private AppHost() {
    }

    static SeldetoActivity launch(Intent intent) {
        // Runs before the activity is built, because setup takes it through onCreate to onResume
        // in one call.
        AndroidKeyStoreProvider.install();
        return Robolectric.buildActivity(SeldetoActivity.class, intent).setup().get();
    }

    static SeldetoActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static CordovaWebView appView(CordovaActivity activity) {
        // appView is a CordovaActivity field with no public getter, so it is read by reflection;
        // renaming that field breaks every helper that uses this one.
        return ReflectionHelpers.getField(activity, "appView");
    }

    static WebView webView(CordovaActivity activity) {
        return (WebView) appView(activity).getView();
    }

    static boolean secure(CordovaActivity activity) {
        // True only when FLAG_SECURE is among the window flags, the flag that keeps the window out
        // of screenshots.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static SeldetoExtensions plugin(SeldetoActivity activity) {
        return (SeldetoExtensions) appView(activity).getPluginManager().getPlugin("SeldetoExtensions");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action with its arguments as JSON, the way PluginManager.exec hands them on. */
    static Callback exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Callback callback = new Callback(plugin.webView);
        callback.handled = plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback);
        idle();
        return callback;
    }

    /** Runs the action on a thread of its own, as the web view's JavaScript bridge calls PluginManager.exec. */
    static Callback execOnBridge(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Callback callback = new Callback(plugin.webView);
        Thread bridge = new Thread(() -> {
            try {
                // An exception on this thread would otherwise be lost; turning it into an error
                // result lets the test see it in results.
                callback.handled = plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback);
            } catch (Exception e) {
                callback.error(String.valueOf(e));
            }
        });
        bridge.start();
        // join waits only for execute to return; results that the plugin posts to the main looper
        // arrive during the idle that follows.
        bridge.join();
        idle();
        return callback;
    }

    static final class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();
        boolean handled;

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * ok and value read only the first result and throw IndexOutOfBoundsException while
         * nothing has been sent yet.
         */
        boolean ok() {
            return results.get(0).getStatus() == PluginResult.Status.OK.ordinal();
        }

        String value() {
            PluginResult result = results.get(0);
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }
    }
}
