// Stand-in for conceal's SharedPrefsBackedKeyChain (part of the javax.crypto stand-in): makes a
// random key once, keeps it Base64 in the app's SharedPreferences and returns it afterwards.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Gives only the cipher key; conceal's class also supplies a MAC key and new IVs, and can destroy
 * its keys.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        synchronized (LOCK) {
            String stored = prefs.getString(CIPHER_KEY, null);
            if (stored != null) {
                try {
                    byte[] key = Base64.decode(stored, Base64.DEFAULT);
                    if (key.length == config.keyLength) {
                        return key;
                    }
                } catch (IllegalArgumentException badBase64) {
                    // Fall through and make a new key.
                }
            }
            byte[] key = new byte[config.keyLength];
            new SecureRandom().nextBytes(key);
            if (!prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.DEFAULT)).commit()) {
                throw new KeyChainException("Could not store the cipher key");
            }
            return key;
        }
    }
}
