/*
 * Holds a packet's address, checksum and payload byte arrays, which subclasses fill; the accessors
 * return the stored arrays themselves.
 */
package com.elderex.mesh.obfuscated;

import java.util.Arrays;

public class MeshPacketBase {
    protected byte[] address;
    protected byte[] checksum;
    protected byte[] payload;

    protected final byte[] getPayload() {
        return this.payload;
    }

    protected final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    protected final byte[] getAddress() {
        return this.address;
    }

    protected final byte[] getChecksum() {
        return this.checksum;
    }

    /**
     * Compares array contents rather than references, and two null arrays count as matching.
     */
    protected final boolean matchesChecksum(byte[] otherChecksum) {
        return Arrays.equals(this.checksum, otherChecksum);
    }
}
