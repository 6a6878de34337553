package com.telnolix.sdk.api;

import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.crypto.RsaKeyHelper;
import com.telnolix.sdk.exception.TelnolixException;
import com.telnolix.sdk.model.Item;
import com.telnolix.sdk.result.FragmentDownloader;
import com.telnolix.sdk.result.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to fetch and store the items on the server
 */
public class ItemApi {

    static final Logger logger = LogManager.getLogger(ItemApi.class);

    /**
     * This blocks until the async request finishes. If it is interrupted or fails, the trace is
     * printed and null is returned, so callers must check for null before use.
     */
    private static Response executeRequest(String url, String method, JSONObject data, TelnolixAuthentication auth) {
        ServerConnection client = new ServerConnection(auth);
        Future<Response> response = client.requestAsync(url, method, data);
        Response result = null;
        try {
            result = response.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get information about an item that the user has access to
     * @param id id of the item
     * @return Response containing item info
     */
    public static Response getItemById(int id, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The id list is sent as a string holding a JSON array literal, not as a real
            // JSONArray. For id 7, the value is the text "[7]".
            jsonObject.put("item_ids", "["+id+"]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return executeRequest(auth.getUrl(EndpointConfig.itemGetUrl), "GET", jsonObject, auth);
    }

    public static Response getItem(Item item, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null item, or one with id -1, still sends a request, using the list "[-1]".
            if (item != null && item.getId() != -1) {
                jsonObject.put("item_ids", "[" + item.getId() + "]");
            } else {
                jsonObject.put("item_ids", "[" + -1 + "]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return executeRequest(auth.getUrl(EndpointConfig.itemListUrl), "GET", jsonObject, auth);
    }

    /**
     * Get information about an item that the user has access to
     * @param id id of the item
     * @return Response containing item info
     */
    public static Response getItemInfo(int id, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_ids", "["+id+"]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return executeRequest(auth.getUrl(EndpointConfig.itemListUrl), "GET", jsonObject, auth);
    }

    /**
     * Fetches the list of items
     * @return Response from the item list request
     */
    public static Response listItems(TelnolixAuthentication auth) {
        return executeRequest(auth.getUrl(EndpointConfig.itemListUrl), "GET", null, auth);
    }

    /**
     * Create an item in the system
     * @param item contains item information such as the title.
     * @return Response of the create request
     */
    private static Response createItem(JSONObject item, TelnolixAuthentication auth) {
        return createItemRequest(item, auth, false);
    }

    /**
     * TelnolixException is checked but is thrown here without a throws clause. An error response
     * always surfaces as an exception, and success returns the response.
     */
    @SneakyThrows
    private static Response createItemRequest(JSONObject item, TelnolixAuthentication auth, boolean privateFile) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The privateFile key is added only when the flag is true. Otherwise the key is left
            // out, rather than sent as false.
            if (privateFile) {
                jsonObject.put("privateFile", true);
            }
            jsonObject.put("items", new JSONArray().put(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerConnection client = new ServerConnection(auth);
        Response res = client.request(auth.getUrl(EndpointConfig.itemCreateUrl), "POST", jsonObject);
        if (res.isError()) {
            throw new TelnolixException("Error while creating item: " + res.error);
        }
        return res;
    }

    /**
     * For creating a new item or saving an old item meaning a new version can be uploaded.
     * @param item contains item information such as the title.
     * @param oldJson accesses needs to be included when saving an item.
     * @return Response of the create request
     */
    public static Response saveItem(Item item, JSONArray oldJson, TelnolixAuthentication auth) {
        return saveItemRequest(item, oldJson, auth, false);
    }

    /**
     * There are three paths. With no oldJson, the item is new and the current user is owner and
     * main access. With oldJson but no accesses, the oldJson entries are treated as group users.
     * With existing accesses, they are re-encrypted for the current password.
     */
    private static Response saveItemRequest(Item item, JSONArray oldJson, TelnolixAuthentication auth, boolean privateItem) {
        JSONObject serverJSON = item.toServerJSON(auth);
        // The id is stripped, so the request goes to the create endpoint as a new version and not
        // as an update.
        serverJSON.remove("id");
        try {
            JSONObject owner = new JSONObject();
            JSONArray accesses = new JSONArray();
            if (oldJson != null) {
                // Only the first element of oldJson is read for accesses and owner data.
                accesses = oldJson.getJSONObject(0).optJSONArray("accesses");
                if (accesses == null || accesses.length() == 0) {
                    // no existing accesses: build them from the passed group users
                    owner = buildOwner(item, auth, false);
                    accesses = buildGroupAccesses(oldJson, item, auth);
                } else {
                    owner.put("group_id", auth.getGroup_id());
                    // The item password is encrypted under the existing owner's public key, so the
                    // owner keeps access to the new version.
                    owner.put("password", CryptoUtil.base64Encode(
                            RsaKeyHelper.encryptWithPublicKey(
                                    RsaKeyHelper.parsePublicKey(
                                            oldJson.getJSONObject(0).getJSONObject("owner").getJSONObject("user").getString("rsa_public")
                                    ),
                                    item.getAccess().getPassword().getBytes()
                            )
                    ));
                    owner.put("private", false);
                    owner.put("user", oldJson.getJSONObject(0).getJSONObject("owner").getJSONObject("user"));

                    accesses = buildAccesses(accesses, item);

                    // The owner's accessible_id is compared against the current user. A non-owner
                    // who saves adds an access encrypted with their own public key.
                    if ((oldJson.getJSONObject(0).getJSONObject("owner").getInt("accessible_id") != auth.getUser_id())) {
                        // the current user is not the owner, so add an access for them
                        JSONObject access = buildAccess(item, auth.getTelnolixKeys().publicKey, false, auth);
                        accesses.put(access);
                    }
                }
            } else {
                // new item: the current user gets the main access
                owner = buildOwner(item, auth, false);
                // The new item's main access is encrypted with the secondary public key, while the
                // owner entry uses the primary key.
                JSONObject access = buildAccess(item, auth.getTelnolixKeys().secondaryPublicKey, true, auth);
                accesses = new JSONArray();
                accesses.put(access);
            }

            serverJSON.put("accesses", accesses);
            serverJSON.put("owner", owner);

        } catch (Exception e) {
            e.printStackTrace();
            // Saving without owner and accesses would leave the item unreadable, so nothing is sent.
            return Response.withError("Could not build owner and accesses: " + e.getMessage());
        }
       // The privateItem parameter is not passed on here, so the private flag is always false.
       return createItemRequest(serverJSON, auth, false);
    }

    /**
     * Get information about an item using a key id and key token
     * @return Response containing item info
     */
    public static Response getItemByKeyToken(String keyId, String keyToken, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key_id", keyId);
            jsonObject.put("key_token", keyToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConnection client = new ServerConnection(auth);
        return client.request(auth.getUrl(EndpointConfig.itemKeyTokenUrl), "GET", jsonObject);
    }

    private static CompletableFuture uploadItemFromJson(JSONObject serverJson, InputStream data, TelnolixAuthentication auth) {
        Item item = Item.fromServerJSON(serverJson, auth);
        return uploadItem(item, data, auth);
    }

    /**
     * Uploads an item to the server and, if every fragment was stored, sets its state to 1.
     * @param item The item class contains the required metadata and keys for encryption
     * @param data the input stream, or flow of data, to upload to the server, in the form of an InputStream
     * @return A future which can be interrogated for it's status.
     */
    public static CompletableFuture uploadItem(Item item, InputStream data, TelnolixAuthentication auth) {
        CompletableFuture filesUpload = uploadFragmentsWithPassword(item.getAccess().getPassword(), item, data, auth);
        // The state is set to 1 only when every fragment was stored; otherwise the upload's error
        // response is returned and the state is left as it was.
        return filesUpload.thenApply((Function<Response, Response>) response -> response.isError() ? response : setItemState(item, Item.ITEM_STATE_UNLOCKED, auth));
    }

    /**
     * Uploads an item to the server using the number of bytes available in the InputStream, then, if every fragment was stored, sets its state to 1.
     * @param item The item class contains the required metadata and keys for encryption
     * @param data the input stream, or flow of data, to upload to the server, in the form of an InputStream
     * @return A future which can be interrogated for it's status.
     */
    public static CompletableFuture uploadItemSized(Item item, InputStream data, TelnolixAuthentication auth) throws IOException {
        CompletableFuture filesUpload = uploadFragmentsStreamed(item.getAccess().getPassword(), item, data, auth);
        // This behaves like uploadItem, but the chunk count is taken from the stream's available
        // bytes.
        return filesUpload.thenApply((Function<Response, Response>) response -> response.isError() ? response : setItemState(item, Item.ITEM_STATE_UNLOCKED, auth));
    }

    /**
     * This rebuilds each access with its password re-encrypted. When item is given, the item
     * password is used; when item is null, the access's own plaintext password field is used.
     */
    public static JSONArray buildAccesses(JSONArray passedAccesses, Item item) {
        JSONArray accesses = new JSONArray();

        try {
            for (int i = 0; i < passedAccesses.length(); i++) {
                JSONObject access = new JSONObject();
                JSONObject user = new JSONObject();
                // An access with a null for_client_id is main and is encrypted with
                // rsa_public_main. All other accesses use rsa_public.
                Boolean main = passedAccesses.getJSONObject(i).isNull("for_client_id");
                Integer group_id = passedAccesses.getJSONObject(i).optInt("group_id");

                access.put("accessible_id", passedAccesses.getJSONObject(i).getJSONObject("user").getInt("id"));
                access.put("accessible_identity", passedAccesses.getJSONObject(i).getInt("accessible_identity"));
                // A missing group_id becomes 0 through optInt and is written as JSON null.
                access.put("group_id", group_id == 0 ? JSONObject.NULL : group_id);
                if(item != null) {
                    access.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(RsaKeyHelper.parsePublicKey(
                            passedAccesses.getJSONObject(i).getJSONObject("user").getString(main ? "rsa_public_main" : "rsa_public")),
                            item.getAccess().getPassword().getBytes())
                    ));
                } else {
                    access.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(RsaKeyHelper.parsePublicKey(
                            passedAccesses.getJSONObject(i).getJSONObject("user").getString(main ? "rsa_public_main": "rsa_public")),
                            passedAccesses.getJSONObject(i).getString("password").getBytes()
                            ))
                    );
                }
                access.put("shared_from_group_id", passedAccesses.getJSONObject(i).get("shared_from_group_id"));
                access.put("shared_from_identity", passedAccesses.getJSONObject(i).getInt("shared_from_identity"));
                access.put("shared_from_user_id", passedAccesses.getJSONObject(i).get("shared_from_user_id"));
                access.put("main", main);
                access.put("type", passedAccesses.getJSONObject(i).getInt("type"));
                user.put("id", passedAccesses.getJSONObject(i).getJSONObject("user").getInt("id"));
                access.put("user", user);
                accesses.put(access);
            }

        } catch (JSONException e) {
            logger.error("Could not build Accesses", e);
            throw e;
        }

        return accesses;
    }

    public static JSONArray buildGroupAccesses(JSONArray groupUsers, Item item, TelnolixAuthentication auth) {
        JSONArray accesses = new JSONArray();

        try {
            for (int i = 0; i < groupUsers.length(); i++) {
                // The current user is skipped, since they are covered by the owner entry.
                if (groupUsers.getJSONObject(i).getInt("id") != auth.getUser_id()) { // skip the current user
                    JSONObject access = new JSONObject();
                    JSONObject user = new JSONObject();


                    access.put("accessible_id", groupUsers.getJSONObject(i).getInt("id"));
                    access.put("accessible_identity", 0);
                    access.put("group_id", auth.getGroup_id());
                    if (item != null) {
                        access.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(RsaKeyHelper.parsePublicKey(
                                groupUsers.getJSONObject(i).getString("rsa_public")),
                                item.getAccess().getPassword().getBytes())
                        ));
                    } else {
                        access.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(RsaKeyHelper.parsePublicKey(
                                groupUsers.getJSONObject(i).getString("rsa_public")),
                                groupUsers.getJSONObject(i).getString("password").getBytes()
                        )));
                    }
                    access.put("shared_from_identity", 0);
                    // Group-derived accesses always get type 3 and identity 0.
                    access.put("type", 3);
                    user.put("id", groupUsers.getJSONObject(i).getInt("id"));
                    access.put("user", user);
                    accesses.put(access);
                }
            }

        } catch (JSONException e) {
            logger.error("Could not build Group Accesses", e);
            throw e;
        }

