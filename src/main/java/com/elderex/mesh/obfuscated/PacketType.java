package com.elderex.mesh.obfuscated;

/**
 * Class containing definition of possible mesh packet types
 */
public final class PacketType {
    /**
     * Values match byte 2 of a raw packet. TYPE_UNKNOWN also marks short or unrecognised input.
     */
    public static final int TYPE_ACK = 0x01;
    public static final int TYPE_DATA = 0x02;
    public static final int TYPE_PING = 0x03;
    public static final int TYPE_UNKNOWN = 0x04;
}
