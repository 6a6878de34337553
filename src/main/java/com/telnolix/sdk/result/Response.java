package com.telnolix.sdk.result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reply to one request: a JSON object, a JSON array, plain text or bytes, or an error.
 */
public class Response {

    /**
     * Each constructor sets exactly one field; isError looks only at error.
     */
    public JSONObject object;
    public JSONArray array;
    public String text;
    public byte[] bytes;
    public String error;

    /**
     * Private, so an error-only Response comes only from withError.
     */
    private Response() {
    }

    public Response(JSONObject object) {
        this.object = object;
    }

    public Response(JSONArray array) {
        this.array = array;
    }

    public Response(String text) {
        this.text = text;
    }

    public Response(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Response withError(String error) {
        Response response = new Response();
        response.error = error;
        return response;
    }

    public boolean isError() {
        // An empty error string still counts as an error.
        return error != null;
    }

    public boolean isSuccess() {
        return !isError();
    }
}
