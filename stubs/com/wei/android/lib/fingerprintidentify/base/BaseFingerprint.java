/*
 * Stand-in for the fingerprintidentify library's BaseFingerprint, which no registry serves:
 * only the two listener interfaces that FingerprintHelper implements.
 */
package com.wei.android.lib.fingerprintidentify.base;

public abstract class BaseFingerprint {

    public interface FingerprintIdentifyListener {
        void onSucceed();

        void onNotMatch(int availableTimes);

        void onFailed();
    }

    public interface FingerprintIdentifyExceptionListener {
        void onCatchException(Throwable exception);
    }
}
