package com.telnolix.sdk.result;

import com.telnolix.sdk.api.EndpointConfig;
import com.telnolix.sdk.api.ServerConnection;
import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.exception.TelnolixException;
import com.telnolix.sdk.model.Item;

import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONObject;

/**
 * Fetches an item's fragments side by side and writes them to the stream in index order.
 */
public class FragmentDownloader {

    private final TelnolixAuthentication authentication;

    /**
     * written[i] completes once fragment i has been written to the stream.
     */
    private final CompletableFuture<Void>[] written;

    @SuppressWarnings("unchecked")
    public FragmentDownloader(int numFragments, TelnolixAuthentication authentication) {
        this.authentication = authentication;
        // Java cannot create a generic array, hence the raw array and the suppressed warning.
        this.written = new CompletableFuture[numFragments];
        for (int i = 0; i < numFragments; i++) {
            written[i] = new CompletableFuture<>();
        }
    }

    /**
     * Fetches and decrypts the fragment at once, but writes it only after fragments 0 to index-1
     * are written; the future completes once it is written, or exceptionally on failure.
     */
    public CompletableFuture downloadFragmentAsync(OutputStream os, JSONObject fragment, Item item, int index) {
        // index must lie in 0 to numFragments-1; fragment 0 has no predecessor to wait for.
        CompletableFuture<Void> previous = index == 0 ? CompletableFuture.completedFuture(null) : written[index - 1];
        // Fetches run at once on the common pool; only the writes wait, so fetched fragments stay
        // in memory until their turn.
        CompletableFuture.supplyAsync(() -> fetch(fragment, item))
                .thenCombine(previous, (bytes, ignored) -> {
                    try {
                        os.write(bytes);
                        return null;
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                })
                .whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        written[index].completeExceptionally(failure);
                    } else {
                        written[index].complete(null);
                    }
                });
        // The caller and the next fragment wait on the same future, which completes after the
        // write, not after the fetch.
        return written[index];
    }

    // Each fetch has its own ServerConnection, since one instance keeps the last URL.
    private byte[] fetch(JSONObject fragment, Item item) {
        JSONObject query = new JSONObject();
        query.put("fragment_id", fragment.get("id"));
        Response response = new ServerConnection(authentication).request(authentication.getUrl(EndpointConfig.contentGetUrl), "GET", query);
        try {
            if (response.isError()) {
                throw new TelnolixException("Could not get fragment " + fragment.get("id") + ": " + response.error);
            }
            // A wrong password makes decryptBytes throw, which fails this fragment.
            return CryptoUtil.decryptBytes(response.bytes, item.getAccess().getPassword());
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }
}
