/*
 * Encrypts each chunk of an item's input stream with the item's password and posts the ciphertext,
 * along with the item id and chunk index, to the note update endpoint. ItemApi.uploadItemSized
 * creates it, runs upload() through completeAsync on its own executor, and sets the item state
 * only if the resulting response is not an error.
 */
package com.telnolix.sdk.api;

import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.model.Item;
import com.telnolix.sdk.result.ChunkedUploader;
import com.telnolix.sdk.result.Response;

import java.io.InputStream;

/**
 * Uploads an InputStream with a defined size.
 */
final class SizedStreamFragmentUploader extends ChunkedUploader {

    private String password;
    private Item item;
    private ServerConnection client;
    private TelnolixAuthentication auth;

    /**
     * chunkNum is passed unchanged to ChunkedUploader; ItemApi supplies the stream's available()
     * count for it.
     */
    SizedStreamFragmentUploader(InputStream stream, int chunkNum, String password, ServerConnection client, TelnolixAuthentication auth, Item item) {
        super(stream, chunkNum);
        this.password = password;
        this.client = client;
        this.auth = auth;
        this.item = item;
    }

    @Override
    public final void onChunk(byte[] chunk, int i) {
        try {
            byte[] cypherText = CryptoUtil.encryptBytes(chunk, password);
            Response response = client.upload(auth.getUrl(EndpointConfig.itemUpdateNoteUrl), "POST", cypherText, item.getId(), i);
            ItemApi.logger.debug("Finished storing fragment {} for item {}", i, item.getId());
            if (response.isError()) {
                ItemApi.logger.error("Failed to store fragment {} for item {}: {}", i, item.getId(), response.error);
                // An error response and an exception both only set the inherited cancelled flag;
                // onChunk itself never rethrows.
                cancelled = true;
            }
        } catch (Exception e) {
            ItemApi.logger.error("Failed to store fragment for item {}: {}", item.getId(), e);
            cancelled = true;
        }
    }

}
