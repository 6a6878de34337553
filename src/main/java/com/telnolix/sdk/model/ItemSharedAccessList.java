/*
 * An ArrayList of ItemSharedAccess built from the server's shared_accesses array, whose elements
 * arrive as JSON strings that are parsed again. fromServerJSON makes a new list and add(JSONArray)
 * appends to an existing one. Each stops at the first element that fails to parse and keeps those
 * before it.
 */
package com.telnolix.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSharedAccessList extends ArrayList<ItemSharedAccess> {

    public ItemSharedAccessList() {
        super();
    }

    public static ItemSharedAccessList fromServerJSON(JSONArray json) {

        ItemSharedAccessList itemSharedAccessList = new ItemSharedAccessList();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemjson = new JSONObject(json.getString(i));
                ItemSharedAccess sharedAccess = ItemSharedAccess.fromServerJSON(itemjson);
                itemSharedAccessList.add(sharedAccess);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return itemSharedAccessList;
    }

    /**
     * Overload of ArrayList.add that takes a whole array and appends to it; calling it twice with
     * the same array duplicates the entries.
     */
    public void add(JSONArray json) {

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemjson = new JSONObject(json.getString(i));
                ItemSharedAccess sharedAccess = ItemSharedAccess.fromServerJSON(itemjson);
                this.add(sharedAccess);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // Transforms shared access list to json array
    public static JSONArray toJSONArray(ItemSharedAccessList itemSharedAccessList) {
        // The org.json Collection constructor wraps each element, and for these plain objects the
        // keys come from getters, e.g. getUserIdent gives userIdent.
        return new JSONArray(itemSharedAccessList);
    }
}
