package com.fw.util;

/**
 * CRC of the Bluetooth frames sent to the car module.
 */
public class CrcUtil {
	/** CRC-16 (polynomial 0x1021, most significant bit first) of data[offset .. offset+length-1], starting from seed. */
	public static short computeCrc(byte[] data, int offset, int length, short seed) {
		int crc = seed & 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return (short) crc;
	}

	/** The value as 4 bytes, big-endian: [2] is the high byte of the short, [3] the low byte. */
	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
