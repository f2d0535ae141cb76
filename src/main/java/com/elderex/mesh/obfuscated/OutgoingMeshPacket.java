/*
 * Builds an outgoing frame from a text message. The frame holds a two-byte address, the UTF-8
 * message bytes and, when a UUID string is given, two check bytes computed over the message mixed
 * with the UUID and address.
 */
package com.elderex.mesh.obfuscated;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class OutgoingMeshPacket extends MeshPacketBase {
    byte[] frame;
    private boolean withUuid = true;

    protected OutgoingMeshPacket(String msg, Integer address, String uuid) throws UnsupportedEncodingException {
        byte[] addressBuffer = new byte[2];
        // Only the low 16 bits of address are kept, high byte first, so 0x1234 gives {0x12, 0x34}.
        addressBuffer[0] = (byte) (address.intValue() >> 8);
        addressBuffer[1] = (byte) address.intValue();

        setPayload(msg.getBytes("UTF-8"));
        boolean includeUuid = (this.withUuid) && (uuid != null);
        int uuidBytes = 0;
        if (includeUuid) {
            uuidBytes = 2;
        }
        // For msg "hi" this is 2+2+2 = 6 bytes with a UUID, or 4 without.
        this.frame = new byte[2 + getPayload().length + uuidBytes];

        System.arraycopy(addressBuffer, 0, this.frame, 0, 2);
        System.arraycopy(getPayload(), 0, this.frame, 2, getPayload().length);
        if (uuidBytes == 2) {
            // A malformed uuid string makes this throw IllegalArgumentException.
            UUID uuidB = UUID.fromString(uuid);
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
            byteBuffer.putLong(uuidB.getMostSignificantBits());
            byteBuffer.putLong(uuidB.getLeastSignificantBits());

            // mix the payload with the UUID and address bytes before checksumming
            byte[] payload = getPayload();
            byte[] uuidBuffer = byteBuffer.array();
            byte[] mixed = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                // Each message byte is XORed with a UUID byte, cycling every 16, and with an
                // address byte, alternating between the two.
                mixed[i] = (byte) (uuidBuffer[i % uuidBuffer.length] ^ addressBuffer[i % 2] ^ payload[i]);
            }
            int uuidChecksum = CrcUtils.crc16(mixed);
            this.checksum = new byte[2];
            this.checksum[0] = (byte) (uuidChecksum >> 8);
            this.checksum[1] = (byte) uuidChecksum;
            // The mixed check fills the last two frame bytes, high byte first.
            System.arraycopy(this.checksum, 0, this.frame, this.frame.length - 2, 2);
        }

        // This replaces checksum after the frame is written. The frame keeps the mixed value,
        // while getChecksum returns this plain-message value, low byte first.
        int msgChecksum = CrcUtils.crc16(getPayload());
        this.checksum = new byte[2];
        this.checksum[0] = (byte) msgChecksum;
        this.checksum[1] = (byte) (msgChecksum >> 8);
    }
}
