/*
 * Static helpers for byte buffers: a new empty buffer on each call, and a copy between two buffers
 * that never writes past the end of the destination.
 */
package cn.m4399.operate.support.websocket.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBuffers {

    private ByteBuffers() {}

    public static ByteBuffer emptyBuffer() {
        return ByteBuffer.allocate(0);
    }

    /**
     * Copies min(src remaining, dest remaining) bytes, moves both positions forward by that count,
     * and returns it. Example: src has 10 bytes left and dest has room for 4, so src's limit is
     * cut to position+4, four bytes are copied, and the old limit is put back.
     */
    public static int transfer(ByteBuffer src, ByteBuffer dest) {
        if (src == null || dest == null) {
            throw new IllegalArgumentException();
        }

        int srcRemaining = src.remaining();
        int destRemaining = dest.remaining();
        if (srcRemaining > destRemaining) {
            // Only copy as many bytes as fit into dest
            int srcLimit = src.limit();
            ((Buffer) src).limit(src.position() + destRemaining);
            dest.put(src);
            ((Buffer) src).limit(srcLimit);
            return destRemaining;
        } else {
            dest.put(src);
            return srcRemaining;
        }
    }

}
