// Stand-in for conceal's Crypto, since conceal's native library does not load here: AES/GCM from
// javax.crypto, output = 12-byte random IV + ciphertext and tag, the entity's bytes as AAD (so
// decrypting with another entity throws AEADBadTagException).
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyChain keyChain;
    private final NativeCryptoLibrary library;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, NativeCryptoLibrary library, CryptoConfig config) {
        this.keyChain = keyChain;
        this.library = library;
        this.config = config;
    }

    public byte[] encrypt(byte[] plain, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException, GeneralSecurityException {
        byte[] iv = new byte[config.ivLength];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        byte[] sealed = cipher.doFinal(plain);
        // The result is the IV followed by ciphertext and tag, without the leading version and
        // cipher-id bytes that conceal's Crypto writes first.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] encrypted, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException, GeneralSecurityException {
        if (encrypted == null || encrypted.length < config.ivLength + config.tagLength) {
            throw new IOException("Cipher text too short");
        }
        byte[] iv = Arrays.copyOf(encrypted, config.ivLength);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv, entity);
        return cipher.doFinal(encrypted, iv.length, encrypted.length - iv.length);
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity)
            throws KeyChainException, CryptoInitializationException, GeneralSecurityException {
        library.ensureCryptoLoaded();
        byte[] key = keyChain.getCipherKey();
        if (key == null || key.length != config.keyLength) {
            throw new KeyChainException("Cipher key must be " + config.keyLength + " bytes");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(config.tagLength * 8, iv));
        cipher.updateAAD(entity.getBytes());
        return cipher;
    }
}
