package com.telnolix.sdk.result;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads a stream in fixed-size chunks and hands each to onChunk with its index, in order, until
 * the stream ends or a subclass sets cancelled.
 */
public abstract class ChunkedUploader {

    /**
     * 1 MiB: a stream of 2 MiB + 1000 bytes gives chunks 0 and 1 full and chunk 2 of 1000 bytes.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private final InputStream stream;

    /**
     * Bytes left to read; without a size, the stream is read until it ends.
     */
    private long remaining;

    protected boolean cancelled;

    public ChunkedUploader(InputStream stream) {
        this.stream = stream;
        this.remaining = Long.MAX_VALUE;
    }

    /**
     * Reads no more than size bytes of the stream.
     */
    public ChunkedUploader(InputStream stream, int size) {
        this.stream = stream;
        // A size of 0 or less skips the loop, so upload() reports success without calling onChunk.
        this.remaining = size;
    }

    public abstract void onChunk(byte[] chunk, int index);

    /**
     * Returns an error Response when cancelled or when the stream cannot be read, a success one
     * otherwise.
     */
    public Response upload() {
        byte[] buffer = new byte[CHUNK_SIZE];
        int index = 0;
        try {
            while (!cancelled && remaining > 0) {
                // IOUtils.read keeps reading until the request is filled or the stream ends, so 0
                // means the end. The min keeps the cast within int.
                int length = IOUtils.read(stream, buffer, 0, (int) Math.min(CHUNK_SIZE, remaining));
                if (length == 0) {
                    break;
                }
                remaining -= length;
                // The buffer is reused, so each chunk gets its own copy, cut to the bytes actually
                // read.
                onChunk(Arrays.copyOf(buffer, length), index++);
            }
        } catch (IOException e) {
            // Only IOException is caught; unchecked exceptions from the stream or onChunk escape
            // upload().
            return Response.withError(e.getMessage());
        }
        // A cancel during the last onChunk still ends in an error.
        return cancelled ? Response.withError("cancelled") : new Response(new JSONObject());
    }
}
