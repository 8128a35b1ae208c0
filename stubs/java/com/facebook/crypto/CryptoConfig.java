// Stand-in for conceal's CryptoConfig (key size choice); conceal's native library does not load
// here, so this stand-in works with javax.crypto.
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_128(16),
    KEY_256(32);

    /** Key length in bytes. */
    public final int keyLength;
    /** IV length in bytes (GCM). */
    public final int ivLength = 12;
    /** Authentication tag length in bytes (GCM). */
    public final int tagLength = 16;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
