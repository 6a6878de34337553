/*
 * Installs the BouncyCastle provider for the crypto code and builds multi-recipient envelopes on
 * top of CryptoUtil and RsaKeyHelper. The static initialiser calls getOrCreateProvider, so the
 * provider is registered as soon as the class loads. An envelope is a CryptoUtil JSON packet under
 * a random password, plus a "passwords" map that holds that password RSA-encrypted for each
 * recipient. Each entry is keyed by a PBKDF2 hash of the recipient's PEM text, which
 * decryptForPassword recomputes to find its entry. decryptPrivateKey opens the same two-packet
 * wrapping that CertifiedKeyPair uses.
 */
package com.telnolix.sdk.crypto;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class SecurityProviderHelper {
    /**
     * Stays null until the first getOrCreateProvider or registerProvider call.
     */
    private static Provider provider = null;

    private static final Logger logger = LogManager.getLogger(SecurityProviderHelper.class);

    static {
        getOrCreateProvider();
    }

    private static String encryptForRecipients(String plainText, String... recipientPublicKeysPEM) {
        byte[] plainBytes = plainText.getBytes();
        return buildEnvelope(plainBytes, recipientPublicKeysPEM).toString();
    }

    private static JSONObject buildEnvelope(byte[] plainBytes, String... recipientPublicKeysPEM) {
        JSONObject envelopeJson = new JSONObject();
        JSONObject passwordsJson = new JSONObject();
        // Each envelope gets its own 32-character password, so no two envelopes share a content
        // key.
        String password = CryptoUtil.randomAlphanumeric(32);
        try {
            envelopeJson = CryptoUtil.encryptToJson(plainBytes, password);
            // The random password is stored once per recipient, keyed by a hash derived from the recipient's public key
            for (String recipientPublicKeyPEM : recipientPublicKeysPEM) {
                PublicKey recipientPublicKey = RsaKeyHelper.parsePublicKey(recipientPublicKeyPEM);
                // The same PEM text, salt constant, 25 iterations and key size give the same hash
                // in decryptForPassword, so the PEM must match character for character, line
                // breaks included. The key size is in bytes, so this gives 256 bytes, whose Base64
                // text is 344 characters.
                byte[] derivedKeyBytes = CryptoUtil.deriveKey(recipientPublicKeyPEM.toCharArray(), CryptoUtil.base64Decode("000000=="), 25, 256);
                String keyHash = CryptoUtil.base64Encode(derivedKeyBytes);
                byte[] encryptedPassword = RsaKeyHelper.encryptWithPublicKey(recipientPublicKey, password.getBytes());
                // A recipient listed twice maps to the same key, so the later entry replaces the
                // earlier one.
                passwordsJson.put(keyHash, CryptoUtil.base64Encode(encryptedPassword));
            }
            envelopeJson.put("passwords", passwordsJson);
            envelopeJson.put("v", "1");

        } catch (Exception e) {
            // Any failure yields null rather than a partly filled envelope.
            e.printStackTrace();
            envelopeJson = null;
        }
        return envelopeJson;
    }

    /**
     * Returns null on any failure, including a recipient with no entry in the map, because
     * getString then throws JSONException.
     */
    private static String decryptForPassword(JSONObject envelopeJson, String privateKeyPEM, String recipientPublicKeyPEM) {
        String plainString = null;
        try {
            byte[] derivedKeyBytes = CryptoUtil.deriveKey(recipientPublicKeyPEM.toCharArray(), CryptoUtil.base64Decode("000000=="), 25, 256);

            String keyHash = CryptoUtil.base64Encode(derivedKeyBytes);

            String passwordsJsonString = envelopeJson.get("passwords").toString();
            // The "passwords" value is taken as JSON text and parsed again, so both the nested
            // object that buildEnvelope writes and the same object carried as a string are read.
            JSONObject passwordsJson = new JSONObject(passwordsJsonString);
            String encryptedPasswordBase64 = passwordsJson.getString(keyHash);
            byte[] encryptedPassword = CryptoUtil.base64Decode(encryptedPasswordBase64);
            PrivateKey privateKey = RsaKeyHelper.parsePrivateKey(privateKeyPEM);
            String password = RsaKeyHelper.decryptWithPrivateKey(privateKey, encryptedPassword);
            // The whole envelope is passed on; decryptFromJson reads only its packet fields and
            // ignores "passwords" and "v".
            plainString = CryptoUtil.decryptFromJson(envelopeJson, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainString;

    }

    /**
     * Expects "private-key" and "password" fields, each holding a JSON packet as a string. The
     * outer password opens the password packet, and that plaintext opens the key packet, giving
     * the Base64 key text or null on failure.
     */
    private static String decryptPrivateKey(JSONObject privateKeyJson, String password) {
        String keyBase64String = null;
        try {
            String privateKeyWrappingPacketString = privateKeyJson.getString("private-key");
            JSONObject privateKeyWrappingPacket = new JSONObject(privateKeyWrappingPacketString);
            String passwordPacketString = privateKeyJson.getString("password");
            JSONObject passwordPacket = new JSONObject(passwordPacketString);
            String privateKeyPassword = CryptoUtil.decryptFromJson(passwordPacket, password);
            keyBase64String = CryptoUtil.decryptFromJson(privateKeyWrappingPacket, privateKeyPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyBase64String;
    }

    /**
     * Replaces the cached provider even when a provider of the same name is already installed, in
     * which case it is not added again.
     */
    private static void registerProvider(Provider p) {
        provider = p;
        if (Security.getProvider(p.getName()) == null) {
            Security.addProvider(provider);
            logger.info("Initialised Java Security Provider: {}", provider.getName());
        }

    }

    /**
     * If Security already holds a provider with the same name, the new instance is cached but not
     * added, so Security keeps the earlier one.
     */
    public static Provider getOrCreateProvider() {
        if (provider == null) {
            provider = new BouncyCastleProvider();

            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
                logger.info("Initialised Java Security Provider: {}", provider.getName());
            }
        }
        return provider;
    }
}
