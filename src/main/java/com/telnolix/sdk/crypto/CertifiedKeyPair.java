/*
 * Holds an RSA key pair and a random password that can wrap its private key, and turns the pair
 * into a self-signed X.509 certificate for storage in a Java KeyStore. Keys come from three
 * sources: an RsaKeyHelper through createDefault, the public constructor, or parsing of a Base64
 * public key plus two JSON packets from CryptoUtil.encryptToJson. With the packets, an outer
 * secret opens the password packet, and the recovered password then opens the private key packet.
 * saveToKeyStore builds a fresh certificate and stores the key under one fixed alias, which
 * loadPrivateKey reads back with the same entry password.
 */
package com.telnolix.sdk.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.json.JSONObject;

public class CertifiedKeyPair {

    /**
     * saveToKeyStore and loadPrivateKey both use this one alias, so saving a second pair into the
     * same store replaces the first entry.
     */
    private static final String KEY_ALIAS = "TELNOLIX_KEY";

    /**
     * Used as both subject and issuer, which is what makes the generated certificate self-signed.
     */
    private static final String SUBJECT_DN = "CN=Example, O=Example Org, C=LT";

    public PublicKey publicKey;
    public PrivateKey privateKey;
    public PublicKey secondaryPublicKey;
    /**
     * Secret that encrypts the private key packet: 60 random alphanumeric characters from the
     * private no-arg constructor, or the plaintext recovered from the password packet; the public
     * constructor leaves it null.
     */
    private String password;
    private String passphrase;

    private static final Logger logger = LogManager.getLogger(CertifiedKeyPair.class);

    /**
     * Runs the helper's selfTest before copying its keys; the no-arg constructor has already
     * generated the wrapping password.
     */
    private static CertifiedKeyPair createDefault() {
        CertifiedKeyPair keyPair = new CertifiedKeyPair();
        RsaKeyHelper keyHelper = new RsaKeyHelper();
        keyHelper.selfTest();
        keyPair.publicKey = keyHelper.publicKey;
        keyPair.privateKey = keyHelper.privateKey;
        return keyPair;
    }

    private CertifiedKeyPair() {
        password = CryptoUtil.randomAlphanumeric(60);
    }

