/*
 * Lays out a packet as two big-endian type bytes, then the UTF-8 payload, then two more bytes when
 * a destination UUID is given. Those two bytes hold a big-endian CRC-16 of the payload XORed with
 * the UUID and type bytes. The trailer field ends up holding the little-endian CRC-16 of the plain
 * payload.
 */
package com.elderex.mesh.obfuscated;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class EncodedPayload extends PacketBase {
	private boolean includeUuid = true;

	byte[] bytes;

	protected EncodedPayload(String content, Integer packetType, String destinationUuid) throws UnsupportedEncodingException {
		// Only the low 16 bits of packetType are kept, big-endian: 0x0102 gives {0x01, 0x02}, and
		// a null packetType throws on unboxing.
		final byte[] packetTypeBytes = new byte[2];
		packetTypeBytes[0] = (byte) (packetType >> 8);
		packetTypeBytes[1] = (byte) packetType.intValue();

		setPayload(content.getBytes("UTF-8"));

		final int includeUuidBytes = includeUuid && destinationUuid != null ? 2 : 0;
		// For type 0x0102, content "hi" and a UUID, bytes becomes {0x01, 0x02, 'h', 'i', crc high,
		// crc low}; without a UUID it is four bytes long.
		bytes = new byte[2 + getPayload().length + includeUuidBytes];
		System.arraycopy(packetTypeBytes, 0, bytes, 0, packetTypeBytes.length);
		System.arraycopy(getPayload(), 0, bytes, packetTypeBytes.length, getPayload().length);

		if (includeUuidBytes == 2) {
			final UUID destinationUuidObj = UUID.fromString(destinationUuid);
			final ByteBuffer uuidBytesBuffer = ByteBuffer.wrap(new byte[16]);
			uuidBytesBuffer.putLong(destinationUuidObj.getMostSignificantBits());
			uuidBytesBuffer.putLong(destinationUuidObj.getLeastSignificantBits());

			// XOR the payload with the destination UUID bytes and the packet type bytes
			final byte[] payload = getPayload();
			final byte[] uuidBytes = uuidBytesBuffer.array();
			final byte[] scrambledPayload = new byte[payload.length];
			for (int index = 0; index < payload.length; index++) {
				// UUID bytes repeat every 16 positions and type bytes alternate, and the scrambled
				// copy feeds only the CRC below.
				scrambledPayload[index] = (byte) (uuidBytes[index % uuidBytes.length] ^ packetTypeBytes[index % 2] ^ payload[index]);
			}
			final int scrambledCRC = CrcUtils.crc16(scrambledPayload);
			trailer = new byte[]{(byte) (scrambledCRC >> 8), (byte) scrambledCRC};
			System.arraycopy(trailer, 0, bytes, bytes.length - trailer.length, trailer.length);
		}

		// The trailer is always replaced by the little-endian CRC of the plain payload
		final int crcInt = CrcUtils.crc16(getPayload());
		trailer = new byte[]{(byte) crcInt, (byte) (crcInt >> 8)};
	}
}
