/*
 * Stand-in for the native library "afutils" (outside code that can't be had here).
 * crcSlow: the standard reflected CRC-32 (poly 0x04C11DB7, init and xor-out 0xFFFFFFFF),
 * the checksum of the image URL format. decrypt: decodes nothing; it leaves the file as it is
 * and returns non-zero ("not decrypted").
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_galtalix_imageurl_Crc32_crcSlow(JNIEnv *env, jclass cls, jbyteArray bytes, jint length)
{
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	uint32_t crc = 0xFFFFFFFFu;
	for (jint i = 0; i < length; i++) {
		crc ^= (uint8_t) data[i];
		for (int bit = 0; bit < 8; bit++)
			crc = (crc & 1) ? (crc >> 1) ^ 0xEDB88320u : crc >> 1;
	}
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return (jlong) (crc ^ 0xFFFFFFFFu);
}

JNIEXPORT jint JNICALL Java_com_galtalix_crypto_Decryptor_decrypt(JNIEnv *env, jclass cls, jstring path)
{
	return 1;
}
