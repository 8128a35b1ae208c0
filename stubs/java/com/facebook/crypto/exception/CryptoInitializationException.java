// Stand-in for conceal's CryptoInitializationException (cipher not available); part of the
// javax.crypto stand-in.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
