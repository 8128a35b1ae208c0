// Stand-in for conceal's KeyChainException (no usable key); part of the javax.crypto stand-in.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
