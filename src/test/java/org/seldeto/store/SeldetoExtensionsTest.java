package org.seldeto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.seldeto.plugins.SeldetoExtensions;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowRestrictionsManager;

@RunWith(RobolectricTestRunner.class)
public class SeldetoExtensionsTest {

    /**
     * Both are replaced before each test, so nothing carries over between tests through them.
     */
    private SeldetoActivity activity;
    private SeldetoExtensions plugin;

    @Before
    public void launch() {
        activity = AppHost.launch();
        plugin = AppHost.plugin(activity);
    }

    private AppHost.Callback exec(String action, Object... args) throws Exception {
        return AppHost.exec(plugin, action, args);
    }

    private static void await(AppHost.Callback callback) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round
        // so posted results arrive; on timeout it returns quietly and the following assertions
        // fail instead.
        for (int i = 0; i < 500 && callback.results.isEmpty(); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
    }

    private File picture(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank; only its width and height matter to the tests that use it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void installActivity(String name, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName("org.example.other", name);
        // startActivity resolves implicit intents only to activities whose filter has
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void echoReturnsMessageAndRefusesEmptyOne() throws Exception {
        AppHost.Callback echo = exec("echo", "hello");
        assertTrue(echo.ok());
        assertEquals("hello", echo.value());
        // An empty message gets an error result, not an empty OK.
        assertFalse(exec("echo", "").ok());
    }

    @Test
    public void timeSinceStartupAnswersOnce() throws Exception {
        assertTrue(Long.parseLong(exec("timeSinceStartup").value()) >= 0);
        // A second call answers -1, so the startup time is reported once per launch.
        assertEquals("-1", exec("timeSinceStartup").value());
    }

    @Test
    public void getCookieOnlyForSeldetoPages() throws Exception {
        CookieManager.getInstance().setCookie("https://shop.seldeto.com/app", "token=abc=1");
        // the start page, file:///android_asset/www/index.html, has no host
        assertEquals("Unauthorized cookie access", exec("getCookie", "shop.seldeto.com", "token", "/app").value());
        // Still refused on a page of another host: the host of the loaded page decides, not the
        // host that is asked for.
        AppHost.appView(activity).loadUrlIntoView("https://demo.store.example:4000/index.html", false);
        assertEquals("Unauthorized cookie access", exec("getCookie", "shop.seldeto.com", "token", "/app").value());

        AppHost.appView(activity).loadUrlIntoView("https://shop.seldeto.com/app/index.html", false);
        // The literal text null as the cookie name counts as a missing argument.
        assertEquals("One or more arguments not provided", exec("getCookie", "shop.seldeto.com", "null", "/app").value());
        assertEquals("Cookie not found", exec("getCookie", "shop.seldeto.com", "other", "/app").value());
        AppHost.Callback found = exec("getCookie", "shop.seldeto.com", "token", "/app");
        assertTrue(found.ok());
        // Only the part after the first = is returned, so a value that contains = stays whole:
        // token=abc=1 gives abc=1.
        assertEquals("abc=1", found.value());
    }

    @Test
    public void loadingDialogShowsAndHides() throws Exception {
        // Runs the dialog actions from a separate thread, as the bridge would; the dialog is
        // checked only after AppHost has drained the main looper.
        assertEquals("shown", AppHost.execOnBridge(plugin, "showLoading", "Loading…", "Store").value());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals("hidden", AppHost.execOnBridge(plugin, "hideLoading").value());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openExternalNativeAppFallsBackToLink() throws Exception {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        installActivity("Browser", browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        try {
            assertTrue(exec("openExternalNativeApp", "zapp://open", "https://store.example/app").ok());
            assertEquals(Uri.parse("https://store.example/app"), shadowOf(activity).getNextStartedActivity().getData());
            assertEquals("no fallback link", exec("openExternalNativeApp", "zapp://open", "").value());
            assertEquals("invalid fallback link", exec("openExternalNativeApp", "zapp://open", "other://x").value());
        } finally {
            shadowOf(activity.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void messengerReachesActivityAndReceivers() throws Exception {
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("sender") + ":" + intent.getStringExtra("event"));
            }
        }, new IntentFilter(SeldetoExtensions.MESSENGER_ACTION));

        exec("setIsZappActive", "true");
        // The mask keeps only the adjust bits of softInputMode: true gives ADJUST_RESIZE, false
        // gives ADJUST_PAN.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        exec("setIsZappActive", "false");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        exec("setStatusBarColor", "#336699");
        // The colour comes back as an ARGB int with full alpha, 0xff in front of 336699.
        assertEquals(0xff336699, activity.getWindow().getStatusBarColor());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Registers a home-screen activity so that the home intent from minimizeApp has a target.
        installActivity("Launcher", home);
        exec("minimizeApp");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertTrue(exec("messengerEmit", "capp", "flushCache", "").ok());
        assertTrue(exec("zappHide").ok());
        assertTrue(exec("zappLoad", "https://zapp.example/").ok());
        assertTrue(exec("zappShow").ok());
        // containsAll ignores order and any other events, so whatever zappShow sends is not
        // checked.
        assertTrue(events.containsAll(List.of("capp:flushCache", "native:zapp/hide", "native:zapp/load")));
    }

    @Test
    public void bundleIdAndImageHash() throws Exception {
        assertEquals("org.seldeto.store", exec("getBundleId").value());
        // The expected hash is Java's String.hashCode of the argument, written as decimal text.
        assertEquals(String.valueOf("image".hashCode()), exec("getImageHash", "image").value());
    }

    @Test
    public void getLogsReturnsAppsOwnLines() throws Exception {
        AppHost.Callback logs = exec("getLogs");
        // getLogs answers later, so its result is awaited before it is read.
        await(logs);
        assertTrue(logs.ok());
        JSONArray lines = new JSONArray(logs.value());
        boolean resumed = false;
        for (int i = 0; i < lines.length(); i++) {
            // At least one line must end with the activity's own onResume entry; matching on the
            // end skips any prefix such as time or tag.
            resumed |= lines.getString(i).endsWith("SeldetoActivity: onResume called");
        }
        assertTrue(resumed);
    }

    @Test
    public void hideSnapshotPrefSecuresNextLaunch() throws Exception {
        exec("setHideSnapshotPref", "true");
        // The preference takes effect on a new launch, which the test sees through FLAG_SECURE.
        assertTrue(AppHost.secure(AppHost.launch()));
    }

    @Test
    public void homescreenShortcutOpensItsZappUrl() throws Exception {
        File icon = picture("icon.png", 96, 96);
        String zappUrl = "https://demo.store.example:4000/zapp/42";
        // Arguments are the title, the icon as a file URI, and the URL that the shortcut should
        // open.
        assertTrue(exec("addToHomescreen", "Zapp", Uri.fromFile(icon).toString(), zappUrl).ok());

        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The install broadcast is the last one sent, so earlier broadcasts from launching are
        // skipped.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Zapp", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // An activity launched normally has no shortcut URL, so getOpenUrl answers with this error
        // text.
        assertEquals("no zapp url found on intent", exec("getOpenUrl").value());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Launching from the shortcut's own intent is what makes the zapp URL available to
        // getOpenUrl.
        SeldetoActivity fromShortcut = AppHost.launch(shortcut);
        AppHost.Callback openUrl = AppHost.exec(AppHost.plugin(fromShortcut), "getOpenUrl");
        assertTrue(openUrl.ok());
        assertEquals(zappUrl, openUrl.value());
    }

    @Test
    public void managedConfigComesFromRestrictions() throws Exception {
        ShadowRestrictionsManager manager = Shadow.extract(activity.getSystemService(Context.RESTRICTIONS_SERVICE));
        Bundle restrictions = new Bundle();
        manager.setApplicationRestrictions(restrictions);
        // With no seldetoOrgToken entry, getOrgToken answers an empty string rather than an error.
        assertEquals("", exec("getOrgToken").value());
        restrictions.putString("seldetoOrgToken", "org-7");
        restrictions.putBoolean("kiosk", true);
        assertEquals("org-7", exec("getOrgToken").value());
        // The restrictions come back as a JSON object that keeps the boolean entry's type.
        JSONObject data = new JSONObject(exec("getManagedAppData").value());
        assertEquals("org-7", data.getString("seldetoOrgToken"));
        assertTrue(data.getBoolean("kiosk"));
    }

    @Test
    public void referrerAndUserDefaults() throws Exception {
        assertEquals("", exec("getReferrerString").value());
        // setUserDefault takes one JSON object with key and value; writing key referrerString is
        // what getReferrerString then reads.
        assertEquals("success", exec("setUserDefault", new JSONObject().put("key", "referrerString").put("value", "campaign")).value());
        assertEquals("campaign", exec("getReferrerString").value());
    }

    @Test
    public void fileChangesReachKeptCallbackInsideFilesOnly() throws Exception {
        File folder = new File(activity.getFilesDir(), "zapps/db");
        folder.mkdirs();
        File data = new File(folder, "cards.json");
        data.createNewFile();

        // The folder is relative to the app's files directory, and cards names the registration
        // that unregistering refers to later.
        AppHost.Callback changes = exec("registerForFileChange", "zapps/db", "cards");
        try (FileWriter writer = new FileWriter(data)) {
            writer.write("[]");
        }
        await(changes);
        assertTrue(changes.ok());
        // keepCallback stays set so the same callback can also receive later changes.
        assertTrue(changes.results.get(0).getKeepCallback());
        // Only handled is checked: the unregister action has to be recognised, nothing more.
        assertTrue(exec("unregisterForFilesChange", "cards").handled);

        // A folder that climbs out of the files directory with .. is refused.
        assertEquals("Invalid folder name", exec("registerForFileChange", "../shared_prefs", "prefs").value());
    }

    @Test
    public void secureStorageRoundTrip() throws Exception {
        AppHost.Callback passcode = exec("getPasscode");
        // With nothing stored, the first result of getPasscode carries a null message.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, passcode.results.get(0).getMessageType());
        assertEquals("Unable to get xkcd from device", exec("getXkcd").value());

        assertEquals("xkcd stored successfully", exec("encryptAndSave", "xkcd", "correct horse").value());
        assertEquals("correct horse", exec("getXkcd").value());
        assertEquals("correct horse", SeldetoApplication.getEncryptedKey("xkcd", activity));
        // The raw preference must not hold the plain text; only getXkcd and
        // SeldetoApplication.getEncryptedKey give it back.
        assertFalse(activity.getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE)
                .getString("xkcd", "").contains("correct"));
    }

    @Test
    public void fingerprintAnswersFromSensorState() throws Exception {
        ShadowFingerprintManager manager = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(false);
        // Without hardware isTouchEnrolled reports NotSupported; with hardware but no enrolled
        // finger, authentication reports NotEnrolled.
        assertEquals("FingerprintScannerNotSupported", exec("isTouchEnrolled").value());
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(false);
        assertEquals("FingerprintScannerNotEnrolled", exec("fingerprintScannerAuthenticate").value());

        manager.setHasEnrolledFingerprints(true);
        assertTrue(exec("isTouchEnrolled").ok());
        AppHost.Callback notMatch = exec("fingerprintScannerAuthenticate");
        // The shadow hands the failure to the callback that the pending authenticate call
        // registered.
        manager.authenticationFails();
        assertEquals("AuthenticationNotMatch", notMatch.value());
        // that answer ends the call: the scan is cancelled, no later touch is lost on it
        assertThrows(IllegalStateException.class, manager::authenticationSucceeds);
        // A new authenticate call starts a fresh scan, which the next success completes.
        AppHost.Callback success = exec("fingerprintScannerAuthenticate");
        manager.authenticationSucceeds();
        assertTrue(success.ok());
        assertTrue(exec("releaseFingeprint").ok());
    }

    @Test
    public void customTabOpensUrl() throws Exception {
        // The URL ends up in a plain ACTION_VIEW intent, as the activity shadow records it.
        assertTrue(exec("launchInCustomBrowser", "https://help.seldeto.com/").ok());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.seldeto.com/"), view.getData());
    }

    @Test
    public void cropReturnsSquareThroughCallback() throws Exception {
        File source = picture("photo.png", 60, 40);
        AppHost.Callback crop = exec("cropImageSquare", Uri.fromFile(source).toString());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not run a started activity by itself, so the crop screen is built by
        // hand below and its result is fed back.
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // The cropper built from the same intent runs in setup, and its result code and intent are
        // returned as if it had finished.
        shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(crop.ok());
        Bitmap cropped = BitmapFactory.decodeFile(Uri.parse(crop.value()).getPath());
        // The source is 60 by 40, so the square is 40 by 40: the shorter side sets its size.
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());

        // A copy of the intent pointing at a file that does not exist makes the cropper end with
        // RESULT_CANCELED.
        Intent unreadable = new Intent(started.intent).setData(Uri.fromFile(new File(activity.getCacheDir(), "none.png")));
        assertEquals(Activity.RESULT_CANCELED,
                shadowOf(Robolectric.buildActivity(CropImageActivity.class, unreadable).setup().get()).getResultCode());
    }
}
