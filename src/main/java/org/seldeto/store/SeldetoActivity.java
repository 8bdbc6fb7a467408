/*
 * Runs the store's Cordova web app and lets web-side code control the native window. onCreate
 * records the start time and turns on screen-capture protection if preferences ask for it. It then
 * runs MigrateFromXwalk.handleMigration, builds the web view, and loads either the configured
 * start url or one assembled from the launch intent. Finally it subscribes to local
 * messenger-action broadcasts, which set the keyboard mode or status bar colour, or jump to the
 * home screen. Static fields expose start time and foreground state, and static helpers round-trip
 * a string through an Android keystore AES-GCM key.
 */
package org.seldeto.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SeldetoSystemWebChromeClientWithCamera;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class SeldetoActivity extends CordovaActivity
{
    public static final String LOG_TAG = SeldetoActivity.class.getSimpleName();
    /**
     * Preference file name shared with SeldetoApplication.getEncryptedKey, which reads stored
     * ciphertext and IVs from it.
     */
    public static final String SELDETO_PREFERENCES = "seldeto_pref";

    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Null until the first onCreate, then reset on every creation of the activity.
     */
    public static Date appStartTime = null;
    public static final long SECONDS_PER_MINUTE = 60;
    public static final long SYNC_INTERVAL_IN_MINUTES = 15;

    /**
     * Static and boxed; true between onResume and onPause, so other code can tell whether this
     * activity is in the foreground.
     */
    public static Boolean isVisible = false;

    /**
     * Listens for local "messenger-action" broadcasts
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        // Each broadcast maps to at most one window action; an event matching no case is ignored,
        // and extras absent from the intent arrive as null.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract message payload
            MessengerParams messengerParams = new MessengerParams(
                intent.getStringExtra("sender"),
                intent.getStringExtra("event"),
                intent.getStringExtra("data")
            );

            // Switch depending on event type
            switch(messengerParams.event)
            {
                case "setKeyboardState":
                    // Only the exact, case-sensitive text "true" selects the resize mode; any
                    // other data, such as "True" or "1", selects pan.
                    setKeyboardState(messengerParams.data.equals("true"));
                    break;
                case "setStatusBarColor":
                    // The data goes to Color.parseColor unchanged, for example "#FF0000" or a
                    // named colour such as "red".
                    setStatusBarColor(messengerParams.data);
                    break;
                case "minimizeApp":
                    minimizeApp();
                    break;
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(LOG_TAG, "onPause called");
        // Cleared after the parent has paused, so the flag stays false while the activity is
        // hidden.
        isVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "onResume called");
        isVisible = true;
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before the parent tears down, so no messenger-action broadcast reaches a
        // destroyed activity; this pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Captured before super.onCreate, so the timestamp covers the whole startup.
        appStartTime = Calendar.getInstance().getTime();

        super.onCreate(savedInstanceState);

        // Set up Fabric
        Fabric.with(this, new Crashlytics());

        //Hide from snapshot
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hideSnapshot = prefs.getBoolean("hideSnapshotPref", false);
        // The passcode flag is stored as a string; Boolean.parseBoolean yields true only for
        // "true" in any letter case, and false for anything else, including the default.
        boolean hasPasscode = Boolean.parseBoolean(prefs.getString("hasPasscode", "false"));
        if(hideSnapshot || hasPasscode) {
            // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        String appUrl;

        // Runs before super.init, so the migration happens before the web view exists.
        MigrateFromXwalk.handleMigration(getApplicationContext());

        // super.init creates appView, so the chrome client can only be replaced after this call;
        // the casts require the system web view engine to be in use.
        super.init();
        ((SystemWebView) appView.getView()).setWebChromeClient(new SeldetoSystemWebChromeClientWithCamera((SystemWebViewEngine) appView.getEngine()));

        // A launch intent whose package carries "%%"-separated parameters selects a custom store url
        if (getIntent().getPackage() != null && getIntent().getPackage().contains("%%")) {
            appUrl = buildLocalStoreUrl();
        }
        else {
            appUrl = Config.getStartUrl();
        }
        super.loadUrl(appUrl);

        // Registered after the page starts loading; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            new IntentFilter("messenger-action")
        );
    }

    /**
     * Only on API 23 (M) and later, where KeyGenParameterSpec exists: generates an AES key under a
     * fixed alias in the Android keystore, limited to GCM without padding, then round-trips a
     * fixed string through encryptString. On older devices nothing happens, and any failure is
     * logged rather than thrown.
     */
    public static void testEncryptString() {
        String alias = "xkcd";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();

                Log.d(LOG_TAG, "LIVE DEMO!!: " + encryptString(alias, "HELLO MOFO!!"));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }
    /**
     * Encrypts initialText with the keystore key stored under alias and at once decrypts it
     * through decryptString using the cipher's IV; the key must already exist, for example from
     * testEncryptString. The returned string keeps its empty initial value, so results show only
     * in the log.
     */
    public static String encryptString(String alias, String initialText) {
        Log.d(LOG_TAG, "starting with initialText: " + initialText);
        String encryptedText = "";
        try {
            byte[] originalPlaintext = initialText.getBytes();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded, with null parameters, before keys can be read
            // from it.
            keyStore.load(null);
            SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
            Cipher input = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider picks one; getIV reads it back, and it must
            // travel with the ciphertext for decryption.
            input.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = input.doFinal(originalPlaintext);

            decryptString(alias, encryptedBytes, input.getIV());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }


        return encryptedText;
    }
    /**
     * Reverses encryptString: cipherText must still end with its GCM tag and iv must be the exact
     * IV used to encrypt, otherwise doFinal fails verification and the error is logged. The
     * plaintext is logged as UTF-8 while the returned string stays empty.
     */
    public static String decryptString(String alias, byte[] cipherText, byte[] iv) {
        Log.d(LOG_TAG, "trying to decrypt: " + cipherText + " iv length: " + iv.length + " iv: " + iv);
        String decryptedText = "";
        try {
            Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the authentication tag length in bits and must match the tag appended during
            // encryption.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
            output.init(Cipher.DECRYPT_MODE, secretKey, spec);
            byte[] decryptedBytes = output.doFinal(cipherText);

            Log.d(LOG_TAG, "decryptedText is: " + new String(decryptedBytes, 0, decryptedBytes.length, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return decryptedText;
    }

    // Builds the store url from "key=value" tokens carried in the launch intent's package
    private String buildLocalStoreUrl() {
        // split treats the delimiter as a regex; "%%" has no special characters, so
        // "x%%host=abc%%version=9" yields "x", "host=abc" and "version=9".
        String delims = "%%";
        String packageName = getIntent().getPackage();
        String[] tokens = packageName.split(delims);

        String host = "";
        String debug_host = "";
        String cordovaVersion = "";
        String casual = "";
        String remote_env = "";

        // Every token is checked against every key by substring containment, and a later matching
        // token overwrites an earlier one. The value is whatever follows the first "="; a token
        // without "=" keeps its whole text, since indexOf gives -1 and substring(0) returns
        // everything.
        for(String tok : tokens) {
            if(tok.contains("host")) {
                host = tok.substring(tok.indexOf("=") + 1);
            }
            if(tok.contains("version")) {
                cordovaVersion = tok.substring(tok.indexOf("=") + 1);
            }
            if(tok.contains("casual_user")) {
                // No value is read here: any token containing casual_user appends this fixed query
                // fragment.
                casual = "&orgId=1340&casual=true&loginScope=casual2";
            }
            if(tok.contains("REMOTE_ENV")){
                remote_env = "&remoteenv=" + tok.substring(tok.indexOf("=") + 1);
            }
            if(tok.contains("DEBUG_HOST")){
                // For example, the token "DEBUG_HOST=devbox" produces
                // "&debug=devbox:7001&debugssl=true".
                debug_host = "&debug="+tok.substring(tok.indexOf("=") + 1)+":7001&debugssl=true";
            }
        }
        String safe = "[A-Za-z0-9.-]*";
        // The host and the remote-environment and debug values may contain only letters, digits,
        // dots and hyphens; the optional groups let each fragment be empty. If any check fails,
        // the configured start url is loaded instead.
        if (!host.matches(safe) || !remote_env.matches("(&remoteenv=" + safe + ")?")
                || !debug_host.matches("(&debug=" + safe + ":7001&debugssl=true)?")) {
            Log.e(LOG_TAG, "Ignoring store url from launch intent: " + host + remote_env + debug_host);
            return Config.getStartUrl();
        }
        return "https://" + host + ".store.example:4000/?phonegap=true&scheme=cprzstore&cordova=" + cordovaVersion + casual + remote_env + debug_host;
    }

    /**
     * Sets the window soft input mode (onscreen keyboard) dynamically to
     * allow for the onscreen keyboard to cover the webview or resize the webview.
     *
     * When a zapp is active, the window uses SOFT_INPUT_ADJUST_RESIZE;
     * otherwise it uses SOFT_INPUT_ADJUST_PAN.
     *
     * @param isZappActive whether a zapp is currently active
     */
    private void setKeyboardState(boolean isZappActive)
    {
        final int keyboardLayout = isZappActive
            ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        ;
        getWindow().setSoftInputMode(keyboardLayout);
    }

    /**
     * Sets the color of the status bar
     *
     * @param color color string understood by Color.parseColor
     */
    private void setStatusBarColor(String color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // colour; a string parseColor cannot read throws IllegalArgumentException.
            getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Switches to the HOME context
     */
    private void minimizeApp()
    {
        // ACTION_MAIN with CATEGORY_HOME opens the launcher, which sends this task to the
        // background without finishing it; FLAG_ACTIVITY_NEW_TASK is needed because the home
        // activity runs in its own task.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
