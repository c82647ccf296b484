/*
 * Computes a checksum over a whole byte array through a native afutils routine.
 */
package com.galtalix.imageurl;

public class Crc32 {
	static {
		System.loadLibrary("afutils");
	}
	public static long calculate(byte[] bytes) {
		return Crc32.crcSlow(bytes, bytes.length);
	}

	public static native long crcSlow(byte[] bytes, int length);
}
