/*
 * Decrypts a secret kept in the seldeto_pref preference file, using an AES key of the same alias
 * held in the Android keystore. The ciphertext and its IV are stored as Base64 strings under the
 * alias and under the alias plus "_iv".
 */
package org.seldeto.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SeldetoApplication extends Application
{
    public static final String LOG_TAG = SeldetoApplication.class.getSimpleName();
    /**
     * Returns the UTF-8 plaintext, or null when either preference is missing or decryption fails;
     * each such case is only logged. For alias "session" it reads the keys "session" and
     * "session_iv", and the ciphertext must still carry its 128-bit GCM tag or doFinal rejects it.
     */
    public static String getEncryptedKey(String alias, Context context) {
        String decryptedText = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE);
        String encryptedStr = sharedPreferences.getString(alias, null);
        String ivStr = sharedPreferences.getString(alias + "_iv", null);
        if(encryptedStr == null) {
            Log.e(LOG_TAG, "trying to get " + alias + " but non is stored on device");
        } else if(ivStr == null) {
            Log.e(LOG_TAG, "trying to decrypt " + alias + " but no iv stored on device");
        }
        else {
            try {
                Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The keystore must be loaded with null parameters before it can hand out keys.
                keyStore.load(null);
                SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
                byte[] iv = Base64.decode(ivStr, Base64.DEFAULT);
                Log.d(LOG_TAG, "trying to decrypt with iv length: " + iv.length + " string: " + ivStr);
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                output.init(Cipher.DECRYPT_MODE, secretKey, spec);
                byte[] decryptedBytes = output.doFinal(Base64.decode(encryptedStr, Base64.DEFAULT));
                decryptedText = new String(decryptedBytes, 0, decryptedBytes.length, "UTF-8");

            } catch(Exception e)
            {
                Log.e(LOG_TAG, "Error!", e);
            }
        }
        return decryptedText;
    }
}
