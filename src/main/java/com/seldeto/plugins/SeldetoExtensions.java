/*
 * A Cordova plugin whose execute method maps each action name from JavaScript to a private
 * handler, reading arguments by position from the JSON array and answering through the given
 * callback context. The handlers bridge the web layer to native features: progress dialogs, cookie
 * lookup, Android Keystore encryption into shared preferences, managed-app restrictions,
 * fingerprint checks, file watching, image cropping, home-screen shortcuts and local broadcasts to
 * the rest of the app. State kept across calls is the active dialog, the pending crop callback,
 * the lazily created fingerprint helper and a map of file observers keyed by component name. Work
 * that touches the dialog or the WebView's URL is posted to the UI thread, and reading logcat runs
 * on Cordova's thread pool.
 */
package com.seldeto.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginResult;
import org.seldeto.store.SeldetoActivity;
import org.seldeto.store.SeldetoApplication;
import org.seldeto.store.InAppBrowserActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldetoExtensions extends CordovaPlugin {

    public static final String LOG_TAG = SeldetoExtensions.class.getSimpleName();
    /**
     * Key for a boolean in the default shared preferences, written by the setHideSnapshotPref
     * action.
     */
    public static final String HIDE_SNAPSHOT_PREF = "hideSnapshotPref";
    /**
     * Intent action of every messenger broadcast built by createMessengerIntent.
     */
    public static final String MESSENGER_ACTION = "messenger-action";
    /**
     * Sender name for broadcasts that originate in this plugin rather than in JavaScript.
     */
    public static final String SENDER = "native";
    /**
     * Default-preferences key that getReferrerString reads; nothing in this class writes it.
     */
    public static final String REFERRER_PREF_KEY = "referrerString";
    /**
     * Extra that addToHomescreen puts on the shortcut intent and getOpenUrl reads back from the
     * launching intent.
     */
    public static final String EXTRA_ZAPP_URL = "com.ex.local.store.URL";

    private static final String lineEndPlaceholder = "!!!A@@@";
    /**
     * Dialog currently shown by showLoading; only read and written on the UI thread, and null once
     * hideLoading has dismissed it.
     */
    private ProgressDialog activeDialog;
    /**
     * Callback of the latest cropImageSquare call, answered in onActivityResult; a second crop
     * request replaces it.
     */
    private CallbackContext cropImageContext;
    /**
     * Active file observers keyed by the component name given to registerForFileChange, so a
     * component has at most one observer at a time.
     */
    private Map<String, FileObserver> fileObservers = null;
    /**
     * Created on first use by isTouchEnrolled or fingerprintScannerAuthenticate and then shared by
     * both and by releaseFingerprint.
     */
    private FingerprintHelper mFingerprintHelper;

    public SeldetoExtensions() {
        fileObservers = new HashMap<String, FileObserver>();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every handled case returns true; an action name not listed falls through to return
        // false, which Cordova treats as an unknown action.
        switch (action) {
            case "echo": {
                String message = args.getString(0);
                this.echo(message, callbackContext);
                return true;
            }
            case "timeSinceStartup": {
                this.timeSinceStartup(callbackContext);
                return true;
            }
            case "getCookie": {
                String domain = args.getString(0);
                String key = args.getString(1);
                String path = args.getString(2);
                this.getCookie(domain, key, path, callbackContext);
                return true;
            }
            case "showLoading": {
                String loadingMessage = args.getString(0);
                String title = args.getString(1);
                this.showLoading(loadingMessage, title, callbackContext);
                return true;
            }
            case "openExternalNativeApp": {
                String scheme = args.getString(0);
                String playStoreLink = args.getString(1);
                this.openExternalNativeApp(scheme, playStoreLink, callbackContext);
                return true;
            }
            case "hideLoading": {
                this.hideLoading(callbackContext);
                return true;
            }
            case "zappShow": {
                this.zappShow(callbackContext);
                return true;
            }
            case "zappHide": {
                this.zappHide(callbackContext);
                return true;
            }
            case "zappLoad": {
                String zappUrl = args.getString(0);
                this.zappLoadUrl(zappUrl, callbackContext);
                return true;
            }
            case "messengerEmit": {
                String sender = args.getString(0);
                String event = args.getString(1);
                String data = args.getString(2);
                this.messengerEmit(sender, event, data, callbackContext);
                return true;
            }
            case "getBundleId": {
                this.getPackageName(callbackContext);
                return true;
            }
            case "cropImageSquare": {
                String imageUrl = args.getString(0);
                this.cropImageSquare(imageUrl, callbackContext);
                return true;
            }
            case "bgsRun": {
                return true;
            }
            case "getLogs": {
                this.getLogs(callbackContext);
                return true;
            }
            case "getOpenUrl": {
                this.getOpenUrl(callbackContext);
                return true;
            }
            case "setHideSnapshotPref": {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // Boolean.valueOf is true only for the string "true" in any letter case; any other
                // value, such as "1" or "yes", stores false.
                editor.putBoolean(HIDE_SNAPSHOT_PREF, Boolean.valueOf(args.getString(0)));
                editor.apply();
                return true;
            }
            case "addToHomescreen": {
                String zappName = args.getString(0);
                String zappIconUrl = args.getString(1);
                String zappLaunchUrl = args.getString(2);
                this.addToHomescreen(zappName, zappIconUrl, zappLaunchUrl, callbackContext);
                return true;
            }
            case "setIsZappActive": {
                String isZappActive = args.getString(0);
                this.setIsZappActive(isZappActive);
                return true;
            }
            case "setStatusBarColor": {
                String color = args.getString(0);
                this.setStatusBarColor(color);
                return true;
            }
            case "inAppBrowser": {
                String url = args.getString(0);
                this.inAppBrowser(url);
                return true;
            }
            case "minimizeApp": {
                this.minimizeApp();
                return true;
            }
            case "getImageHash": {
                // The result is String.hashCode of the argument, a 32-bit int: the same string
                // always gives the same number, and "ab" gives 97*31+98 = 3105.
                callbackContext.success(generateHash(args.getString(0)));
                return true;
            }
            case "isTouchEnrolled": {
                this.isTouchEnrolled(callbackContext);
                return true;
            }
            case "launchInCustomBrowser": {
                this.launchInCustomBrowser(callbackContext, args.getString(0));
                return true;
            }
            case "fingerprintScannerAuthenticate": {
                this.fingerprintScannerAuthenticate(callbackContext);
                return true;
            }
            case "releaseFingeprint": {
                this.releaseFingerprint(callbackContext);
                return true;
            }
            case "getOrgToken": {
                this.getOrgToken(callbackContext);
                return true;
            }
            case "getXkcd": {
                Log.d(LOG_TAG, "getXkcd started");
                this.getXkcd(callbackContext);
                return true;
            }
            case "getReferrerString": {
                this.getReferrerString(callbackContext);
                return true;
            }
            case "getManagedAppData": {
                this.getManagedAppData(callbackContext);
                return true;
            }
            case "setUserDefault": {
                // Unlike the other actions, the argument is one JSON object with "key" and "value"
                // members; a missing member throws JSONException out of execute.
                JSONObject keyVal = args.getJSONObject(0);
                String key = keyVal.getString("key");
                String value = keyVal.getString("value");
                this.setUserDefault(callbackContext, key, value);
                return true;
            }
            case "registerForFileChange": {
                String folder = args.getString(0);
                String componentName = args.getString(1);
                Log.d(LOG_TAG, "registerForFileChange on " + folder);
                // Any observer already registered for this component is stopped before the new one
                // replaces it, so two observers never report for the same component.
                FileObserver previous = fileObservers.get(componentName);
                if (previous != null) {
                    previous.stopWatching();
                }
                // registerForFileChange returns null when the folder is rejected, and that null is
                // stored under the component name.
                fileObservers.put(componentName, this.registerForFileChange(folder, callbackContext));
                return true;
            }
            case "unregisterForFilesChange": {
                Log.d(LOG_TAG, "unregisterForFilesChange called");
                String componentNameToRemove = args.getString(0);
                if (componentNameToRemove != null) {
                    // The observer is stopped, but its entry stays in the map until a later
                    // registration for the same name replaces it.
                    FileObserver observer = fileObservers.get(componentNameToRemove);
                    if (observer != null) {
                        observer.stopWatching();
                    }
                }
                return true;
            }
            case "encryptAndSave":{
                Log.d(LOG_TAG, "storeXkcd started");
                // Errors thrown while reading the arguments are only printed; encryptAndSave
                // reports its own failures through the callback.
                try {
                    String alias = args.getString(0);
                    String dataToStore = args.getString(1);
                    encryptAndSave(alias, dataToStore, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case "savePasscode": {
                Log.d(LOG_TAG, "savePasscode started");
                // The value is stored first and then read back through getPasscode on the same
                // callback context, in this order.
                try {
                    String alias = args.getString(0);
                    String dataToStore = args.getString(1);
                    encryptAndSave(alias, dataToStore, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, "getPasscode started");
                this.getPasscode(callbackContext);

                return true;
            }
            case "getPasscode": {
                Log.d(LOG_TAG, "getPasscode started");
                this.getPasscode(callbackContext);
                return true;
            }
        }

        return false;
    }

    private void releaseFingerprint(CallbackContext callbackContext) {
        // When no helper has been created yet there is nothing to release.
        if (mFingerprintHelper != null) {
            mFingerprintHelper.release(callbackContext);
        }
    }

    private void fingerprintScannerAuthenticate(CallbackContext callbackContext) {
        if (mFingerprintHelper == null) {
            mFingerprintHelper = new FingerprintHelper(this.cordova.getActivity());
        }

        // Any earlier session is released with no callback before a new authentication starts on
        // the given callback.
        mFingerprintHelper.release(null);
        mFingerprintHelper.authenticate(callbackContext);
    }

    private void isTouchEnrolled(CallbackContext callbackContext) {
        if (mFingerprintHelper == null) {
            mFingerprintHelper = new FingerprintHelper(this.cordova.getActivity());
        }

        // The sensor check itself and the answer sent to the callback are left to the helper.
        mFingerprintHelper.isSensorAvailable(callbackContext);
    }


    private void launchInCustomBrowser(CallbackContext callbackContext, String url) {

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        // Success is reported as soon as the tab is launched, not when the user closes it.
        customTabsIntent.launchUrl(this.cordova.getActivity(), Uri.parse(url));
        callbackContext.success();
    }

    private void getXkcd(CallbackContext callbackContext)
    {
        // The stored value is read under the alias "xkcd" by the application class; null or an
        // empty string both take the error branch.
        String xkcd = SeldetoApplication.getEncryptedKey("xkcd",webView.getContext());
        if(!TextUtils.isEmpty(xkcd))
        {
            callbackContext.success(xkcd);
        }
        else {
            callbackContext.error("Unable to get xkcd from device");
        }


    }

    private  void savePasscode (String alias, String dataToStore, CallbackContext callbackContext){
        generateKeyForAlias(alias);

        byte[] originalPlaintext = dataToStore.getBytes();

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secret = (SecretKey) keyStore.getKey(alias, null);

            Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
            inputCipher.init(Cipher.ENCRYPT_MODE, secret);

            byte[] ciphertext = inputCipher.doFinal(originalPlaintext);
            byte[] iv = inputCipher.getIV();

            String ciphertextString = Base64.encodeToString(ciphertext, Base64.DEFAULT);
            String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

            Log.d(LOG_TAG, "saving iv with length: " + iv.length + " string: " + ivString);

            SharedPreferences sharedPref = webView.getContext().getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(alias, ciphertextString);
            editor.putString(alias + "_iv", ivString);
            editor.apply();
            callbackContext.success("pkcd stored successfully");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error!", e);
            callbackContext.error("Unable to store pkcd in device");
        }
    }

    private void getPasscode(CallbackContext callbackContext)
    {
        // Read under the alias "pkcd"; when nothing is stored the callback succeeds with a null
        // message instead of an error.
        String pkcd = SeldetoApplication.getEncryptedKey("pkcd",webView.getContext());
        if(!TextUtils.isEmpty(pkcd))
        {
            callbackContext.success(pkcd);
        }
        else {
            callbackContext.success((String) null);
        }
    }

    private void encryptAndSave(String alias, String dataToStore, CallbackContext callbackContext) {
        // A key for the alias is generated on each call before encrypting; on API levels below 23
        // nothing is generated, and whatever key the store already holds under that alias is used.
        generateKeyForAlias(alias);

        // getBytes uses the platform default charset, so reading the value back must decode with
        // the same charset.
        byte[] originalPlaintext = dataToStore.getBytes();

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore provider needs load(null) before keys can be read; the key
            // material stays inside the keystore.
            keyStore.load(null);
            SecretKey secret = (SecretKey) keyStore.getKey(alias, null);

            Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");
            // In GCM mode the cipher picks a fresh random IV at init, which is why the IV is read
            // back after doFinal instead of being supplied.
            inputCipher.init(Cipher.ENCRYPT_MODE, secret);

            byte[] ciphertext = inputCipher.doFinal(originalPlaintext);
            byte[] iv = inputCipher.getIV();

            String ciphertextString = Base64.encodeToString(ciphertext, Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks into longer output, so readers must decode with a
            // Base64 mode that accepts them.
            String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

            Log.d(LOG_TAG, "saving iv with length: " + iv.length + " string: " + ivString);

            // Ciphertext and IV go under the alias and alias + "_iv" in a private preferences
            // file; for alias "pkcd" the keys are "pkcd" and "pkcd_iv", and decryption needs both.
            SharedPreferences sharedPref = webView.getContext().getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(alias, ciphertextString);
            editor.putString(alias + "_iv", ivString);
            editor.apply();
            callbackContext.success(alias + " stored successfully");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error!", e);
            // Any failure in the keystore, cipher or preferences steps, including a missing key,
            // ends here with an error naming the alias.
            callbackContext.error("Unable to store " + alias + " in device");
        }
    }

    private void generateKeyForAlias(String alias) {

        Log.d(LOG_TAG, "generateKeyForAlias started");

        try {
            // KeyGenParameterSpec exists only from API 23, so older devices skip generation
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The spec limits the key to GCM with no padding, matching the AES/GCM/NoPadding
                // cipher that encryptAndSave uses.
                keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
            }

        } catch (Exception e) {
            // Failures are only logged; the caller then fails later, when it asks the keystore for
            // the key.
            Log.e(LOG_TAG, "Error!", e);
        }
    }

    private FileObserver registerForFileChange(final String zappDbFolderName, final CallbackContext callbackContext) {
        final File filesDir = this.webView.getContext().getFilesDir();
        // The folder is taken relative to the app's internal files directory, so callers pass a
        // name such as "db" rather than a full path.
        final String fullFolderPath =
                filesDir + "/" + zappDbFolderName;
        Log.d(LOG_TAG, "registerForCardsChange called with: " + fullFolderPath);

        // A name that resolves outside the files directory is refused, for example "../other",
        // whose canonical path leaves the base folder.
        if (!isInsideFolder(filesDir, new File(fullFolderPath))) {
            callbackContext.error("Invalid folder name");
            return null;
        }

        final PluginResult fileChangeResultSuccess = new PluginResult(PluginResult.Status.OK);
        // Keeping the callback lets the same callback receive one OK result per change instead of
        // only the first.
        fileChangeResultSuccess.setKeepCallback(true);

        FileObserver observer = new FileObserver(fullFolderPath) {
            @Override
            public void onEvent(int event, String file) {
                // Only an exact MODIFY event is reported; creation, deletion and events combined
                // with other flags send nothing, and the result carries no file name.
                if (event == FileObserver.MODIFY) {
                    Log.v(LOG_TAG, "onEvent called with event FileObserver.MODIFY with file: " +
                        fullFolderPath);
                    callbackContext.sendPluginResult(fileChangeResultSuccess);
                }
            }
        };

        // Watching starts here; the returned observer must be stopped through the map in execute
        // to end it.
        observer.startWatching();

        return observer;
    }

    private static boolean isInsideFolder(File baseDir, File target) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison, so the test
            // is on the real location.
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator is appended so a sibling sharing the prefix fails: with base
            // "/data/files", "/data/files/db" passes but "/data/filesX" does not.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error!", e);
            return false;
        }
    }

    private Bundle getAppRestrictions() {
        // RestrictionsManager is available from API 21 and returns the managed configuration set
        // for this app, or an empty bundle when none is set.
        RestrictionsManager myRestrictionsMgr =
                (RestrictionsManager) cordova.getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);

        return myRestrictionsMgr.getApplicationRestrictions();
    }

    private void getManagedAppData(CallbackContext callbackContext) {
        try{
            Bundle appRestrictions = getAppRestrictions();

            JSONObject managedAppData = new JSONObject();

            // Every restriction key is copied as-is into the JSON object, keeping its value type;
            // a JSONException from put is reported through the error callback.
            for (String key : appRestrictions.keySet()) {
                Object value = appRestrictions.get(key);
                managedAppData.put(key, value);
            }

            callbackContext.success(managedAppData);
        } catch (Exception e) {
            Log.e("MDM Error", e.getMessage() + e.toString());
            callbackContext.error(e.getMessage());
        }
    }

    private void getOrgToken(CallbackContext callbackContext) {
        Bundle appRestrictions = getAppRestrictions();

        // When the restriction is absent the callback succeeds with an empty string, so callers
        // test for "" rather than an error.
        if (appRestrictions.containsKey("seldetoOrgToken")) {
            String seldetoOrgToken = appRestrictions.getString("seldetoOrgToken");
            callbackContext.success(seldetoOrgToken);
        } else {
            callbackContext.success("");
        }
    }

    private void getReferrerString(CallbackContext callbackContext) {
        Log.d(LOG_TAG, "getReferrerString started");

        String result = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext())
            .getString(REFERRER_PREF_KEY, null);

        Log.d(LOG_TAG, "getReferrerString got " + result);

        // A missing preference is answered as an empty string, never as an error.
        if (result != null) {
            callbackContext.success(result);
        } else {
            callbackContext.success("");
        }
    }

    private void minimizeApp() {
        // These three methods send no callback result; they only broadcast an event with the
        // native sender for a receiver elsewhere in the app.
        this.sendBroadcast(SENDER, "minimizeApp", "");
    }

    private void setStatusBarColor(String color) {
        this.sendBroadcast(SENDER, "setStatusBarColor", color);
    }

    private void setIsZappActive(String isZappActive) {
        // The receiver gets the event name "setKeyboardState", not the action name, with the given
        // string as data.
        this.sendBroadcast(SENDER, "setKeyboardState", isZappActive);
    }

    private void getOpenUrl(CallbackContext callbackContext) {

        // The extra is present when the activity was started from a shortcut made by
        // addToHomescreen; otherwise the call fails with an error.
        String zappUrl = this.cordova.getActivity().getIntent().getStringExtra(EXTRA_ZAPP_URL);
        if (zappUrl == null) {
            callbackContext.error("no zapp url found on intent");
        } else {
            callbackContext.success(zappUrl);
        }
    }

    private void addToHomescreen(String zappName, String zappIconUrl, String zappLaunchUrl, CallbackContext callbackContext) {
        Intent shortcutIntent = new Intent();
        // The shortcut reopens this app's activity with the launch URL both as intent data and as
        // the extra that getOpenUrl reads.
        shortcutIntent.setComponent(new ComponentName(this.cordova.getActivity(), SeldetoActivity.class));
        shortcutIntent.setData(Uri.parse(zappLaunchUrl));
        shortcutIntent.putExtra(EXTRA_ZAPP_URL, zappLaunchUrl);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required to start an activity from the launcher, and CLEAR_TOP brings an
        // existing instance to the front instead of stacking another.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent putShortCutIntent = new Intent();
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, zappName);

        // The dimension is converted to pixels, so the icon is scaled to the launcher icon size of
        // this device's density.
        int iconSize = (int) this.cordova.getActivity().getResources().getDimension(android.R.dimen.app_icon_size);
        String normalizedIconUrl = Uri.parse(zappIconUrl).getEncodedPath();

        Bitmap icon = BitmapFactory.decodeFile(normalizedIconUrl);
        // decodeFile returns null when the file is missing or not an image; the shortcut is then
        // not created.
        if (icon == null) {
            callbackContext.error("Unable to read icon " + zappIconUrl);
            return;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(icon,iconSize,iconSize, true);

        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        // The legacy launcher broadcast installs the shortcut; launchers that ignore it create
        // nothing, yet success is still reported.
        putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        this.cordova.getActivity().sendBroadcast(putShortCutIntent);

        callbackContext.success();
    }

    private void getLogs(CallbackContext callbackContext) {
        final String packageName = this.cordova.getActivity().getApplicationContext().getPackageName();
        final JSONArray logsJson = new JSONArray();

        // Reading logcat blocks until the output ends, so it runs on Cordova's thread pool rather
        // than on the WebView thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Process process = null;
                try {
                    // The -d flag dumps the buffer and exits, which lets the read loop reach end
                    // of stream; -v time prefixes each line with its timestamp.
                    process = Runtime.getRuntime().exec(String.format("logcat -d -v time %s", packageName));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each logcat line becomes one string element of the resulting array.
                        logsJson.put(line);
                    }
                    callbackContext.success(logsJson);
                } catch (Exception e) {
                    callbackContext.error(e.toString());
                } finally {
                    // closes its streams, the reader's among them
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        });
    }

    private static String getFileExtension(String fileName) {
        // Everything after the last dot is the extension, so "photo.jpg" gives "jpg" and
        // "a.tar.gz" gives "gz".
        return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
    }

    private void cropImageSquare(String imageUrl, CallbackContext cb){
        cropImageContext = cb;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String extension = getFileExtension(imageUrl);
        // The timestamp goes before the extension, so "/p/img.jpg" becomes
        // "/p/img_<yyyyMMdd_HHmmss>.jpg"; replace changes every occurrence of ".jpg" in the
        // string, not only the last.
        String outputImage = imageUrl.replace("." + extension , "_" + timeStamp + "." + extension);

        Intent cropIntent = new Intent();
        cropIntent.setClass(this.cordova.getActivity().getApplicationContext(), CropImageActivity.class);
        cropIntent.setData(Uri.parse(imageUrl));
        // Aspect 1 by 1 forces a square crop, and the output extra tells the crop activity where
        // to write the result.
        cropIntent.putExtra("aspect_x", 1);
        cropIntent.putExtra("aspect_y", 1);
        cropIntent.putExtra("output", Uri.parse(outputImage));

        // Request code 6709 is the code onActivityResult matches to answer the saved crop
        // callback.
        this.cordova.startActivityForResult(this, cropIntent, 6709);
    }

    private void inAppBrowser(String url){
        // Launch InAppBrowserActivity with the given url
        Intent browserIntent = new Intent();
        browserIntent.setClass(this.cordova.getActivity().getApplicationContext(), InAppBrowserActivity.class);
        browserIntent.setData(Uri.parse(url));
        // The result of this request is not handled in onActivityResult, because only code 6709 is
        // checked there.
        this.cordova.startActivityForResult(this, browserIntent, 0x0D);
    }

    private void getPackageName(CallbackContext callbackContext){
        String packageName = this.cordova.getActivity().getApplicationContext().getPackageName();
        callbackContext.success(packageName);
    }

    public static Intent createMessengerIntent(String sender, String event, String data) {
        // Messenger intents carry their payload in three string extras, "sender", "event" and
        // "data", which receivers read back by those names.
        Intent intent = new Intent(MESSENGER_ACTION);
        intent.putExtra("sender", sender);
        intent.putExtra("event", event);
        intent.putExtra("data", data);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // crop
        if (requestCode == 6709) {

            // Only a successful crop answers the saved callback; a cancelled crop sends nothing
            // back to it.
            if (resultCode == Activity.RESULT_OK) {

                // The crop activity returns the written image's URI under the same "output" key
                // that cropImageSquare set.
                Uri returnedUri = data.getParcelableExtra("output");
                cropImageContext.success(returnedUri.toString());
            }
        }
    }

    private void messengerEmit(String sender, String event, String data, CallbackContext callbackContext) {
        // The event is broadcast before the interceptor runs, and success is sent only after both
        // finish.
        sendBroadcast(sender, event, data);

        // Message interceptors
        this.messageInterceptor(sender, event, data);
        callbackContext.success();
    }

    private void sendBroadcast(String sender, String event, String data) {
        Intent intent = createMessengerIntent(sender, event, data);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this.cordova.getActivity()).sendBroadcast(intent);
    }

    private void zappShow(CallbackContext callbackContext) {
        callbackContext.success();
    }

    private void zappHide(CallbackContext callbackContext) {
        // The hide event carries null data, so receivers must allow a missing "data" extra.
        this.messengerEmit("native", "zapp/hide", null, callbackContext);
    }

    private void zappLoadUrl(String zappUrl, CallbackContext callbackContext) {
        this.messengerEmit("native", "zapp/load", zappUrl, callbackContext);
    }

    private void messageInterceptor(String sender, String event, String data) {
        // Only the "flushCache" event from the "capp" sender has a native side effect; any other
        // event is only broadcast.
        if (event.equals("flushCache") && sender.equals("capp")) {
            // Flush Android webView Cookies
            ICordovaCookieManager cookieManager = webView.getCookieManager();
            // Flushing writes the WebView's in-memory cookies to persistent storage.
            cookieManager.flush();
        }
    }

    private void getCookie(final String domain, final String key, final String path, final CallbackContext callbackContext) {
        // WebView methods such as getUrl must be called on the UI thread, so the whole lookup runs
        // there.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String urlPath = webView.getUrl();
                int urlPathIndex = urlPath.lastIndexOf("/");
                urlPath = urlPath.substring(0, urlPathIndex);
                URI webViewUrl = URI.create(urlPath);
                // Cookies are returned only when the page's host ends with the fixed domain
                // suffix; a URL without a host fails the check.
                boolean isSecureCall = webViewUrl.getHost() != null && webViewUrl.getHost().endsWith(".seldeto.com");

                if (!isSecureCall) {
                    callbackContext.error("Unauthorized cookie access");
                } else if (SeldetoExtensions.this.isNullOrEmpty(domain) || SeldetoExtensions.this.isNullOrEmpty(key)) {
                    callbackContext.error("One or more arguments not provided");
                } else {
                    String url = "https://" + domain + path;
                    String rawCookies = webView.getCookieManager().getCookie(url);
                    if (rawCookies != null) {
                        // The cookie manager returns pairs like "k1=v1; k2=x=y"; splitting on ";"
                        // and then on the first "=" only gives key "k2" with value "x=y".
                        String[] cookies = rawCookies.split(";");
                        for (String cookie : cookies) {
                            cookie = cookie.trim();
                            String[] cookiePair = cookie.split("=",2);
                            String cookieKey = cookiePair[0];
                            if (cookieKey.equals(key)) {
                                // A cookie with no "=" matches by name and returns an empty value;
                                // the first match wins.
                                String cookieValue = cookiePair.length > 1 ? cookiePair[1] : "";
                                callbackContext.success(cookieValue);
                                return;
                            }
                        }
                    }

                    callbackContext.error("Cookie not found");
                }
            }
        });
    }

    private void showLoading(final String message, final String title, final CallbackContext callbackContext) {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An earlier dialog is dismissed first so that at most one is shown and the field
                // never loses track of a visible dialog.
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
                // Indeterminate and not cancelable, so the dialog stays until hideLoading or the
                // next showLoading dismisses it.
                activeDialog = ProgressDialog.show(cordova.getActivity(), title, message, true, false);
                callbackContext.success("shown");
            }
        });
    }

    private void openExternalNativeApp(String scheme, String playStoreLink, CallbackContext callbackContext) {
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(scheme);
            appIntent.setData(uri);
            appIntent.putExtra(Browser.EXTRA_APPLICATION_ID, this.cordova.getActivity().getPackageName());
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // scheme, which sends control to the fallback link.
            this.cordova.getActivity().startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            // fall back to a link
            if (playStoreLink == null || playStoreLink.equals("")) {
                callbackContext.error("no fallback link");
                return;
            } else {
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(playStoreLink);
                    appIntent.setData(uri);
                    appIntent.putExtra(Browser.EXTRA_APPLICATION_ID, this.cordova.getActivity().getPackageName());
                    this.cordova.getActivity().startActivity(appIntent);
                } catch (ActivityNotFoundException f) {
                    callbackContext.error("invalid fallback link");
                    return;
                }
            }
        }
        callbackContext.success("opened external native app");
    }

    private void hideLoading(final CallbackContext callbackContext) {
        // on the UI thread too, so that it comes after a showLoading called before it
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeDialog != null) {
                    activeDialog.dismiss();
                    activeDialog = null;
                }
                callbackContext.success("hidden");
            }
        });
    }

    private void echo(String message, CallbackContext callbackContext) {

        // A null or empty message is answered with an error; anything else is sent back unchanged.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void timeSinceStartup(CallbackContext callbackContext) {

        String result = "-1";

        // The elapsed time is reported once: the start time is cleared afterward, so later calls
        // return "-1".
        if (SeldetoActivity.appStartTime != null) {
            Date currentTime = Calendar.getInstance().getTime();
            // Milliseconds between the recorded start and now; a start at 1000 ms and a call at
            // 3500 ms give "2500".
            long elapsedTime = currentTime.getTime() - SeldetoActivity.appStartTime.getTime();
            result = Long.toString(elapsedTime);
            SeldetoActivity.appStartTime = null;
        }

        callbackContext.success(result);
    }

    private boolean isNullOrEmpty(String str) {
        // "null" counts as empty too, because a JSON null read through getString arrives as that
        // text.
        return str == null || str.isEmpty() || str.equals("null");
    }

    private int generateHash(String imgRep) {
        return imgRep.hashCode();
    }

    public void setUserDefault(CallbackContext callbackContext, String key, String value) {

        // This writes to the same default preferences that hold the snapshot flag and the referrer
        // string, so a key with one of those names overwrites it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, String.valueOf(value));
        editor.apply();
        callbackContext.success("success");
    }
}
