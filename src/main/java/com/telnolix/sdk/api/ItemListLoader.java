/*
 * Fetches the item list from the server when the loader is built and turns it into an ItemList
 * when asked, using the stored Response and authentication. Two static helpers send a token check
 * and a group lookup through ServerConnection without creating a loader. getItemList throws
 * TelnolixException carrying the stored error text whenever the fetch failed.
 */
package com.telnolix.sdk.api;

import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.exception.TelnolixException;
import com.telnolix.sdk.model.ItemList;
import com.telnolix.sdk.result.Response;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListLoader {
    private Response response;
    private TelnolixAuthentication authentication;

    /**
     * Loads nothing, so getItemList reports that no list was loaded.
     */
    public ItemListLoader() {
        this.response = Response.withError("item_list_not_loaded");
    }

    /**
     * Sends the current auth token as "access_token" in a JSON body, POSTed synchronously to the
     * credentials endpoint; if the put fails, the stack trace is printed and the request still
     * goes out.
     */
    public static Response checkToken(TelnolixAuthentication authentication){
        JSONObject query = new JSONObject();
        try {
            query.put("access_token", authentication.getAuthToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerConnection conn = new ServerConnection(authentication);
        return conn.request(authentication.getUrl(EndpointConfig.credentialsUrl), "POST", query);
    }

    /**
     * The group id goes into the GET query string; future.get() blocks, so the caller waits just
     * as with a direct request, and null is returned if the wait is interrupted or the task fails.
     */
    public static Response getGroup(int id, TelnolixAuthentication authentication){
        JSONObject query = new JSONObject();
        try {
            query.put("group_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerConnection conn = new ServerConnection(authentication);
        Future future = conn.requestAsync(authentication.getUrl(EndpointConfig.groupUsersListUrl), "GET", query);
        try {
            return (Response) future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The list request runs inside the constructor, so creating the loader blocks on the network
     * call.
     */
    public ItemListLoader(TelnolixAuthentication authentication) {
        this.authentication = authentication;
        this.response = ItemApi.listItems(authentication);
    }
    /**
     * Builds a new ItemList from response.array on each call; on failure the error text is thrown,
     * e.g. "item_list_not_loaded" from the no-argument constructor.
     */
    public ItemList getItemList() throws TelnolixException {
        if(response.isSuccess()){
            return ItemList.fromServerJSON(null, response.array, authentication);
        }
        else {
            throw new TelnolixException(response.error);
        }
    }
}
