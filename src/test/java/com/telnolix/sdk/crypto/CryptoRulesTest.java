/*
 * Pins down the layouts of CryptoUtil's binary and JSON packets and their refusal of a wrong
 * password, and checks that CertifiedKeyPair stores a private key in a PKCS12 key store under a
 * self-signed certificate.
 */
package com.telnolix.sdk.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CryptoRulesTest {

    private static final byte[] PLAIN = "fragment of an item".getBytes(StandardCharsets.UTF_8);

    @Test
    void binaryFormatRoundTripsAndRefusesAWrongPassword() throws Exception {
        byte[] packet = CryptoUtil.encryptBytes(PLAIN, "right");

        // IV (64) | salt (128) | "2000" | ciphertext with its 16-byte tag
        assertEquals(64 + 128 + 4 + PLAIN.length + 16, packet.length);
        // Offset 192 is 64 + 128, just past the IV and the salt.
        assertEquals("2000", new String(Arrays.copyOfRange(packet, 192, 196), StandardCharsets.US_ASCII));
        assertArrayEquals(PLAIN, CryptoUtil.decryptBytes(packet, "right"));
        assertThrows(Exception.class, () -> CryptoUtil.decryptBytes(packet, "wrong"));
    }

    @Test
    void jsonFormatRoundTripsAndRefusesAWrongPassword() {
        JSONObject packet = CryptoUtil.encryptToJson(PLAIN, "right");

        // The JSON form records the same 2000 iterations that the binary form writes as text.
        assertEquals(2000, packet.getInt("iterations"));
        assertEquals("fragment of an item", CryptoUtil.decryptFromJson(packet, "right"));
        assertThrows(Exception.class, () -> CryptoUtil.decryptFromJson(packet, "wrong"));
    }

    @Test
    void keyPairSavesToAKeyStoreUnderASelfSignedCertificate() throws Exception {
        RsaKeyHelper helper = new RsaKeyHelper();
        CertifiedKeyPair keyPair = new CertifiedKeyPair(helper.privateKey, helper.publicKey);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty key store, which must yield null before anything
        // is saved.
        keyStore.load(null, null);
        char[] password = "store".toCharArray();

        assertNull(CertifiedKeyPair.loadPrivateKey(keyStore, password));
        keyPair.saveToKeyStore(keyStore, password);

        assertEquals(helper.privateKey, CertifiedKeyPair.loadPrivateKey(keyStore, password));
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
        // verify throws unless the certificate was signed with this public key, and equal issuer
        // and subject make it self-signed.
        certificate.verify(helper.publicKey);
        assertEquals(certificate.getIssuerX500Principal(), certificate.getSubjectX500Principal());
        // A wrong store password makes loading throw.
        assertThrows(Exception.class, () -> CertifiedKeyPair.loadPrivateKey(keyStore, "wrong".toCharArray()));
    }
}
