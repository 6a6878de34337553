/*
 * Holds the password an Item uses for its metadata, plus sharing details, and moves that password
 * to and from the server encrypted under the RSA key pair from TelnolixAuthentication.
 * fromServerJSON base64-decodes the password and decrypts it with the private key. toServerJSON
 * encrypts it with the public key, base64-encodes it and sends nothing else.
 */
package com.telnolix.sdk.model;

import com.telnolix.sdk.crypto.CertifiedKeyPair;
import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.crypto.RsaKeyHelper;
import com.telnolix.sdk.auth.TelnolixAuthentication;

import org.json.JSONObject;

public class ItemAccess {

    private int id;
    /**
     * Each new instance starts with CryptoUtil.randomAlphanumeric(50); fromServerJSON replaces it,
     * and toServerJSON sends whatever is held.
     */
    private String password = CryptoUtil.randomAlphanumeric(50);
    private int itemId;
    private int type;
    private boolean privat;

    /**
     * Failures are caught and the access is returned with the fields set so far. The password is
     * decrypted before any field is assigned, so a bad key or a missing password leaves every
     * field at its default, including the generated password.
     */
    public static ItemAccess fromServerJSON(JSONObject json, TelnolixAuthentication authentication) {

        ItemAccess access = new ItemAccess();

        CertifiedKeyPair certifiedKeyPair = authentication.getTelnolixKeys();

        try {
            String password = json.getString("password");

            String plainPassword = RsaKeyHelper.decryptWithPrivateKey(certifiedKeyPair.privateKey, CryptoUtil.base64Decode(password));

            access.id = json.getInt("id");
            access.password = plainPassword;
            access.itemId = json.getInt("item_id");
            access.type = json.getInt("type");
            access.privat = json.getBoolean("private");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return access;
    }

    /**
     * Only the password goes into the JSON; if encryption fails, an empty object is returned.
     */
    public JSONObject toServerJSON(TelnolixAuthentication authentication) {

        CertifiedKeyPair certifiedKeyPair = authentication.getTelnolixKeys();
        JSONObject json = new JSONObject();

        try {

            json.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(certifiedKeyPair.publicKey, password.getBytes())));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getPrivate() {
        return privat;
    }

    public void setPrivate(boolean privat) {
        this.privat = privat;
    }
}
