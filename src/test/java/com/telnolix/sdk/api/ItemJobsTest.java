/*
 * Starts one StorageServer on a free port for the whole class, signs in users 0 and 1 of
 * users.json, and drives ItemApi and ItemListLoader over HTTP the way a caller would. All tests
 * share the static server, the user list and the two signed-in authentications. Each test creates
 * its own items, so it looks them up by id rather than counting the whole list. create, listed and
 * download wrap the save, list-then-find and download round trips the tests repeat.
 */
package com.telnolix.sdk.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.exception.TelnolixException;
import com.telnolix.sdk.model.Item;
import com.telnolix.sdk.result.Response;

import example.UploadExample;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import storage.StorageServer;

/**
 * The library's public API against the stand-in server, as a caller uses it.
 */
class ItemJobsTest {

    private static StorageServer server;
    private static JSONArray users;
    private static String baseUrl;
    private static TelnolixAuthentication first;
    private static TelnolixAuthentication second;

    @BeforeAll
    static void startServer() throws Exception {
        users = StorageServer.readUsers();
        // The server is given port 0, and the port that start() returns goes into baseUrl; the
        // trailing "/" matters because getUrl only appends the endpoint path.
        server = new StorageServer(0, users);
        baseUrl = "http://127.0.0.1:" + server.start() + "/";
        // Signing in must come after baseUrl is set, since authFor copies the URL into each
        // authentication.
        first = signIn(0);
        second = signIn(1);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Follows the same steps as UploadExample.main: checkToken answers with the user record, and
     * tests below read its id and group_id back through getUser_id and getGroup_id.
     */
    private static TelnolixAuthentication signIn(int index) {
        TelnolixAuthentication auth = UploadExample.authFor(baseUrl, users.getJSONObject(index));
        JSONObject me = ItemListLoader.checkToken(auth).object;
        auth.setUser_id(me.getInt("id"));
        auth.setGroup_id(me.getInt("group_id"));
        return auth;
    }

    private static Item create(Item item, TelnolixAuthentication auth) {
        // Saves with null accesses and takes the new id from the first element of the returned
        // array, storing it on the item so later calls can name it.
        item.setId(ItemApi.saveItem(item, null, auth).array.getJSONObject(0).getInt("id"));
        return item;
    }

    private static Item listed(int id, TelnolixAuthentication auth) throws TelnolixException {
        // Loads the full list again on every call, so it reflects the server's current state; an
        // absent id gives null, which updateItemStateDeletes checks.
        return new ItemListLoader(auth).getItemList().findItemById(id);
    }

    private static byte[] download(Item item, TelnolixAuthentication auth) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ItemApi.downloadItem(out, item, auth).get();
        return out.toByteArray();
    }

    private static byte[] randomData(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the data repeat exactly on every run, so a failing
        // comparison can be reproduced.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    void checkTokenGivesTheUserAndKeepsTheCookies() {
        TelnolixAuthentication auth = UploadExample.authFor(baseUrl, users.getJSONObject(1));
        // checkToken on a fresh authentication must both return user 1's id and store the XSRF
        // token and cookie into auth.
        assertEquals(users.getJSONObject(1).getInt("id"), ItemListLoader.checkToken(auth).object.getInt("id"));
        // The stand-in sends Base64 with "=" written as %3D
        assertTrue(auth.getX_xsrf_token().endsWith("=="), auth.getX_xsrf_token());
        assertTrue(auth.getG_telnolix_xcsa_().startsWith("telnolix_xcsa_="));

        auth.setAuthToken("not-a-token");
        // A bad token comes back as a Response error string, not as an exception.
        assertEquals("invalid_username_or_password", ItemListLoader.checkToken(auth).error);
    }

    @Test
    void listHoldsCreatedItemsWithDecryptedTitles() throws Exception {
        Item folder = create(new Item(Item.ITEM_HAS_NO_PARENT, "Listed folder"), first);
        Item file = create(new Item(folder.getId(), "txt", "text/plain", "listed", Item.ITEM_STATE_UNLOCKED), first);

        assertEquals("Listed folder", listed(folder.getId(), first).getFullTitle());
        assertEquals("listed.txt", listed(file.getId(), first).getFullTitle());
        // The folder counts one child: the file just created in it.
        assertEquals(1, listed(folder.getId(), first).getChildren());
        // A loader built without an authentication throws TelnolixException.
        assertThrows(TelnolixException.class, () -> new ItemListLoader().getItemList());
    }

