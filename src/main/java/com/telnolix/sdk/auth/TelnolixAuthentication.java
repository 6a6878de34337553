package com.telnolix.sdk.auth;

import com.telnolix.sdk.crypto.CertifiedKeyPair;

import lombok.Getter;
import lombok.Setter;

/**
 * What every request needs: the server's base URL, the bearer token, the user's ids and keys, and
 * the XSRF token and cookie that ServerConnection sends and writes back.
 */
@Getter
@Setter
public class TelnolixAuthentication {

    /**
     * The server's base URL, ending with "/", since the endpoint paths have no leading separator.
     */
    private String baseUrl;
    private String authToken;
    private Integer user_id;
    private Integer group_id;
    private CertifiedKeyPair telnolixKeys;
    private String x_xsrf_token;
    /**
     * Holds the whole cookie as name=value, as the token check test shows with its
     * "telnolix_xcsa_=" prefix.
     */
    private String g_telnolix_xcsa_;

    /**
     * The base URL followed by the path.
     */
    public String getUrl(String path) {
        return baseUrl + path;
    }
}
