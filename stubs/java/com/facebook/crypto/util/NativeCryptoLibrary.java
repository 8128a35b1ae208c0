// Stand-in for conceal's NativeCryptoLibrary (the crypto back end); part of the javax.crypto
// stand-in.
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

public interface NativeCryptoLibrary {
    /** Throws when the ciphers cannot be used. */
    void ensureCryptoLoaded() throws CryptoInitializationException;
}