    @Test
    void getAnswersWithTheNamedItem() {
        Item item = create(new Item(Item.ITEM_HAS_NO_PARENT, "Fetched"), first);
        create(new Item(Item.ITEM_HAS_NO_PARENT, "Other"), first);

        // Each of the three lookups must return a one-element array with the named item, although
        // another root item exists.
        for (Response response : new Response[] {ItemApi.getItemById(item.getId(), first),
                ItemApi.getItem(item, first), ItemApi.getItemInfo(item.getId(), first)}) {
            assertEquals(1, response.array.length());
            assertEquals("Fetched", Item.fromServerJSON(response.array.getJSONObject(0), first).getTitle());
        }
    }

    @Test
    void createPutsAFileInAFolderAndRefusesAMissingParent() throws Exception {
        Item folder = create(new Item(Item.ITEM_HAS_NO_PARENT, "Created"), first);
        Item file = create(new Item(folder.getId(), "pdf", "application/pdf", "report", Item.ITEM_STATE_LOCKED), first);

        Item found = listed(file.getId(), first);
        assertEquals(folder.getId(), found.getParentId());
        assertEquals(Item.ITEM_TYPE_ATTACHMENT, found.getType());
        assertEquals(Item.ITEM_TYPE_FOLDER, listed(folder.getId(), first).getType());
        // An empty extension with a null MIME type is still stored as an attachment.
        Item noMime = create(new Item(folder.getId(), "", null, "raw", Item.ITEM_STATE_LOCKED), first);
        assertEquals(Item.ITEM_TYPE_ATTACHMENT, listed(noMime.getId(), first).getType());
        // Saving under parent 999999, which these tests never create, makes saveItem throw rather
        // than return an error Response.
        assertThrows(TelnolixException.class, () -> ItemApi.saveItem(new Item(999999, "Orphan"), null, first));
    }

    @Test
    void saveKeepsTheAccessesAndLetsASharedUserSave() throws Exception {
        Item original = create(new Item(Item.ITEM_HAS_NO_PARENT, "txt", "text/plain", "versioned", Item.ITEM_STATE_UNLOCKED), first);
        JSONArray record = ItemApi.getItemById(original.getId(), first).array;
        // Saving the server's own record back, with its record array as the access list, must keep
        // the number of accesses.
        JSONArray saved = ItemApi.saveItem(Item.fromServerJSON(record.getJSONObject(0), first), record, first).array;
        assertEquals(record.getJSONObject(0).getJSONArray("accesses").length(),
                saved.getJSONObject(0).getJSONArray("accesses").length());
        assertEquals("versioned.txt", listed(saved.getJSONObject(0).getInt("id"), first).getFullTitle());

        JSONArray group = ItemListLoader.getGroup(first.getGroup_id(), first).array;
        // Saving the original again with the group array as accesses gives a new id that second
        // can fetch and save in turn; both users must then see the title.
        int sharedId = ItemApi.saveItem(original, group, first).array.getJSONObject(0).getInt("id");
        JSONArray sharedRecord = ItemApi.getItemById(sharedId, second).array;
        int secondVersion = ItemApi.saveItem(Item.fromServerJSON(sharedRecord.getJSONObject(0), second),
                sharedRecord, second).array.getJSONObject(0).getInt("id");
        assertEquals("versioned.txt", listed(secondVersion, second).getFullTitle());
        assertEquals("versioned.txt", listed(secondVersion, first).getFullTitle());
    }

