/*
 * Generates a 2048-bit RSA pair when constructed and keeps it in two public fields, while static
 * helpers parse Base64 keys and encrypt or decrypt with PKCS#1 v1.5 padding. Each checked
 * exception from the Java security API is rethrown as is through sneakyThrow, so callers get the
 * original type without a throws clause. selfTest runs the static encrypt and decrypt helpers over
 * the instance's own pair.
 */
package com.telnolix.sdk.crypto;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with 2048-bit keys: generates a pair, parses Base64 keys and wraps short texts such as item
 * passwords. Checked exceptions are rethrown undeclared.
 */
public class RsaKeyHelper {

    private static final String ALGORITHM = "RSA";

    /**
     * PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit (256-byte) key encrypts at most 245 bytes
     * per call, and longer input makes doFinal throw.
     */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final int KEY_SIZE = 2048;

    /**
     * Set only by the no-argument constructor; the static parsers leave them untouched.
     */
    public PublicKey publicKey;
    public PrivateKey privateKey;

    public RsaKeyHelper() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
        } catch (Exception e) {
            // sneakyThrow never returns, and its RuntimeException return type only lets the throw
            // statement compile.
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws when the pair does not round-trip a random text.
     */
    public void selfTest() {
        String text = CryptoUtil.randomAlphanumeric(32);
        // getBytes() here and new String() in decryptWithPrivateKey both use the platform default
        // charset.
        if (!text.equals(decryptWithPrivateKey(privateKey, encryptWithPublicKey(publicKey, text.getBytes())))) {
            throw new IllegalStateException("RSA key pair failed its self test");
        }
    }

    /**
     * Takes the Base64 of the X.509 encoding, as CertifiedKeyPair.encodePublicKey writes it.
     */
    public static PublicKey parsePublicKey(String publicKeyBase64) {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(CryptoUtil.base64Decode(publicKeyBase64)));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Takes the Base64 of the PKCS#8 encoding.
     */
    public static PrivateKey parsePrivateKey(String privateKeyBase64) {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(CryptoUtil.base64Decode(privateKeyBase64)));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] encryptWithPublicKey(PublicKey publicKey, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static String decryptWithPrivateKey(PrivateKey privateKey, byte[] cipherBytes) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(cipherBytes));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable leaves unchanged; T is inferred as
        // RuntimeException at each call site, which is why no throws clause is needed.
        throw (T) thrown;
    }
}
