/*
 * Holds the header, payload and trailer byte arrays shared by packet subclasses; each may stay
 * null when the parsed type does not fill it.
 */
package com.elderex.mesh.obfuscated;

import java.util.Arrays;

/**
 * Base class for all packet processed during mesh process.
 */
public class PacketBase {

    protected byte[] header;
    protected byte[] payload;
    protected byte[] trailer;

    protected final byte[] getPayload() {
        return payload;
    }

    protected final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    protected final byte[] getHeader() {
        return header;
    }

    protected final byte[] getTrailer() {
        return trailer;
    }

    /**
     * Arrays.equals treats two null arrays as equal.
     */
    protected final boolean trailerEquals(byte[] array) {
        return Arrays.equals(trailer, array);
    }
}
