/*
 * An ArrayList of Items built from a server JSON array, remembering the folder they belong to.
 * Both fromServerJSON variants parse each element with Item.fromServerJSON and point every item at
 * the same parentItem. The int variant first makes a '..' placeholder with Item.createParentItem.
 * A null parentItem marks the root list.
 */
package com.telnolix.sdk.model;

import com.telnolix.sdk.auth.TelnolixAuthentication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList extends ArrayList<Item> {

    private Item parentItem;

    public ItemList() {
        super();
    }

    /**
     * A JSONException while reading an element stops the loop; items parsed before it stay in the
     * list.
     */
    public static ItemList fromServerJSON(Item parentItem, JSONArray json, TelnolixAuthentication authentication) {

        ItemList itemList = new ItemList();

        itemList.parentItem = parentItem;

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemjson = json.getJSONObject(i);
                Item item = Item.fromServerJSON(itemjson, authentication);
                item.setParentItem(parentItem);
                itemList.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return itemList;
    }

    /**
     * For when only the folder id is known; the placeholder carries just that id and the title
     * '..'.
     */
    public static ItemList fromServerJSON(int parentItemId, JSONArray json, TelnolixAuthentication authentication) {

        ItemList itemList = new ItemList();

        itemList.parentItem = Item.createParentItem(parentItemId);

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemjson = json.getJSONObject(i);
                Item item = Item.fromServerJSON(itemjson, authentication);
                item.setParentItem(itemList.parentItem);
                itemList.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return itemList;
    }

    public boolean isRootList() {
        if (parentItem == null) {
            return true;
        }

        return false;
    }

    public Item getParentItem() {
        return parentItem;
    }

    public void setParentItem(Item parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * Returns ITEM_HAS_NO_PARENT for a root list, the same value Item uses for a missing
     * parent_id.
     */
    public int getParentItemId() {
        if (parentItem != null) {
            return parentItem.getId();
        } else {
            return Item.ITEM_HAS_NO_PARENT;
        }
    }

    /**
     * Linear scan that returns the first item with this id, or null; with duplicate ids the
     * earliest one wins.
     */
    public Item findItemById(int itemId) {
        for (Item item : this) {
            if (item.getId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
