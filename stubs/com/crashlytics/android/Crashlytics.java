/*
 * Stand-in for Crashlytics, the crash-reporting kit that Fabric.with is handed; no registry serves it
 * and the service is not rebuilt here.
 */
package com.crashlytics.android;

public class Crashlytics {
}
