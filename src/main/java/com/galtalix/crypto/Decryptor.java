/*
 * Binds a native decrypt call on base64 strings from afutils.
 */
package com.galtalix.crypto;

public class Decryptor {

	static {
		System.loadLibrary("afutils");
	}

	public static native int decrypt(final String base64EncodedString);

}
