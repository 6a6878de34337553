/*
 * Records one incoming share of an item: its id, the user_ident string and the
 * shared_from_identity number from server JSON. fromServerJSON catches any error and returns the
 * fields read so far, so a missing user_ident leaves it null and shared_from_identity at 0.
 */
package com.telnolix.sdk.model;

import org.json.JSONObject;

public class ItemReceivedAccess {

    private int id;
    private String user_ident;
    private int shared_from_identity;

    public ItemReceivedAccess(){
    }

    public static ItemReceivedAccess fromServerJSON (JSONObject json){

        ItemReceivedAccess receivedAccess = new ItemReceivedAccess();

        try {
            receivedAccess.id = json.getInt("id");
            receivedAccess.user_ident = json.getString("user_ident");
            receivedAccess.shared_from_identity = json.getInt("shared_from_identity");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return receivedAccess;
    }

    public String getUser_ident() {
        return user_ident;
    }

    public void setUser_ident(String user_ident) {
        this.user_ident = user_ident;
    }

    public int getId() {
        return id;
    }

    public int getShared_from_identity() {
        return shared_from_identity;
    }
}
