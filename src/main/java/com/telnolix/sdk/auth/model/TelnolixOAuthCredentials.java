package com.telnolix.sdk.auth.model;

public class TelnolixOAuthCredentials {

    private String code;

    private String privateKey;

    /**
     * Holds the code and private key used for authentication
     * @param code the authentication code
     * @param privateKey the private key text
     */
    public TelnolixOAuthCredentials(String code, String privateKey) {
        this.code = code;
        this.privateKey = privateKey;
    }

    /**
     * The code and private key are stored as given, and neither value is checked for null or for
     * an empty string.
     */
    public String getCode() {
        return code;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
