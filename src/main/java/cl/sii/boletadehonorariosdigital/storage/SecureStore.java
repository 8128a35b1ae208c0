/*
 * Stores strings in the private preferences file "SiiSettings". The raw methods read and write
 * plain text. readValue and writeValue add encryption with a 256-bit Crypto keyed by a password
 * entity, and Base64 so the bytes fit in a string preference. remove clears either kind of entry
 * by key.
 */
package cl.sii.boletadehonorariosdigital.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

public class SecureStore {

    Context context;

    public SecureStore(Context context) {
        this.context = context;
    }

    public String readRaw(String key) {
        SharedPreferences prefs = context.getSharedPreferences(
            "SiiSettings", Context.MODE_PRIVATE
        );

        // An absent key yields null here.
        return prefs.getString(key, null);
    }

    public void writeRaw(String key, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
            "SiiSettings", Context.MODE_PRIVATE
        ).edit();

        prefs.putString(key, value);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.apply();
    }

    public String readValue(String key, String mainPassword) {
        // A missing entry passes null to decrypt, which ends in its catch and returns null.
        String encryptedValue = readRaw(key);
        return decrypt(encryptedValue, mainPassword);
    }

    public void remove(String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "SiiSettings", Context.MODE_PRIVATE
        ).edit();

        prefs.remove(key);
        prefs.apply();
    }

    public void writeValue(String key, String value, String mainPassword) {
        // If encryption fails this is null, and putString with null removes the key instead of
        // storing a value.
        String encryptedValue = encrypt(value, mainPassword);
        writeRaw(key, encryptedValue);
    }

    private String encrypt(String clearText, String mainPassword) {
        Crypto cipher = buildCipher(context);
        try {
            // The password entity is bound into the ciphertext, so decrypt needs the same
            // password. getBytes uses the default charset, matched by new String in decrypt.
            byte[] encryptedBytes = cipher.encrypt(clearText.getBytes(), Entity.create(mainPassword));
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String decrypt(String encryptedText, String mainPassword) {
        Crypto cipher = buildCipher(context);
        try {
            // The same Base64 flag as encrypt, so the stored text decodes back to the exact
            // ciphertext bytes.
            byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] clearBytes = cipher.decrypt(encryptedBytes, Entity.create(mainPassword));
            return new String(clearBytes);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private Crypto buildCipher(Context context) {
        // encrypt and decrypt both build their cipher here, so they always agree on key length and
        // keychain.
        CryptoConfig keyLength = CryptoConfig.KEY_256;
        SharedPrefsBackedKeyChain keyHandler = new SharedPrefsBackedKeyChain(context, keyLength);
        SystemNativeCryptoLibrary nativeLibrary = new SystemNativeCryptoLibrary();
        return new Crypto(keyHandler, nativeLibrary, keyLength);
    }

}
