/*
 * Stand-in for the fingerprintidentify library's FingerprintIdentify, which no registry serves.
 * A fingerprint sensor is a device: this asks the platform's FingerprintManager for its state
 * (hardware detected, fingerprints enrolled) and authenticates and cancels through it.
 */
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

public class FingerprintIdentify {

    private final FingerprintManager fingerprintManager;
    private final BaseFingerprint.FingerprintIdentifyExceptionListener exceptionListener;
    private CancellationSignal cancellationSignal;

    public FingerprintIdentify(Context context, BaseFingerprint.FingerprintIdentifyExceptionListener exceptionListener) {
        this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        this.exceptionListener = exceptionListener;
    }

    public boolean isHardwareEnable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isRegisteredFingerprint() {
        return isHardwareEnable() && fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isFingerprintEnable() {
        return isRegisteredFingerprint();
    }

    // Nothing is paused between identifications here: startIdentify begins each one anew
    public void resumeIdentify() {
    }

    public void startIdentify(final int maxAvailableTimes, final BaseFingerprint.FingerprintIdentifyListener listener) {
        cancellationSignal = new CancellationSignal();
        try {
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                private int failedTimes = 0;

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    listener.onSucceed();
                }

                @Override
                public void onAuthenticationFailed() {
                    failedTimes++;
                    if (failedTimes >= maxAvailableTimes) {
                        cancelIdentify();
                        listener.onFailed();
                    } else {
                        listener.onNotMatch(maxAvailableTimes - failedTimes);
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        listener.onFailed();
                    }
                }
            }, null);
        } catch (RuntimeException e) {
            exceptionListener.onCatchException(e);
            listener.onFailed();
        }
    }

    public void cancelIdentify() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