    @Test
    void saveRefusesAccessesItCannotBuild() throws Exception {
        Item item = create(new Item(Item.ITEM_HAS_NO_PARENT, "Kept apart"), first);
        // An empty access array yields an error Response, not an exception.
        assertTrue(ItemApi.saveItem(item, new JSONArray(), first).isError());

        JSONArray record = ItemApi.getItemById(item.getId(), first).array;
        JSONArray accesses = record.getJSONObject(0).getJSONArray("accesses");
        JSONObject good = accesses.getJSONObject(0);
        JSONObject noType = new JSONObject(good.toString());
        noType.remove("type");
        // put(0, noType) replaces the first access with a copy lacking its type and the second put
        // appends the intact one, so one bad access among good ones must still fail the save.
        accesses.put(0, noType).put(good);
        assertTrue(ItemApi.saveItem(Item.fromServerJSON(record.getJSONObject(0), first), record, first).isError());
    }

    @Test
    void shareWithGroupLetsTheOtherMemberRead() throws Exception {
        JSONArray group = ItemListLoader.getGroup(first.getGroup_id(), first).array;
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < group.length(); i++) {
            ids.add(group.getJSONObject(i).getInt("id"));
        }
        // The group must hold exactly the two signed-in users; collecting into a TreeSet ignores
        // order and duplicates.
        assertEquals(Set.of(first.getUser_id(), second.getUser_id()), ids);

