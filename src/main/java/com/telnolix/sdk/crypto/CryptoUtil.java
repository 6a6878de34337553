/*
 * Password-based AES-GCM encryption in two container formats, plus Base64, hex and random-string
 * helpers. Each encryption draws a fresh random salt and a 64-byte IV and derives a 256-bit key
 * with PBKDF2-HMAC-SHA256. The cipher runs through the BouncyCastle provider from
 * SecurityProviderHelper. encryptToJson and decryptFromJson keep salt, IV, iteration count and
 * ciphertext as named JSON fields, while encryptBytes and decryptBytes pack them back to back at
 * fixed lengths. Decryption takes the iteration count from the container, not from the constant.
 */
package com.telnolix.sdk.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public final class CryptoUtil {
    /**
     * Field names of the JSON container; decryptFromJson reads the same names, so renaming any of
     * them stops existing packets from opening.
     */
    private static String BYTES_KEY = "bytes", IV_KEY = "iv", SALT_KEY = "salt", ITERATIONS_KEY = "iterations", KEY_FIELD = "key";

    /**
     * encryptBytes derives its key with this count but writes ITERATIONS_MARKER into the output,
     * and decryptBytes derives with the marker's count, so the two values must stay equal for
     * binary fragments to decrypt.
     */
    private static int PBKDF2_ITERATIONS = 2000;

    // ASCII "2000": the iteration count as stored in the binary format
    private static byte[] ITERATIONS_MARKER = new byte[] { 0x32, 0x30, 0x30, 0x30 };

    /**
     * Salt length in bytes, written and read at this length in the binary format, so changing it
     * breaks fragments already stored.
     */
    private static int SALT_LENGTH = 128;

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    private static SecretKey cachedSecretKey = null;
    private static SecretKey cachedSecretKeyAlt = null;

    /**
     * Uses a new SecureRandom on each call; n of 0 gives an empty array.
     */
    public static byte[] randomBytes(int n) {
        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[n];
        r.nextBytes(bytes);
        return bytes;
    }

    /**
     * keySize is in bytes and the shift turns it into bits, so 32 becomes 256. The password chars
     * are encoded as UTF-8, and any failure is wrapped in a RuntimeException.
     */
    public static byte[] deriveKey(char[] password, byte[] salt, int iterationCount, int keySize) {
        try {
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterationCount);
            KeyParameter key = (KeyParameter)gen.generateDerivedMacParameters(keySize << 3);
            return key.getKey();
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, with a leading zero added for
     * small bytes: 0x0A gives "a", which is padded to "0a". On failure the exception is printed
     * and the partial or empty string is returned.
     */
    private static String sha256Hex(byte[] input) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input);
            byte[] messageDigest = md.digest();
            for (int i = 0; i < messageDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * Two uppercase digits per byte; a negative byte prints unsigned, so (byte) -1 gives "FF".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

    /**
     * Reads two characters per byte, so "1F" gives 1*16 + 15 = 31; an odd-length string makes
     * charAt run past the end and throw StringIndexOutOfBoundsException.
     */
    private static byte[] hexToBytes (String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)  + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String base64Encode(byte[] bytes) {
        return new String(Base64.encode(bytes));
    }

    public static byte[] base64Decode(String bytesB64) {
        return Base64.decode(bytesB64);
    }

    public static byte[] base64DecodeText(String text) {
        return Base64.decode(text);
    }

    public static String base64EncodeText(byte[] bytes) {
        return base64Encode(bytes);
    }

    public static JSONObject encryptToJson(byte[] bytes, String password) {
        // A new salt and IV per call mean that encrypting the same bytes twice gives different
        // packets.
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] key = deriveKey(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256 / 8);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, SecurityProviderHelper.getOrCreateProvider());

            // The IV is stored in the packet because decryption must use the identical value.
            IvParameterSpec ivSpec = new IvParameterSpec(randomBytes(64));

            SecretKey secretKey = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encryptedBytes = cipher.doFinal(bytes);

            JSONObject resultJson = new JSONObject();

            resultJson.put(CryptoUtil.BYTES_KEY, CryptoUtil.base64Encode(encryptedBytes));
            resultJson.put(CryptoUtil.IV_KEY, CryptoUtil.base64Encode(ivSpec.getIV()));
            resultJson.put(CryptoUtil.SALT_KEY, CryptoUtil.base64Encode(salt));
            // Stored as a JSON number, which decryptFromJson reads back with getInt.
            resultJson.put(CryptoUtil.ITERATIONS_KEY, CryptoUtil.PBKDF2_ITERATIONS);
            return resultJson;

        } catch (InvalidKeyException |
                 NoSuchAlgorithmException |
                 BadPaddingException |
                 IllegalBlockSizeException |
                 InvalidAlgorithmParameterException |
                 NoSuchPaddingException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A missing field makes getString or getInt throw JSONException. A wrong password or altered
     * ciphertext fails the GCM tag check in doFinal, and that exception is rethrown unchecked. The
     * plaintext is decoded with the platform default charset.
     */
    public static String decryptFromJson(JSONObject keyPacketJson, String password) {
        String ivB64String = keyPacketJson.getString(IV_KEY);
        String saltB64String = keyPacketJson.getString(SALT_KEY);
        int iterations = keyPacketJson.getInt(ITERATIONS_KEY);
        byte[] key = CryptoUtil.deriveKey(password.toCharArray(), Base64.decode(saltB64String), iterations, 256 / 8);
        IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(ivB64String));
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, SecurityProviderHelper.getOrCreateProvider());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            String cipherTextB64String = keyPacketJson.getString(BYTES_KEY);
            byte[] cipherBytes = Base64.decode(cipherTextB64String);
            return new String(cipher.doFinal(cipherBytes));
        } catch (InvalidKeyException |
                 NoSuchAlgorithmException |
                 BadPaddingException |
                 IllegalBlockSizeException |
                 InvalidAlgorithmParameterException |
                 NoSuchPaddingException e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] encryptBytes(byte[] bytes, String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] key = deriveKey(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256 / 8);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, SecurityProviderHelper.getOrCreateProvider());

        IvParameterSpec ivSpec = new IvParameterSpec(randomBytes(64));

        SecretKey secretKey = new SecretKeySpec(key, "AES");

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        byte[] encryptedBytes = cipher.doFinal(bytes);

        // Output is IV, then salt, then the four-byte count, then the ciphertext, so 196 header
        // bytes precede the ciphertext.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(ivSpec.getIV());
        bos.write(salt);
        // The ASCII marker is written, not PBKDF2_ITERATIONS, so the stored count is always the
        // marker's value.
        bos.write(ITERATIONS_MARKER);
        bos.write(encryptedBytes);

        return bos.toByteArray();
    }

    // Layout: IV (64) | salt (128) | iteration count as ASCII (4) | ciphertext
    public static byte[] decryptBytes(byte[] bytes, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[64];
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iter = new byte[4];
        // Input shorter than 196 bytes gives a negative length here and throws
        // NegativeArraySizeException.
        byte[] enc = new byte[bytes.length - iv.length - salt.length - iter.length];

        System.arraycopy(bytes, 0, iv, 0, iv.length);
        System.arraycopy(bytes, iv.length, salt, 0, salt.length);
        System.arraycopy(bytes, iv.length + salt.length, iter, 0, iter.length);
        System.arraycopy(bytes, iv.length + salt.length + iter.length, enc, 0, enc.length);

        // Parses the ASCII digits, so "2000" gives 2000; any non-digit byte throws
        // NumberFormatException.
        int iterations = Integer.parseInt(new String(iter, "us-ascii"));

        byte[] key = deriveKey(password.toCharArray(), salt, iterations, 256 / 8);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, SecurityProviderHelper.getOrCreateProvider());
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        return cipher.doFinal(enc);
    }


    /**
     * Each character is drawn from 62 symbols: nextDouble lies in [0, 1), so the product truncates
     * to an index from 0 to 61 and substring never runs past the end. For example, n = 60 gives 60
     * characters, and n of 0 or less gives an empty string.
     */
    public static String randomAlphanumeric(int n) {
        String alphanumericCharacters = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789";
        String prefixString = "";
        for (int i = 0; i < n; i++) {
            SecureRandom rand = new SecureRandom();
            int pos = (int) (rand.nextDouble() * alphanumericCharacters.length());
            prefixString = prefixString + alphanumericCharacters.substring(pos, pos + 1);
        }
        return prefixString;
    }

    private static IvParameterSpec randomIv(Cipher cipher) {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
