/*
 * Packs a 16-bit version, a UTF-8 name and, when a UUID string is given, a two-byte mixed checksum
 * into the payload, then replaces the packet data with a two-byte checksum of the name.
 */
package com.elderex.mesh.obfuscated;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class AdvertisementPayload extends BasePacket {
	
	byte[]		payload;
	
	private boolean uuidEnabled = true;

	protected AdvertisementPayload(String name, Integer version, String uuid) throws UnsupportedEncodingException
	{		
		byte[] versionBytes = new byte[2];
		// Keeps only the low 16 bits, high byte first: 0x0102 gives 0x01, 0x02.
		versionBytes[0] = (byte) (version>>8);
		versionBytes[1] = (byte) version.intValue();
		
		setData(name.getBytes("UTF-8"));
		
		int uuidSize = uuidEnabled && uuid != null ? 2 : 0;
		// With a 3-byte name and a UUID this is 7 bytes.
		payload = new byte[2 + getData().length + uuidSize];
		System.arraycopy(versionBytes, 0, payload, 0, 2);
		System.arraycopy(getData(), 0, payload, 2, getData().length);
		
		if (uuidSize == 2) {
			UUID id = UUID.fromString(uuid);
			ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
			bb.putLong(id.getMostSignificantBits());
			bb.putLong(id.getLeastSignificantBits());
			
			byte[] nameBytes = getData();
			byte[] uuidBytes = bb.array();
			
			byte[] maskedBytes = new byte[2];
			byte[] mixed = new byte[nameBytes.length];
			
			// XOR the name bytes with the version and UUID bytes
			for (int i = 0; i < nameBytes.length; i++) {
	            // XORs each name byte with the alternating version byte and the UUID byte at index
	            // mod 16.
	            mixed[i] = (byte)(versionBytes[i % 2] ^ nameBytes[i] ^ uuidBytes[i % uuidBytes.length]);
	        }

			int checksum = Checksum.compute(mixed);
			maskedBytes[0] = (byte) (checksum >> 8);
			maskedBytes[1] = (byte) (checksum);
			
			System.arraycopy(maskedBytes, 0, payload, payload.length - 2, 2);
		}
			
		int i = Checksum.compute(getData());
		data = new byte[2];
		// Stored low byte first, unlike the big-endian payload checksum.
		data[0] = (byte) (i);
		data[1] = (byte) (i >> 8);
	}
}
