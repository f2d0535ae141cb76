/*
 * Tests the packet layer: the CRC, the frames EncodedPayload builds for sending, and how
 * MeshPacket classifies received bytes by the type byte at index 2.
 */
package com.elderex.mesh.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class PacketTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void crc16IsCcittFalse() {
        assertEquals(0x29B1, CrcUtils.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void encodedPayloadFramesTypeMessageAndDestinationCrc() throws Exception {
        int crc = CrcUtils.crc16("hi".getBytes(StandardCharsets.UTF_8));
        // The trailer is the message CRC with its low byte first.
        byte[] trailer = bytes(crc, crc >> 8);

        EncodedPayload plain = new EncodedPayload("hi", 0x0102, null);
        // With no destination, the frame is the type as two big-endian bytes followed by the UTF-8
        // message, with no CRC.
        assertArrayEquals(bytes(0x01, 0x02, 'h', 'i'), plain.bytes);
        assertArrayEquals(trailer, plain.getTrailer());

        // an all-zero UUID leaves the payload mixed with the type bytes alone
        EncodedPayload addressed = new EncodedPayload("hi", 0x0102, "00000000-0000-0000-0000-000000000000");
        int mixedCrc = CrcUtils.crc16(bytes('h' ^ 0x01, 'i' ^ 0x02));
        // The CRC of the mixed bytes is appended high byte first, while the trailer stays the CRC
        // of the plain message.
        assertArrayEquals(bytes(0x01, 0x02, 'h', 'i', mixedCrc >> 8, mixedCrc), addressed.bytes);
        assertArrayEquals(trailer, addressed.getTrailer());
    }

    @Test
    public void meshPacketReadsAckDataPingAndRejectsTheRest() {
        MeshPacket ack = new MeshPacket(bytes(0, 0, 0x01, 0, 1, 0x12, 0x34));
        assertEquals(PacketType.TYPE_ACK, ack.packetType);
        assertTrue(ack.requiresAck);
        // The ACK carries the CRC high byte first at bytes 5 and 6, and trailerEquals matches it
        // against the low-byte-first trailer.
        assertTrue(ack.trailerEquals(bytes(0x34, 0x12)));
        // A zero flag at byte 4 means no ACK is required.
        assertFalse(new MeshPacket(bytes(0, 0, 0x01, 0, 0, 0x12, 0x34)).requiresAck);

        MeshPacket data = new MeshPacket(bytes(0xAB, 0xCD, 0x02, 'o', 'k'));
        assertEquals(PacketType.TYPE_DATA, data.packetType);
        assertArrayEquals(bytes(0xAB, 0xCD), data.getHeader());
        assertArrayEquals(bytes('o', 'k'), data.getPayload());

        // Type 0x03 is a ping.
        assertEquals(PacketType.TYPE_PING, new MeshPacket(bytes(0, 0, 0x03)).packetType);
        // An undefined type, a frame shorter than three bytes, an ACK cut off at four bytes and
        // null all give TYPE_UNKNOWN instead of throwing.
        assertEquals(PacketType.TYPE_UNKNOWN, new MeshPacket(bytes(0, 0, 0x07)).packetType);
        assertEquals(PacketType.TYPE_UNKNOWN, new MeshPacket(bytes(0, 0x01)).packetType);
        assertEquals(PacketType.TYPE_UNKNOWN, new MeshPacket(bytes(0, 0, 0x01, 0)).packetType);
        assertEquals(PacketType.TYPE_UNKNOWN, new MeshPacket(null).packetType);
    }
}
