/*
 * Models one stored entry (a folder, an attachment or a synthetic '..' link) and converts it to
 * and from server JSON and a flat search-index JSON. fromServerJSON reads the plain fields, then
 * builds the ItemAccess whose decrypted password unlocks the encrypted meta_data holding title,
 * extension and mime type. toServerJSON and getEncryptedMetaData reverse this by encrypting the
 * same three fields with the access password, so access must be set first. The type is derived in
 * setMimeType, so setting the mime type overwrites any type set before. Private comparators order
 * items by creation date, size or natural name order, each falling back to name on a tie.
 */
package com.telnolix.sdk.model;

import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.auth.TelnolixAuthentication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {

    private final static Logger log = LogManager.getLogger(Item.class);
    /**
     * Values held in type: setMimeType picks FOLDER or ATTACHMENT, and only createParentItem sets
     * PARENT_FOLDER.
     */
    public static final int ITEM_TYPE_PARENT_FOLDER = 0;
    public static final int ITEM_TYPE_FOLDER = 1;
    public static final int ITEM_TYPE_ATTACHMENT = 2;

    /**
     * Sentinel parent id for top-level items: toServerJSON sends it as JSON null, and
     * ItemList.getParentItemId returns it when no parent item is set.
     */
    public static final int ITEM_HAS_NO_PARENT = -1;

    /**
     * Values held in state: the folder constructor uses UNLOCKED, and fromServerJSON reads 0,
     * which is LOCKED, when state is missing.
     */
    public static final int ITEM_STATE_LOCKED = 0;
    public static final int ITEM_STATE_UNLOCKED = 1;

    private int id;
    private int parentId;
    private String extension;
    private String mimeType;
    private String title;
    private int type;
    private int state;
    /**
     * The type of the first received_accesses entry, set only when that array is non-empty.
     */
    private int receivedItemType;

    /**
     * Its password is the key for meta_data, so toServerJSON and getEncryptedMetaData need it
     * non-null.
     */
    private ItemAccess access;
    private ItemSharedAccessList sharedAccessList;
    private ItemReceivedAccessList receivedAccessList;

    /**
     * Set by ItemList to the folder the list was loaded for.
     */
    private Item parentItem;

    /**
     * sortByDate parses this with textFormat, so it must match yyyy-MM-dd HH:mm:ss for date
     * ordering to work.
     */
    private String createdAt;
    private String updatedAt;

    private long size;
    private int children; // child count sent by the server
    private boolean shared; // Item is shared or not
    private String fullPath; // full path
    private String searchTitle;
    /**
     * Read from the name, hash and tx keys in fromServerJSON's second try block; a missing key
     * stops that block and leaves the later fields null.
     */
    private String timestampHash;
    private String timestampTx;
    private String timestampName;
    /**
     * Raw server array kept as is; fromServerJSON reads it with getJSONArray, so it is required
     * there.
     */
    private JSONArray accesses;

    /**
     * One shared static formatter used by every sortByDate call.
     */
    private static final SimpleDateFormat textFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Item() {
    }

    /**
     * Builds an Item from one server record; every failure is caught, so a partly filled Item is
     * returned and never null.
     */
    public static Item fromServerJSON(JSONObject json, TelnolixAuthentication authentication) {

        Item item = new Item();

        try {
            // id, accesses, access and meta_data use get*, so if one is missing the rest of this
            // block is skipped, including decryption of the title.
            item.setId(json.getInt("id"));
            item.setCreatedAt(json.optString("created_at"));
            item.setUpdatedAt(json.optString("updated_at"));

            // state and children fall back to 0 when missing.
            item.setState(json.optInt("state"));
            // A missing parent_id becomes ITEM_HAS_NO_PARENT.
            item.setParentId(json.optInt("parent_id", ITEM_HAS_NO_PARENT));
            item.setChildren(json.optInt("children"));

            item.setAccesses(json.getJSONArray("accesses"));

            // The access has to be read before meta_data, because its decrypted password is the
            // key for the metadata below.
            ItemAccess access = ItemAccess.fromServerJSON(json.getJSONObject("access"), authentication);
            item.setAccess(access);

            JSONArray shared_accesses = json.optJSONArray("shared_accesses");
            // A non-empty share array on either side marks the item shared; empty or missing
            // arrays leave shared false.
            if (shared_accesses != null && shared_accesses.length() != 0) {
                ItemSharedAccessList itemSharedAccessList = ItemSharedAccessList.fromServerJSON(shared_accesses);
                item.setSharedAccessList(itemSharedAccessList);
                item.setShared(true);
            }

            JSONArray received_accesses = json.optJSONArray("received_accesses");
            if (received_accesses != null && received_accesses.length() != 0) {
                ItemReceivedAccessList receivedAccessList = ItemReceivedAccessList.fromServerJSON(received_accesses);
                // Entries are read as strings and parsed again as JSON; only the type of the first
                // entry is kept.
                JSONObject access_object = new JSONObject(received_accesses.getString(0));
                item.setReceivedItemType(access_object.optInt("type"));
                item.setReceivedAccessList(receivedAccessList);
                item.setShared(true);
            }

            // Meta Data is included
            JSONObject metaData = new JSONObject(json.getString("meta_data"));
            // meta_data arrives as a JSON string; CryptoUtil.decryptFromJson with the access
            // password gives the plain JSON text of extension, title and mime_type.
            metaData = new JSONObject(CryptoUtil.decryptFromJson(metaData, access.getPassword()));
            //if extension is null then take it as an empty string, and no error is thrown for "no such key exist" in try/cath
            if (metaData.isNull("extension"))
                item.setExtension("");
            else
                item.setExtension(metaData.optString("extension"));
            // optString gives an empty string for a missing title, and setTitle turns null into an
            // empty string.
            item.setTitle(metaData.optString("title"));
            // toServerJSON leaves out a null mime type; it reads back as null, which still marks
            // the item as an attachment.
            item.setMimeType(metaData.optString("mime_type", null));
        } catch (JSONException ex) {
            // Only a JSONException with exactly this message resets the mime type to null, which
            // setMimeType turns into ATTACHMENT; any other JSONException ends the block and sets
            // nothing more.
            if(ex.getMessage().equals("No value for mime_type")){
                item.setMimeType(null);
            }
        } catch (Exception ex) {
            // Any other failure, such as a decryption error, is printed, and the fields set so far
            // are kept.
            ex.printStackTrace();
        }
        // A separate try block, so missing size or timestamp keys never undo the fields above; it
        // stops at the first missing key. For example, a record with size but no name keeps the
        // size and leaves all three timestamp strings null.
        try{
            item.setSize(json.getLong("size"));
            item.setTimestampName(json.getString("name"));
            item.setTimestampHash(json.getString("hash"));
            item.setTimestampTx(json.getString("tx"));
        }catch(Exception ignore){

        }

        return item;
    }

    /**
     * Reads back what toSearchFileJSON wrote. The fresh ItemAccess carries only type and private,
     * so its password is the default of a new ItemAccess and not one from the server.
     */
    public static Item fromSearchFileJSON(JSONObject json) {

        Item item = new Item();

        try {
            item.setId(json.getInt("id"));
            item.setParentId(json.getInt("parent_id"));
            // title holds the full title from toSearchFileJSON, e.g. report.pdf. Extension is
            // never set, so getExtension returns an empty string and getFullTitle still gives
            // report.pdf.
            item.setTitle(json.getString("title"));
            item.setSearchTitle(json.getString("searchTitle"));
            // toSearchFileJSON leaves out a null mime type, which reads back as null.
            item.setMimeType(json.optString("mime_type", null));
            item.setUpdatedAt(json.getString("updated_at"));
            // The access must exist before the two getAccess() calls below, which would otherwise
            // throw.
            item.setAccess(new ItemAccess());
            item.getAccess().setType(json.getInt("type"));
            item.getAccess().setPrivate(json.getBoolean("private"));
            item.setShared(json.getBoolean("shared"));
            item.setFullPath(json.getString("path"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return item;
    }

    /**
     * Needs access non-null; on any failure the JSON built so far is returned, which may be empty.
     */
    public JSONObject toServerJSON(TelnolixAuthentication authentication) {

        JSONObject json = new JSONObject();

        try {
            // Build meta data, encrypt and back to String
            JSONObject metaData = new JSONObject();
            metaData.put("extension", getExtension());
            metaData.put("mime_type", getMimeType());
            metaData.put("title", getTitle());
            // The plain metadata JSON text is encrypted with the item's own access password, and
            // the resulting JSON object is sent as a string in meta_data.
            metaData = CryptoUtil.encryptToJson(metaData.toString().getBytes(), access.getPassword());

            // fill server fields
            if (getParentId() != ITEM_HAS_NO_PARENT)
                json.put("parent_id", getParentId());
            else
                json.put("parent_id", JSONObject.NULL);
            json.put("meta_data", metaData.toString());
            json.put("state", getState());
            json.put("id", getId());

            // The same password goes along encrypted by ItemAccess.toServerJSON, and
            // fromServerJSON decrypts it later to open meta_data.
            json.put("access", access.toServerJSON(authentication));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Encrypts the metadata the same way as toServerJSON and returns it as a string, or null on
     * any failure, such as a null access.
     */
    public String getEncryptedMetaData() {

        try {
            // Build meta data, encrypt and back to String
            JSONObject metaData = new JSONObject();
            metaData.put("extension", getExtension());
            metaData.put("mime_type", getMimeType());
            metaData.put("title", getTitle());
            metaData = CryptoUtil.encryptToJson(metaData.toString().getBytes(), getAccess().getPassword());
            return metaData.toString();

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Flat record for the search index, read back by fromSearchFileJSON; title stores
     * getFullTitle, so the extension is folded into it.
     */
    public JSONObject toSearchFileJSON() {

        JSONObject json = new JSONObject();

        try {
            json.put("id", getId());
            json.put("parent_id", getParentId());
            json.put("title", getFullTitle());
            json.put("searchTitle", getSearchTitle());
            json.put("mime_type", getMimeType());
            json.put("updated_at", getUpdatedAt());
            // If access is null, the exception thrown here is caught, and the JSON lacks type,
            // private, shared and path.
            json.put("type", getAccess().getType());
            json.put("private", getAccess().getPrivate());
            json.put("shared", isShared());
            json.put("path", getFullPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Builds a new folder: the inode/directory mime type makes setMimeType set type FOLDER, with
     * an empty extension and state UNLOCKED.
     */
    public Item(int parentId, String folderTitle) {
        this(parentId, "", "inode/directory", folderTitle, ITEM_STATE_UNLOCKED);
    }

    /**
     * Each new item gets its own ItemAccess, whose password later encrypts the metadata for
     * upload.
     */
    public Item(int parentId, String extension, String mimeType, String title, int state) {
        setParentId(parentId);
        setExtension(extension);
        setMimeType(mimeType);
        setTitle(title);
        setState(state);
        setAccess(new ItemAccess());
    }

    /**
     * Synthetic '..' entry standing for a folder by id; only the id is real, and mimeType and
     * access stay null.
     */
    public static Item createParentItem(int parentId) {
        Item parentItem = new Item();
        parentItem.setId(parentId);
        parentItem.setType(ITEM_TYPE_PARENT_FOLDER);
        parentItem.setTitle("..");
        parentItem.setExtension("");
        return parentItem;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * A null extension reads as an empty string, so string joins never show "null".
     */
    public String getExtension() {
        if(extension != null) {
            return extension;
        }else{
            return "";
        }
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Also sets type: inode/directory gives FOLDER, and anything else, null included, gives
     * ATTACHMENT.
     */
    public void setMimeType(String mime) {

        mimeType = mime;
        if(mime == null){
            setType(ITEM_TYPE_ATTACHMENT);
        }else if ("inode/directory".equals(mime)) {
            setType(ITEM_TYPE_FOLDER);
        } else {
            setType(ITEM_TYPE_ATTACHMENT);
        }
    }

    public String getTitle() {
        if(title != null) {
            return title;
        }else{
            return "";
        }
    }

    /**
     * Folders show the bare title. Other items join title and extension with a dot only when both
     * are non-empty: notes and txt give notes.txt, an empty title with txt gives txt, and notes
     * with no extension gives notes.
     */
    public String getFullTitle() {
        String string;
        if (getType() != ITEM_TYPE_FOLDER) {
            if (!getTitle().equals("") && !getExtension().equals("")){
                string =  getTitle() + "." + getExtension();
            }else{
                string = getTitle() + getExtension();
            }
        } else {
            string = getTitle();
        }

        return string;
    }

    /**
     * Keeps the title non-null, so getTitle and the comparators never see null.
     */
    public void setTitle(String title) {
        if (title == null) {
            title = "";
        }
        this.title = title;
    }

    /**
     * A null timestamp reads as an empty string.
     */
    public String getUpdatedAt() {
        if (updatedAt == null) {
            return "";
        } else {
            return updatedAt;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public ItemAccess getAccess() {
        return access;
    }

    public void setAccess(ItemAccess access) {
        this.access = access;
    }

    public ItemSharedAccessList getSharedAccessList() {
        return sharedAccessList;
    }

    public void setSharedAccessList(ItemSharedAccessList sharedAccessList) {
        this.sharedAccessList = sharedAccessList;
    }

    public ItemReceivedAccessList getReceivedAccessList() {
        return receivedAccessList;
    }

    public void setReceivedAccessList(ItemReceivedAccessList receivedAccessList) {
        this.receivedAccessList = receivedAccessList;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Item getParentItem() {
        return parentItem;
    }

    public void setParentItem(Item parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * Compares creation times parsed with textFormat and falls back to name order on equal times;
     * an unparsable date string returns 0, treating both as equal.
     */
    private int sortByDate(Item i) {

        try {
            // first by date
            Calendar me = Calendar.getInstance();
            me.setTime(textFormat.parse(getCreatedAt()));
            Calendar he = Calendar.getInstance();
            he.setTime(textFormat.parse(i.getCreatedAt()));
            int tDifference = me.compareTo(he);
            if (tDifference != 0) {
                return tDifference;
            } else {
                // otherwise by name
                return (sortByName(i));
            }

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Subtracts the sizes as long, then squeezes the result into int range: a gap above
     * Integer.MAX_VALUE becomes 1 and one below Integer.MIN_VALUE becomes -1. For example,
     * 5,000,000,000 minus 10 becomes 1. Equal sizes fall back to name order.
     */
    private int sortBySize(Item i) {

        long difference = getSize() - i.getSize();

        if (difference > Integer.MAX_VALUE) {
            difference = 1;
        } else if (difference < Integer.MIN_VALUE) {
            difference = -1;
        }

        // other one is bigger or both have no entries, then sort by name
        if (difference == 0) {
            difference = sortByName(i);
        }

        return (int) (difference);
    }

    // natural sort: runs of digits are compared as numbers, other runs as text
    private int sortByName(Item it) {

        // Compares title plus extension with no dot, lowercased, so letter case does not change
        // the order.
        String s1 = (getTitle() + getExtension()).toLowerCase();
        String s2 = (it.getTitle() + it.getExtension()).toLowerCase();

        if (s1 == null || s2 == null) {
            return 0;
        }

        // Each marker moves forward by the length of the chunk just read from its own string.
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();

        // Walks both strings one chunk at a time, a chunk being a maximal run of digits or of
        // non-digits; file10 splits into file and 10.
        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            int result;
            // Two numeric chunks compare by length first, then digit by digit, with no parsing, so
            // long runs cannot overflow. For file2 against file10, the chunks file match, then 2
            // against 10 gives -1 by length. A leading zero counts, so 07 sorts after 7.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                // shorter number is smaller, same length is compared digit by digit
                int thisChunkLength = thisChunk.length();
                result = thisChunkLength - thatChunk.length();
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // Text chunks, or a digit chunk against a text chunk, compare as plain strings.
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0) {
                return result;
            }
        }

        //in the case a difference in length is needed
        return s1Length - s2Length;
    }

    private final boolean isDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    /**
     * Returns the run that starts at marker; the first character sets digit or non-digit mode, and
     * the run goes on until the mode changes or the string ends. marker must be in range, because
     * charAt is read before any check.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTimestampHash() {
        return timestampHash;
    }

    public void setTimestampHash(String timestampHash) {
        this.timestampHash = timestampHash;
    }

    public String getTimestampTx() {
        return timestampTx;
    }

    public void setTimestampTx(String timestampTx) {
        this.timestampTx = timestampTx;
    }

    public String getTimestampName() {
        return timestampName;
    }

    public void setTimestampName(String timestampName) {
        this.timestampName = timestampName;
    }

    public int getChildren() {
        return children;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * An unset path reads as the root /.
     */
    public String getFullPath() {
        if(fullPath != null) {
            return fullPath;
        }else{
            return "/";
        }
    }

    public void setFullPath(String path) {
        fullPath = path;
        if(fullPath == null) {
            fullPath = "/";
        }
    }

    /**
     * Replaces a null field with an empty string and stores it, so later calls return the same
     * string.
     */
    public String getSearchTitle() {
        if(searchTitle == null) {
            searchTitle = "";
        }
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public void setReceivedItemType(int receivedItemType) { this.receivedItemType = receivedItemType; }

    public int getReceivedItemType(){ return receivedItemType; }

    public JSONArray getAccesses() {
        return accesses;
    }

    public void setAccesses(JSONArray accesses) {
        this.accesses = accesses;
    }
}
