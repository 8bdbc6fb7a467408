/*
 * Connects a fingerprint identification library to Cordova callbacks. One FingerprintIdentify
 * instance is created on first use and shared by the availability check and by authenticate.
 * release cancels any running identification and clears the field, so the next call builds a new
 * instance. Both public checks turn the first failing condition (hardware, enrollment, enabled)
 * into an error string. authenticate reports one outcome for each identification it starts and
 * then releases the instance.
 */
package com.seldeto.plugins;

import android.app.Activity;
import android.util.Log;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import org.apache.cordova.CallbackContext;

public class FingerprintHelper {

    public static final String LOG_TAG = FingerprintHelper.class.getSimpleName();
    /**
     * Passed as the attempt limit, so this side sets no practical cap; onNotMatch still ends the
     * session after one mismatch.
     */
    public static final int MAX_AVAILABLE_TIMES = Integer.MAX_VALUE;

    private Activity currentActivity;
    /**
     * Null until getFingerprintIdentify runs, and set back to null by release; while it is null,
     * the next access builds a fresh instance bound to currentActivity.
     */
    private FingerprintIdentify fingerprintIdentify;

    public FingerprintHelper(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    private FingerprintIdentify getFingerprintIdentify() {
        if (fingerprintIdentify == null) {
            fingerprintIdentify =
                    new FingerprintIdentify(currentActivity, new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                        public void onCatchException(final Throwable exception) {
                        }
                    });
        }
        return fingerprintIdentify;
    }

    /**
     * Checks run in order and the first failure picks the message; for example, a device with a
     * sensor but no enrolled fingerprints gets "FingerprintScannerNotEnrolled". A null result
     * means all three checks passed.
     */
    private String getErrorMessage() {
        return !getFingerprintIdentify().isHardwareEnable() ? "FingerprintScannerNotSupported" :
                !getFingerprintIdentify().isRegisteredFingerprint() ? "FingerprintScannerNotEnrolled" :
                        !getFingerprintIdentify().isFingerprintEnable() ? "FingerprintScannerNotAvailable" : null;
    }

    public void authenticate(final CallbackContext callbackContext) {
        String errorMessage = getErrorMessage();
        if (errorMessage != null) {
            callbackContext.error(errorMessage);
            // The checks above created an instance, so it is released here as well.
            release(null);
        } else {
            getFingerprintIdentify().resumeIdentify();
            getFingerprintIdentify().startIdentify(MAX_AVAILABLE_TIMES, new BaseFingerprint.FingerprintIdentifyListener() {

                @Override
                public void onSucceed() {
                    Log.d(LOG_TAG, "onSucceed called");
                    callbackContext.success();
                    release(null);
                }

                @Override
                public void onNotMatch(final int availableTimes) {
                    Log.e(LOG_TAG, "onNotMatch called");
                    // A single mismatch reports an error and cancels, so the remaining available
                    // attempts are not used.
                    callbackContext.error("AuthenticationNotMatch");
                    release(null);
                }

                @Override
                public void onFailed() {
                    Log.e(LOG_TAG, "onFailed called");
                    callbackContext.error("AuthenticationFailed");
                    release(null);
                }
            });
        }
    }

    /*
        Cancels any running identification and drops the current instance,
        so the next call works with a fresh one.
    */
    public void release(final CallbackContext callbackContext) {
        getFingerprintIdentify().cancelIdentify();
        fingerprintIdentify = null;
        // Internal calls pass null, so only callers that supply a context receive success.
        if (callbackContext != null) callbackContext.success();
    }

    /**
     * Runs the same checks as authenticate but starts no identification and keeps the instance.
     */
    public void isSensorAvailable(final CallbackContext callbackContext) {
        String errorMessage = getErrorMessage();
        if (errorMessage != null) {
            callbackContext.error(errorMessage);
        } else {
            callbackContext.success();
        }
    }
}
