// Stand-in for conceal's KeyChain (source of the cipher key); part of the javax.crypto stand-in.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    /**
     * Conceal's KeyChain also declares getMacKey, getNewIV and destroyKeys.
     */
    byte[] getCipherKey() throws KeyChainException;
}
