/*
 * Integer codes for message kinds: acknowledgement, data, ping and unknown.
 */
package com.elderex.mesh.obfuscated;

public final class MessageType {
    public static final int TYPE_ACK = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_PING = 3;
    public static final int TYPE_UNKNOWN = 4;

    /**
     * Private, so no instances can be created outside this class.
     */
    private MessageType() {
    }
}
