/*
 * Parses the received_accesses array into ItemReceivedAccess objects. Each element is read as a
 * string and parsed again as JSON; a non-string or malformed element throws JSONException, which
 * ends the loop and keeps the earlier entries.
 */
package com.telnolix.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReceivedAccessList extends ArrayList<ItemReceivedAccess>{

    public ItemReceivedAccessList() {
        super();
    }

    public static ItemReceivedAccessList fromServerJSON(JSONArray json){

        ItemReceivedAccessList itemReceivedAccessList = new ItemReceivedAccessList();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemjson = new JSONObject(json.getString(i));
                ItemReceivedAccess receivedAccess = ItemReceivedAccess.fromServerJSON(itemjson);
                itemReceivedAccessList.add(receivedAccess);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return itemReceivedAccessList;
    }
}
