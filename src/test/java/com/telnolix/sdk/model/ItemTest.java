/*
 * Checks three behaviours of the item model: how the full title is built from title and extension,
 * what survives a trip out to search-file JSON and back, and how a shared access parsed from
 * server JSON without a user still keeps its group.
 */
package com.telnolix.sdk.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ItemTest {

    @Test
    void fullTitleJoinsTitleAndExtensionOnlyForFiles() {
        assertEquals("notes.txt", new Item(1, "txt", "text/plain", "notes", Item.ITEM_STATE_UNLOCKED).getFullTitle());
        // An empty title leaves only the extension, with no leading dot.
        assertEquals("txt", new Item(1, "txt", "text/plain", "", Item.ITEM_STATE_UNLOCKED).getFullTitle());
        // An inode/directory mime type drops the extension, so the title stands alone.
        assertEquals("Docs", new Item(1, "txt", "inode/directory", "Docs", Item.ITEM_STATE_UNLOCKED).getFullTitle());
    }

    @Test
    void searchFileShapeRoundTripsWithTheFullTitle() {
        Item item = new Item(4, "pdf", "application/pdf", "report", Item.ITEM_STATE_UNLOCKED);
        item.setId(9);
        item.setShared(true);
        item.getAccess().setType(3);

        Item back = Item.fromSearchFileJSON(item.toSearchFileJSON());

        assertEquals(9, back.getId());
        assertEquals(4, back.getParentId());
        // The title read back is the joined full title, not the bare "report".
        assertEquals("report.pdf", back.getTitle());
        assertEquals("application/pdf", back.getMimeType());
        assertEquals(3, back.getAccess().getType());
        assertTrue(back.isShared());
        assertEquals("/", back.getFullPath());

        item.setMimeType(null);
        back = Item.fromSearchFileJSON(item.toSearchFileJSON());
        // A null mime type comes back as null, while the access type and shared flag still
        // survive.
        assertNull(back.getMimeType());
        assertEquals(3, back.getAccess().getType());
        assertTrue(back.isShared());
    }

    @Test
    void sharedAccessWithoutAUserKeepsItsGroup() {
        ItemSharedAccess access = ItemSharedAccess.fromServerJSON(new JSONObject().put("accessible_id", 2).put("group_id", 1));

        assertEquals(1, access.getGroup_id());
        // With no user in the JSON, the public key reads as an empty string rather than null.
        assertEquals("", access.getRsaPublic());
    }
}
