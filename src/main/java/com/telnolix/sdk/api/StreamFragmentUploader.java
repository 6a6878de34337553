/*
 * Encrypts each chunk of an item's input stream with the item's password and posts the ciphertext,
 * along with the item id and chunk index, to the content store endpoint. ItemApi.uploadItem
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
 * Used to upload InputStreams as fragments.
 */
final class StreamFragmentUploader extends ChunkedUploader {

    private String password;
    private Item item;
    private ServerConnection client;
    private TelnolixAuthentication auth;

    StreamFragmentUploader(InputStream stream, String password, ServerConnection client, TelnolixAuthentication auth, Item item) {
        // No size is given here, unlike the sized uploader, so ChunkedUploader is built from the
        // stream alone.
        super(stream);
        this.password = password;
        this.client = client;
        this.auth = auth;
        this.item = item;
    }

    @Override
    public final void onChunk(byte[] chunk, int i) {
        try {
            byte[] cypherText = CryptoUtil.encryptBytes(chunk, password);
            Response response = client.upload(auth.getUrl(EndpointConfig.contentStoreUrl), "POST", cypherText, item.getId(), i);
            ItemApi.logger.debug("Finished storing fragment {} for item {}", i, item.getId());
            if (response.isError()) {
                ItemApi.logger.error("Failed to store fragment {} for item {}: {}", i, item.getId(), response.error);
                // A chunk that fails to upload or encrypt sets cancelled instead of throwing.
                cancelled = true;
            }
        } catch (Exception e) {
            ItemApi.logger.error("Failed to store fragment for item {}: {}", item.getId(), e);
            cancelled = true;
        }
    }

}