    public CertifiedKeyPair(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * The password packet must be decrypted first because its plaintext is the key for the private
     * key packet. Any failure is printed and swallowed, so a bad secret can leave publicKey set
     * while password and privateKey stay null.
     */
    private CertifiedKeyPair(String publicKeyBase64, String privateKeyJsonText,
                             String passwordJsonText, String passwordSecret, String passphrase) {
        this.passphrase = passphrase;
        try {
            this.publicKey = RsaKeyHelper.parsePublicKey(publicKeyBase64);

            JSONObject passwordContainer = new JSONObject(passwordJsonText);
            this.password = CryptoUtil.decryptFromJson(passwordContainer, passwordSecret);

            JSONObject privateKeyContainer = new JSONObject(privateKeyJsonText);
            this.privateKey = RsaKeyHelper.parsePrivateKey(CryptoUtil.decryptFromJson(privateKeyContainer, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the packet constructor but on an existing instance; if a step throws, fields
     * assigned before it hold new values and later fields keep their old ones.
     */
    private void restore(String publicKeyBase64, String privateKeyJsonText,
                         String passwordJsonText, String passwordSecret, String passphrase) {
        this.passphrase = passphrase;
        try {
            this.publicKey = RsaKeyHelper.parsePublicKey(publicKeyBase64);

            JSONObject passwordContainer = new JSONObject(passwordJsonText);
            this.password = CryptoUtil.decryptFromJson(passwordContainer, passwordSecret);

            JSONObject packetContainer = new JSONObject(privateKeyJsonText);
            this.privateKey = RsaKeyHelper.parsePrivateKey(CryptoUtil.decryptFromJson(packetContainer, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The private key's encoded bytes become Base64 text before encryption, so decryptFromJson
     * later returns that same Base64 text for parsePrivateKey.
     */
    private String encryptedPrivateKeyJson() {
        JSONObject encryptedPrivateKeyJson = CryptoUtil.encryptToJson(CryptoUtil.base64EncodeText(privateKey.getEncoded()).getBytes(), password);
        return encryptedPrivateKeyJson.toString();
    }


    /**
     * The parameter shadows the field: this.password is the plaintext being wrapped and the
     * parameter is the outer secret, matching passwordJsonText and passwordSecret in the packet
     * constructor.
     */
    private String encryptPassword(String password) {
        JSONObject passwordContainer = CryptoUtil.encryptToJson(this.password.getBytes(), password);
        return passwordContainer.toString();
    }

    public final String encodePublicKey() {
        return CryptoUtil.base64EncodeText(publicKey.getEncoded());
    }

    public X509Certificate createSelfSignedCertificate() {
        //Generate a self-signed certificate
        X509Certificate[] chain = new X509Certificate[1];
        Calendar notBefore = Calendar.getInstance();
        Calendar notAfter = Calendar.getInstance();
        // Validity runs from now for one calendar year; Calendar.add keeps month and day, so a
        // start on 29 February ends on 28 February.
        notAfter.add(Calendar.YEAR, 1);
        X500Principal principal = new X500Principal(SUBJECT_DN);
        X500Name x500Name = new X500Name(SUBJECT_DN);
        // The serial number is always 1, and issuer and subject are the same name.
        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(x500Name, BigInteger.ONE, notBefore.getTime(), notAfter.getTime(), x500Name, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WithRSA");
        // The digest identifier comes from the signature identifier, so the signer hashes with
        // SHA-256 to match SHA256WithRSA.
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

        try {
            // BcRSAContentSignerBuilder takes a BouncyCastle key parameter rather than a JCA key,
            // so the private key is re-parsed from its encoded form.
            AsymmetricKeyParameter privateKeyAsymKeyParam = PrivateKeyFactory.createKey(privateKey.getEncoded());
            ContentSigner contentSigner = new BcRSAContentSignerBuilder(
                    sigAlgId, digAlgId).build(privateKeyAsymKeyParam);
            X509CertificateHolder holder = certificateBuilder.build(contentSigner);
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (IOException e) {
            // Both checked exceptions are turned into a CertificateException that carries only the
            // message, with no cause attached, and thrown without being declared.
            throw sneakyThrow(new CertificateException(e.getMessage()));
        } catch (OperatorCreationException e) {
            throw sneakyThrow(new CertificateException(e.getMessage()));
        } catch (CertificateException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a new certificate on every call, so the stored chain's validity starts at save time.
     * The char[] parameter protects only this entry and is separate from the wrapping password
     * field. KeyStore.setEntry throws KeyStoreException if the store has not been loaded.
     */
    public final void saveToKeyStore(KeyStore ks, char[] password) throws KeyStoreException {
        X509Certificate certificate = createSelfSignedCertificate();
        X509Certificate[] certificateChain = new X509Certificate[1];
        certificateChain[0] = certificate;

        KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(password);

        ks.setEntry(KEY_ALIAS, privateKeyEntry, keyPassword);
    }

    /**
     * Returns null when the alias is absent or holds something other than a private key entry.
     * Exceptions from getEntry, such as a wrong entry password, are rethrown unchecked.
     */
    public static PrivateKey loadPrivateKey(KeyStore ks, char[] password) {

        KeyStore.Entry entry = null;

        try {
            entry = ks.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(password));
            if (entry != null && entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyStoreEntry = (KeyStore.PrivateKeyEntry)entry;
                return keyStoreEntry.getPrivateKey();
            } else {
                logger.debug("Could not find Private key with alias {} in keystore.", KEY_ALIAS);
                return null;
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public final PublicKey getPublicKey() {
        return publicKey;
    }

    public final PrivateKey getPrivateKey2() {
        return privateKey;
    }

    private String getPassword() {
        return password;
    }

    private String getPassphrase() {
        return passphrase;
    }

    public final PublicKey getSecondaryPublicKey() {
        return secondaryPublicKey;
    }

    public final void setSecondaryPublicKey(PublicKey secondaryPublicKey) {
        this.secondaryPublicKey = secondaryPublicKey;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
