/*
 * Exercises SeldetoActivity under Robolectric: the start URL it builds from launch parameters,
 * when it marks its window secure, that its messenger stops acting after destroy, the one-time
 * move of old web data, the page file input with its permission request and refusal dialog, and
 * which page origins get camera and microphone. Chooser, Picked and Request implement WebView
 * callback types so the tests can call the chrome client directly and record its answers.
 */
package org.seldeto.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.seldeto.plugins.SeldetoExtensions;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.engine.SeldetoSystemWebChromeClientWithCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SeldetoActivityTest {

    /**
     * Order matters: chooseFile compares this array element by element with the permissions the
     * activity asks for.
     */
    private static final String[] UPLOAD_PERMISSIONS = {
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Test
    public void launchLoadsStartPageOrStoreUrlFromParameters() {
        SeldetoActivity plain = AppHost.launch();
        assertEquals("file:///android_asset/www/index.html", shadowOf(AppHost.webView(plain)).getLastLoadedUrl());
        assertFalse(AppHost.secure(plain));

        // The package string holds %%-separated parameters after a leading token, and the expected
        // URL shows what each becomes: host gives the store host and port, version becomes
        // cordova, casual_user sets casual and loginScope, REMOTE_ENV becomes remoteenv, and
        // DEBUG_HOST becomes debug with port 7001 plus debugssl.
        Intent store = new Intent(Intent.ACTION_MAIN)
                .setPackage("x%%host=demo%%version=9.1.0%%casual_user%%REMOTE_ENV=qa%%DEBUG_HOST=devbox.local");
        assertEquals("https://demo.store.example:4000/?phonegap=true&scheme=cprzstore&cordova=9.1.0"
                + "&orgId=1340&casual=true&loginScope=casual2&remoteenv=qa&debug=devbox.local:7001&debugssl=true",
                shadowOf(AppHost.webView(AppHost.launch(store))).getLastLoadedUrl());

        // Each value carries extra URL syntax, a path, a query or an ampersand, and for every one
        // the test expects the bundled start page instead of a store URL.
        for (String other : new String[] {"host=evil.com/x?", "DEBUG_HOST=evil.com:443/x?", "REMOTE_ENV=qa&debug=evil.com"}) {
            Intent otherHost = new Intent(Intent.ACTION_MAIN).setPackage("x%%host=demo%%version=9.1.0%%" + other);
            assertEquals(other, "file:///android_asset/www/index.html",
                    shadowOf(AppHost.webView(AppHost.launch(otherHost))).getLastLoadedUrl());
        }
    }

    @Test
    public void snapshotPrefsSetFlagSecure() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hasPasscode", "true").commit();
        assertTrue(AppHost.secure(AppHost.launch()));
        // hasPasscode is set back to false here, so this launch shows that the hide-snapshot
        // preference alone is enough.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("hasPasscode", "false").putBoolean("hideSnapshotPref", true).commit();
        assertTrue(AppHost.secure(AppHost.launch()));
    }

    @Test
    public void destroyedActivityStopsHandlingMessenger() {
        ActivityController<SeldetoActivity> controller =
                Robolectric.buildActivity(SeldetoActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // minimizeApp starts a home activity when handled, so an empty started-activity queue
        // after this broadcast shows that the destroyed activity no longer reacts.
        controller.destroy();
        LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(SeldetoExtensions.createMessengerIntent("native", "minimizeApp", ""));
        AppHost.idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void launchMovesCrosswalkDataOnce() throws Exception {
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        AppHost.launch();
        // With no app_xwalkcore the migration returns before creating any directory, so
        // app_webview must not appear.
        assertFalse(new File(dataDir, "app_webview").exists());

        File xwalkProfile = new File(dataDir, "app_xwalkcore/Default");
        new File(xwalkProfile, "Local Storage").mkdirs();
        Files.write(new File(xwalkProfile, "Local Storage/file__0.localstorage").toPath(), "zapps".getBytes());
        Files.write(new File(xwalkProfile, "Cookies").toPath(), "old".getBytes());
        File webViewProfile = new File(dataDir, "app_webview/Default");
        webViewProfile.mkdirs();
        // Cookies exist on both sides to check that the target copy wins, while Local Storage
        // exists only in the old profile and must arrive with its contents.
        Files.write(new File(webViewProfile, "Cookies").toPath(), "new".getBytes());

        AppHost.launch();
        assertEquals("zapps", new String(Files.readAllBytes(new File(webViewProfile, "Local Storage/file__0.localstorage").toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(webViewProfile, "Cookies").toPath())));
        assertFalse(new File(dataDir, "app_xwalkcore").exists());
    }

    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    private static final class Picked implements ValueCallback<Uri[]> {
        Uri[] value;
        /**
         * answered tells a null answer apart from no answer at all, which value alone cannot show.
         */
        boolean answered;
        @Override public void onReceiveValue(Uri[] value) { this.value = value; answered = true; }
    }

    /** Opens a page's file input; answers the permission request that it makes. */
    private static Picked chooseFile(SeldetoActivity activity, int grant) {
        WebChromeClient client = shadowOf(AppHost.webView(activity)).getWebChromeClient();
        // Only this chrome client subclass is expected to ask for permissions before it opens a
        // chooser.
        assertTrue(client instanceof SeldetoSystemWebChromeClientWithCamera);
        Picked picked = new Picked();
        assertTrue(client.onShowFileChooser(AppHost.webView(activity), picked, new Chooser()));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(UPLOAD_PERMISSIONS, request.requestedPermissions);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // The grant is also recorded on the application shadow, so later permission checks
            // agree with the result passed in.
            shadowOf(activity.getApplication()).grantPermissions(UPLOAD_PERMISSIONS);
        }
        // All three entries get the same code, so a partial grant is not covered.
        activity.onRequestPermissionsResult(request.requestCode, UPLOAD_PERMISSIONS, new int[] {grant, grant, grant});
        AppHost.idle();
        return picked;
    }

    @Test
    public void fileInputWithPermissionHandsPickedFileToPage() {
        SeldetoActivity activity = AppHost.launch();
        Picked picked = chooseFile(activity, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser carries initial intents besides the content picker; the test checks only
        // that they exist.
        assertNotNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://media/external/images/7");
        // The result is matched to the chooser intent, and its single data URI reaches the page as
        // a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.value);
    }

    @Test
    public void fileInputWithoutPermissionExplains() {
        SeldetoActivity activity = AppHost.launch();
        Picked picked = chooseFile(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn on Permissions", shadowOf(dialog).getTitle());

        // Dismissed with back: the page's file input is answered, so it can open again
        dialog.cancel();
        // Lets the cancel handling posted to the main looper run before the callback is checked.
        AppHost.idle();
        assertTrue(picked.answered);
        assertNull(picked.value);
    }

    private static final class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        /**
         * Video and audio are asked for together, and the test expects the whole list back in
         * grant.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pagePermissionRequestsAreGrantedToAppsOwnPages() {
        WebChromeClient client = shadowOf(AppHost.webView(AppHost.launch())).getWebChromeClient();
        // Same host and port as the store URL built from launch parameters, granted even though
        // this activity was launched with none.
        Request store = new Request("https://demo.store.example:4000/");
        client.onPermissionRequest(store);
        assertArrayEquals(store.getResources(), store.granted);

        Request other = new Request("https://ads.example.net/");
        client.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }
}