        return accesses;
    }

    private static JSONObject buildOwner(Item item, TelnolixAuthentication auth, boolean privateItem) {
        JSONObject owner = new JSONObject();
        try {
            // group_id is added only when the auth has one.
            if(auth.getGroup_id() != null) {
                owner.put("group_id", auth.getGroup_id());
            }
            owner.put("private", privateItem);
            // The owner's copy of the password is encrypted with the current user's primary public
            // key.
            owner.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(
                    auth.getTelnolixKeys().publicKey,
                    item.getAccess().getPassword().getBytes()
            )));
            owner.put("main", false);
        } catch(JSONException e) {
            logger.error("Could not build Basic Owner", e);
        }

        return owner;
    }

    private static JSONObject buildAccess(Item item, PublicKey key, Boolean main, TelnolixAuthentication auth) {
        JSONObject access = new JSONObject();
        JSONObject user = new JSONObject();
        Integer group_id = auth.getGroup_id();
        Integer user_id = auth.getUser_id();

        // A null or 0 user or group id is written as JSON null. The nested user id below is
        // written unchanged.
        access.put("accessible_id", user_id != null && user_id != 0 ? user_id : JSONObject.NULL);
        access.put("group_id", group_id != null && group_id != 0 ? group_id : JSONObject.NULL);
        access.put("password", CryptoUtil.base64Encode(RsaKeyHelper.encryptWithPublicKey(
               key,
                item.getAccess().getPassword().getBytes()
        )));
        access.put("main", main);
        user.put("id", auth.getUser_id());
        access.put("user", user);

        return access;
    }

    /**
     * This builds a one-element list in which the current user is the main access, keyed by the
     * secondary public key.
     */
    private static JSONArray buildAccessList(Item item, TelnolixAuthentication auth) {
        JSONArray accesses = new JSONArray();
        // Add the current user as the main access
        accesses.put(buildAccess(item, auth.getTelnolixKeys().secondaryPublicKey, true, auth));

        return accesses;
    }

    /**
     * Sets the state of an item to 1 and, if that succeeds, to 2.
     * @param itemId id of the item
     * @return Response of the last request made
     */
    public static Response updateItemState(int itemId, TelnolixAuthentication auth) {
        JSONObject json = new JSONObject();
        JSONObject items = new JSONObject();
        JSONArray itemsList = new JSONArray();
        try {
            json.put("id", itemId);
            json.put("state", 1);
            itemsList.put(json);
            items.put("items", itemsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Two state changes are sent to the delete endpoint. State 2 is sent only if state 1
        // succeeded. A null response, from a failed executeRequest, is returned as it is.
        Response response = executeRequest(auth.getUrl(EndpointConfig.itemDeleteUrl), "POST", items, auth);
        if (response != null && response.isSuccess())  {
            try {
                json.put("state", 2);
                // The same json object is reused, so it is removed and re-added to keep the list
                // at exactly one entry.
                itemsList.remove(0);
                itemsList.put(json);
                items.put("items", itemsList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executeRequest(auth.getUrl(EndpointConfig.itemDeleteUrl), "POST", items, auth);
        }
        return response;
    }

    private static CompletableFuture uploadFragmentsWithPassword(String itemPassword, Item item, InputStream data, TelnolixAuthentication auth) {
        ServerConnection client = new ServerConnection(auth);
        StreamFragmentUploader uploader = new StreamFragmentUploader(data, itemPassword, client, auth, item);
        CompletableFuture future = new CompletableFuture();
        // Each call creates a new cached thread pool for its one task and shuts it down, so its
        // thread ends once the task has run. completeAsync completes the future with upload()'s
        // result, or exceptionally if upload throws.
        ExecutorService executorService = Executors.newCachedThreadPool();
        future.completeAsync(uploader::upload, executorService);
        executorService.shutdown();
        return future;
    }

    /**
     * Writes the data for an item to an output stream
     * @param os the stream the item's data is written to
     * @param item the item to download
     * @throws TelnolixException If the fragment list could not be fetched
     * @return A future, which can be interrogated as to it's completion status
     */
    @SneakyThrows
    public static CompletableFuture downloadItem(OutputStream os, Item item, TelnolixAuthentication auth) {
        // fetch the fragment list for the item
        JSONObject jsonObject = new JSONObject();
        try {
            // The item id is sent as a string here, unlike the numeric ids sent elsewhere.
            jsonObject.put("item_id", String.valueOf(item.getId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConnection client = new ServerConnection(auth);
        Response response = client.request(auth.getUrl(EndpointConfig.fragmentListUrl), "GET", jsonObject);
        if (response.isError()) {
            logger.error("Could not get fragmentList for item {}", item.getId());
            throw new TelnolixException("Could not get fragmentList for item " + item.getId());
        }
        JSONArray fragments = response.array;
        int numFragments = fragments.length();
        FragmentDownloader downloader = new FragmentDownloader(numFragments, auth);
        CompletableFuture[] futures = new CompletableFuture[numFragments];
        // All fragments are started together, and each receives its index so the downloader can
        // order writes to the shared stream.
        for (int i = 0; i < numFragments; i++) {
            futures[i] = downloader.downloadFragmentAsync(os, fragments.getJSONObject(i), item, i);
        }
        // The returned future completes when every fragment future has completed.
        return CompletableFuture.allOf(futures);
    }

    /**
     * Sends the item's server JSON to the item update endpoint
     * @param item the item to send
     * @return Response of the request
     */
    public static Response registerItem(Item item, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            items.put(item.toServerJSON(auth));
            jsonObject.put("items", items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerConnection client = new ServerConnection(auth);
        return client.request(auth.getUrl(EndpointConfig.itemUpdateUrl), "POST", jsonObject);
    }

    private static CompletableFuture uploadFragmentsStreamed(String itemPassword, Item item, InputStream data, TelnolixAuthentication auth) throws IOException {
        ServerConnection client = new ServerConnection(auth);
        // available() is used as the chunk count. It reports only the bytes readable without
        // blocking, so it may be lower than the full stream size.
        SizedStreamFragmentUploader uploader = new SizedStreamFragmentUploader(data, data.available(), itemPassword, client, auth, item);
        CompletableFuture future = new CompletableFuture();
        ExecutorService executorService = Executors.newCachedThreadPool();
        future.completeAsync(uploader::upload, executorService);
        executorService.shutdown();
        return future;
    }

    /**
     * The change is sent to the update endpoint, not the delete endpoint that updateItemState
     * uses.
     */
    private static Response setItemState(Item item, Integer state, TelnolixAuthentication auth) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray items = new JSONArray();
            JSONObject itemInfo = new JSONObject();
            itemInfo.put("id", item.getId());
            itemInfo.put("state", state);
            items.put(itemInfo);
            jsonObject.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerConnection client = new ServerConnection(auth);

        return client.request(auth.getUrl(EndpointConfig.itemUpdateUrl), "POST", jsonObject);
    }

    /**
     * Submits an item to the server
     * @param item item information
     * @return Response of the request
     */
    public static Response submitItem(JSONObject item, TelnolixAuthentication auth) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(item);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("items", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return executeRequest(auth.getUrl(EndpointConfig.itemSubmitUrl), "POST", jsonObject, auth);
    }

    /**
     * Get item information for the given item ids from the descendants endpoint
     * @param itemIds ids of the items
     * @return Response of the request
     */
    public static Response getItemsByIds(int[] itemIds, TelnolixAuthentication auth) {
        // An empty array throws inside the try, the trace is printed, and the request is sent
        // without item_ids.
        JSONObject jsonObject = new JSONObject();
        String itemIdsString = "";
        try {
            for(int i=0; i<itemIds.length;i++) {
                itemIdsString += String.valueOf(itemIds[i]) + ",";
            }

            // This drops the trailing comma. For ids 5 and 9, the text is "5,9,", then "5,9", and
            // the value sent is "[5,9]".
            itemIdsString = itemIdsString.substring(0,itemIdsString.length() -1);
            jsonObject.put("item_ids", "["+itemIdsString+"]");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return executeRequest(auth.getUrl(EndpointConfig.itemDescendantsUrl), "GET", jsonObject, auth);
    }

}
