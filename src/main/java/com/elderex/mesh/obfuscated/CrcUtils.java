/*
 * Computes a 16-bit CRC over the whole array. It works most significant bit first, with polynomial
 * 0x1021 and start value 0xFFFF, and masks the result to 16 bits.
 */
package com.elderex.mesh.obfuscated;

/**
 * CRC-16/CCITT-FALSE checksum used in mesh packets
 */
public final class CrcUtils {

    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
