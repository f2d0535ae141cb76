/*
 * Turns a raw byte array into a typed packet, reading the type code from byte 2 and filling the
 * inherited header, payload or trailer only for the types that carry them; isSameAs then compares
 * two parsed packets field by field.
 */
package com.elderex.mesh.obfuscated;

import java.util.Arrays;

/**
 * Class representing packet in mesh format
 */
public final class MeshPacket extends PacketBase {

    int packetType;
    boolean requiresAck = false;

    protected MeshPacket(byte[] packet) {
        if (packet == null || packet.length < 3) {
            packetType = PacketType.TYPE_UNKNOWN;
            return;
        }
        // Masking with 0xff reads the type byte unsigned, so it matches the positive PacketType
        // constants.
        switch (packet[2] & 0xff) {
            case PacketType.TYPE_ACK:
                if (packet.length < 5) {
                    packetType = PacketType.TYPE_UNKNOWN;
                    break;
                }
                packetType = PacketType.TYPE_ACK;
                requiresAck = ((packet[4] & 0xff) == 1);

                trailer = new byte[2];
                // The trailer holds the last two bytes in reverse order: a packet ending 0x0A,
                // 0x0B gives trailer {0x0B, 0x0A}.
                int lastElement = packet.length;
                trailer[0] = packet[lastElement - 1];
                trailer[1] = packet[lastElement - 2];
                break;
            case PacketType.TYPE_DATA:
                packetType = PacketType.TYPE_DATA;
                header = new byte[2];
                System.arraycopy(packet, 0, header, 0, 2);

                // Byte 2 is the type code and is skipped, so a three-byte packet yields an empty
                // payload.
                payload = new byte[packet.length - 3];
                System.arraycopy(packet, 3, payload, 0, packet.length - 3);
                break;
            case PacketType.TYPE_PING:
                packetType = PacketType.TYPE_PING;
                break;
            default:
                packetType = PacketType.TYPE_UNKNOWN;
        }
    }

    protected final boolean isSameAs(MeshPacket packet) {
        if (this.packetType != packet.packetType) return false;
        if (this.requiresAck != packet.requiresAck) return false;
        if (!this.trailerEquals(packet.getTrailer())) return false;
        if (!Arrays.equals(this.header, packet.getHeader())) return false;
        if (!Arrays.equals(this.payload, packet.getPayload())) return false;

        return true;
    }

}
