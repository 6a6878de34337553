/*
 * Holds one outgoing share of an item as the server describes it: the recipient ids, the sharer
 * ids, the share type, the password field, timestamps and the recipient's rsa_public key.
 * fromServerJSON fills every field with opt* reads, so missing keys give 0 or an empty string
 * rather than ending the parse. ItemSharedAccessList builds these from Item's shared_accesses
 * array.
 */
package com.telnolix.sdk.model;

import org.json.JSONObject;

public class ItemSharedAccess {

    private int id;
    private int accessibleId;
    private String accessibleType;
    private int itemId;
    private int sharedFromUserId;
    private int sharedFromGroupId;
    private int type;
    /**
     * Kept exactly as the server sends it; unlike ItemAccess.fromServerJSON, nothing here decrypts
     * it.
     */
    private String password;
    private String createdAt;
    private String updatedAt;
    private int accessibleIdentity;
    private int sharedFromIdentity;
    private String userIdent;
    /**
     * Comes from the nested user object, not from the top level of the record.
     */
    private String rsaPublic;
    private int group_id;


    public ItemSharedAccess() {
    }

    /**
     * opt* reads do not throw for a missing or mistyped key: a value that cannot be read as an int
     * gives 0, so both "5" and 5 give 5 and "abc" gives 0. Missing strings become empty strings.
     */
    public static ItemSharedAccess fromServerJSON(JSONObject json) {

        ItemSharedAccess sharedAccess = new ItemSharedAccess();

        try {
            sharedAccess.setId(json.optInt("id"));
            sharedAccess.setAccessibleId(json.optInt("accessible_id"));
            sharedAccess.setAccessibleType(json.optString("accessible_type"));
            sharedAccess.setItemId(json.optInt("item_id"));
            sharedAccess.setSharedFromUserId(json.optInt("shared_from_user_id"));
            sharedAccess.setSharedFromGroupId(json.optInt("shared_from_group_id"));
            sharedAccess.setType(json.optInt("type"));
            sharedAccess.setPassword (json.optString("password"));
            sharedAccess.setCreatedAt(json.optString("created_at"));
            sharedAccess.setUpdatedAt(json.optString("updated_at"));
            sharedAccess.setAccessibleIdentity(json.optInt("accessible_identity"));
            sharedAccess.setSharedFromIdentity(json.optInt("shared_from_identity"));
            sharedAccess.setUserIdent(json.optString("user_ident"));
            // An absent user object gives an empty rsa_public, like any other missing key.
            sharedAccess.setRsaPublic(json.optJSONObject("user", new JSONObject()).optString("rsa_public"));
            sharedAccess.setGroup_id(json.optInt("group_id"));


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sharedAccess;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccessibleId() {
        return accessibleId;
    }

    public void setAccessibleId(int accessibleId) {
        this.accessibleId = accessibleId;
    }

    public String getAccessibleType() {
        return accessibleType;
    }

    public void setAccessibleType(String accessibleType) {
        this.accessibleType = accessibleType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getSharedFromUserId() {
        return sharedFromUserId;
    }

    public void setSharedFromUserId(int sharedFromUserId) {
        this.sharedFromUserId = sharedFromUserId;
    }

    public int getSharedFromGroupId() {
        return sharedFromGroupId;
    }

    public void setSharedFromGroupId(int sharedFromGroupId) { this.sharedFromGroupId = sharedFromGroupId; }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getAccessibleIdentity() {
        return accessibleIdentity;
    }

    public void setAccessibleIdentity(int accessibleIdentity) {
        this.accessibleIdentity = accessibleIdentity;
    }

    public int getSharedFromIdentity() {
        return sharedFromIdentity;
    }

    public void setSharedFromIdentity(int sharedFromIdentity) {
        this.sharedFromIdentity = sharedFromIdentity;
    }

    public String getUserIdent() {
        return userIdent;
    }

    public void setUserIdent(String userIdent) {
        this.userIdent = userIdent;
    }

    public String getRsaPublic() {
        return rsaPublic;
    }

    public void setRsaPublic(String rsaPublic) {
        this.rsaPublic = rsaPublic;
    }

    /**
     * Boxes the int field, so the result is never null; a missing group_id reads as 0.
     */
    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) { this.group_id = group_id; }
}
