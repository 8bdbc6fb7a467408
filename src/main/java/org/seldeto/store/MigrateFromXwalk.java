/*
 * Moves three named stores of web data from app_xwalkcore/Default into app_webview/Default, then
 * deletes app_xwalkcore with everything still in it. The presence of app_xwalkcore is the only
 * marker, so once a run has deleted it, later calls return at once.
 */
package org.seldeto.store;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Moves the web data of the earlier Crosswalk-based app (app_xwalkcore/Default)
 * into the system WebView's profile (app_webview/Default), once.
 */
public class MigrateFromXwalk
{
    public static final String LOG_TAG = MigrateFromXwalk.class.getSimpleName();

    private static final String[] WEB_DATA = { "Local Storage", "IndexedDB", "Cookies" };

    public static void handleMigration(Context context)
    {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        File xwalkDir = new File(dataDir, "app_xwalkcore");
        if (!xwalkDir.exists()) {
            return;
        }

        try {
            File xwalkProfile = new File(xwalkDir, "Default");
            File webViewProfile = new File(dataDir, "app_webview/Default");
            webViewProfile.mkdirs();

            for (String name : WEB_DATA) {
                File from = new File(xwalkProfile, name);
                File to = new File(webViewProfile, name);
                // A store that already exists in the target is left as it is, and the older copy
                // is then removed along with the rest of app_xwalkcore.
                if (from.exists() && !to.exists()) {
                    if (!from.renameTo(to)) {
                        throw new IllegalStateException("Could not move " + from + " to " + to);
                    }
                    Log.d(LOG_TAG, "Moved Crosswalk's " + name + " to the WebView's profile");
                }
            }
            delete(xwalkDir);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Migration from Crosswalk failed", e);
        }
    }

    /**
     * Deletes children first, since File.delete removes a directory only when it is empty;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
