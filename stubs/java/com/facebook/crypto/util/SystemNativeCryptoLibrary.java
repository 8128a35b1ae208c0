// Stand-in for conceal's SystemNativeCryptoLibrary: instead of loading conceal's native library
// (which does not load here) it checks that javax.crypto offers AES/GCM.
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {
    private volatile boolean loaded;

    @Override
    public void ensureCryptoLoaded() throws CryptoInitializationException {
        if (!loaded) {
            try {
                Cipher.getInstance("AES/GCM/NoPadding");
            } catch (GeneralSecurityException e) {
                throw new CryptoInitializationException(e);
            }
            loaded = true;
        }
    }
}