        int id = ItemApi.saveItem(new Item(Item.ITEM_HAS_NO_PARENT, "Team"), group, first).array.getJSONObject(0).getInt("id");
        Item received = listed(id, second);
        Item owned = listed(id, first);
        assertEquals("Team", received.getTitle());
        assertEquals("Team", owned.getTitle());
        assertTrue(owned.isShared());
        // The owner's first shared access must name second's user id.
        assertEquals(second.getUser_id(), owned.getSharedAccessList().get(0).getAccessibleId());
        assertTrue(received.isShared());
        assertEquals(3, received.getReceivedItemType());
        int unshared = create(new Item(Item.ITEM_HAS_NO_PARENT, "Alone"), first).getId();
        // An item saved with null accesses must not count as shared.
        assertFalse(listed(unshared, first).isShared());
    }

    @Test
    void uploadAndDownloadGiveBackTheBytes() throws Exception {
        // 2 MiB plus 1000 bytes: split at 1 MiB this gives two full pieces and a 1000-byte tail.
        byte[] data = randomData(2 * 1024 * 1024 + 1000);
        Item file = create(new Item(Item.ITEM_HAS_NO_PARENT, "bin", "application/octet-stream", "big", Item.ITEM_STATE_LOCKED), first);

        Response response = (Response) ItemApi.uploadItem(file, new ByteArrayInputStream(data), first).get();
        assertTrue(response.isSuccess(), response.error);
        // A finished upload must turn the locked item unlocked.
        assertEquals(Item.ITEM_STATE_UNLOCKED, listed(file.getId(), first).getState());
        // The download uses the item as read back from the list.
        assertArrayEquals(data, download(listed(file.getId(), first), first));
        // a user who doesn't see the item gets no fragment list
        assertThrows(TelnolixException.class, () -> download(file, signIn(2)));
    }

    @Test
    void failedUploadLeavesTheItemLocked() throws Exception {
        Item file = create(new Item(Item.ITEM_HAS_NO_PARENT, "bin", "application/octet-stream", "broken", Item.ITEM_STATE_LOCKED), first);

        // A checked IOException from the stream must end as an error Response, while an
        // UncheckedIOException fails the future and shows up as an ExecutionException; the
        // 10-second limits keep a hang from blocking the suite.
        assertTrue(((Response) ItemApi.uploadItem(file, failing(false), first).get(10, TimeUnit.SECONDS)).isError());
        assertTrue(((Response) ItemApi.uploadItemSized(file, failing(false), first).get(10, TimeUnit.SECONDS)).isError());
        ExecutionException thrown = assertThrows(ExecutionException.class,
                () -> ItemApi.uploadItem(file, failing(true), first).get(10, TimeUnit.SECONDS));
        assertInstanceOf(UncheckedIOException.class, thrown.getCause());
        assertThrows(ExecutionException.class, () -> ItemApi.uploadItemSized(file, failing(true), first).get(10, TimeUnit.SECONDS));
        // After all four failures the item must still be locked.
        assertEquals(Item.ITEM_STATE_LOCKED, listed(file.getId(), first).getState());
    }

    // A stream that has bytes available but fails on its first read.
    private static InputStream failing(boolean unchecked) {
        // Only read() is overridden; InputStream's bulk read calls it and passes on the exception
        // from its first call, so every read path fails, while available() still reports 10 bytes.
        return new InputStream() {
            @Override
            public int available() {
                return 10;
            }

            @Override
            public int read() throws IOException {
                IOException failure = new IOException("disk gone");
                if (unchecked) {
                    throw new UncheckedIOException(failure);
                }
                throw failure;
            }
        };
    }

    @Test
    void sizedUploadGivesBackTheBytes() throws Exception {
        // One MiB plus 77 bytes, sent through the sized upload path.
        byte[] data = randomData(1024 * 1024 + 77);
        Item file = create(new Item(Item.ITEM_HAS_NO_PARENT, "bin", "application/octet-stream", "sized", Item.ITEM_STATE_LOCKED), first);

        Response response = (Response) ItemApi.uploadItemSized(file, new ByteArrayInputStream(data), first).get();
        assertTrue(response.isSuccess(), response.error);
        assertArrayEquals(data, download(file, first));
    }

    @Test
    void registerItemRenames() throws Exception {
        Item item = create(new Item(Item.ITEM_HAS_NO_PARENT, "Old name"), first);
        item.setTitle("New name");

        // registerItem sends the item with its changed title, and the list must then show the new
        // one.
        assertTrue(ItemApi.registerItem(item, first).isSuccess());
        assertEquals("New name", listed(item.getId(), first).getTitle());
    }

    @Test
    void updateItemStateDeletes() throws Exception {
        Item item = create(new Item(Item.ITEM_HAS_NO_PARENT, "Doomed"), first);

        assertTrue(ItemApi.updateItemState(item.getId(), first).isSuccess());
        // The item must be gone from the list after its state update.
        assertNull(listed(item.getId(), first));
    }

    @Test
    void submitItemStoresTheItem() throws Exception {
        // toServerJSON builds the body that submitItem sends; the new id comes back in the first
        // element of the answer.
        JSONObject json = new Item(Item.ITEM_HAS_NO_PARENT, "Submitted").toServerJSON(first);

        int id = ItemApi.submitItem(json, first).array.getJSONObject(0).getInt("id");
        assertEquals("Submitted", listed(id, first).getTitle());
    }

    @Test
    void getItemsByIdsGivesEverythingBelowBothFolders() {
        Item a = create(new Item(Item.ITEM_HAS_NO_PARENT, "A"), first);
        Item b = create(new Item(Item.ITEM_HAS_NO_PARENT, "B"), first);
        Item other = create(new Item(Item.ITEM_HAS_NO_PARENT, "C"), first);
        Item inA = create(new Item(a.getId(), "A1"), first);
        Item deep = create(new Item(inA.getId(), "A2"), first);
        Item inB = create(new Item(b.getId(), "B1"), first);
        create(new Item(other.getId(), "C1"), first);

        // The answer must hold every descendant of both folders, two levels deep included, but
        // neither folder itself and nothing under C.
        JSONArray below = ItemApi.getItemsByIds(new int[] {a.getId(), b.getId()}, first).array;
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < below.length(); i++) {
            ids.add(below.getJSONObject(i).getInt("id"));
        }
        assertEquals(Set.of(inA.getId(), deep.getId(), inB.getId()), ids);
    }

    @Test
    void keyTokenFindsTheItem() {
        Item item = create(new Item(Item.ITEM_HAS_NO_PARENT, "Keyed"), first);
        JSONObject record = ItemApi.getItemById(item.getId(), first).array.getJSONObject(0);

        Response found = ItemApi.getItemByKeyToken(record.getString("key_id"), record.getString("key_token"), first);
        assertEquals(item.getId(), found.object.getInt("id"));
        // A wrong token with the right key id must not find the item.
        assertFalse(ItemApi.getItemByKeyToken(record.getString("key_id"), "wrong", first).isSuccess());
    }
}
