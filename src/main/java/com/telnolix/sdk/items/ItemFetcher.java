package com.telnolix.sdk.items;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * Turns a request's JSON query into the query string of a GET.
 */
public final class ItemFetcher {

    /**
     * Joins the object's key=value pairs with "&amp;", keys and values URL-encoded in UTF-8.
     */
    public static String toQueryString(JSONObject query) {
        // An empty object gives "". URLEncoder writes a space as "+", so "a b" becomes "a+b".
        StringJoiner joiner = new StringJoiner("&");
        for (String key : query.keySet()) {
            joiner.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(query.get(key)), StandardCharsets.UTF_8));
        }
        return joiner.toString();
    }
}
