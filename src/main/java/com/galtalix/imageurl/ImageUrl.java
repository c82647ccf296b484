/*
 * Converts image metadata to and from a url whose last path segment carries a compressed,
 * checksummed binary record. encode writes the checksum, width, height, site id, category and file
 * url, deflates the result behind a two-byte length prefix, base64-encodes it with url-safe
 * substitutions, then appends matting and grow as query parameters. from reverses these steps. It
 * rejects a payload that is too short or whose recomputed checksum differs, and derives fileName
 * from the file url. Integers are little-endian, and strings are written one byte per char with a
 * zero terminator.
 */
package com.galtalix.imageurl;

import android.net.Uri;

import com.garnelix.endlesscatalog.model.ImageData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.iharder.Base64;

public class ImageUrl {
	private final static String URL_BASE = "http://img.catalog-host.example/images/";
	
	public final static String ATTR_MATTING = "m";
	public final static String ATTR_GROW = "g";
	
	public final static String DEFAULT_CATEGORY = "miscellaneous";
	
	/**
	 * Added to the checksum input after the fields but never written to the payload, so encode and
	 * from only agree when both use this value.
	 */
	private static final String CHK_SEED = "lekrots";

	public int width = 0;
	public int height = 0;
	public long siteId = 0;
	public String cat;
	public String fileUrl;
	/**
	 * Defaults to 2, and from keeps that value when the url has no g parameter.
	 */
	public float grow = 2;
	public boolean isMatting = false;
	
	/**
	 * Not part of the encoded payload: from sets it to the hash code of the parsed file url.
	 */
	public String fileName;

	private ImageUrl() {
		
	}

	public static ImageUrl from(String string) throws DataFormatException,
			IOException {

		Uri uri = Uri.parse(string);
		
		// the last path segment holds the url-safe base64 of the compressed payload
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment == null) {
			throw new DataFormatException("Missing image url payload");
		}
		// Undoes the substitutions made by encode, turning '-', '_' and '*' back into '+', '/' and
		// '='.
		String encoded = new String(lastSegment).replace('-',
				'+').replace('_', '/').replace('*', '=');
		// decodeBase64 returns null when decoding fails, which is why the null check follows.
		byte[] payload = decodeBase64(encoded.getBytes());
		if (payload == null) {
			throw new DataFormatException("Invalid image url encoding");
		}
		payload = decompress(payload);
		// At least the 12 fixed bytes must be present: 4 for the checksum, 2 for width, 2 for
		// height and 4 for site id. The strings may be missing, since readString stops at the
		// array end.
		if (payload.length < CrcSize + WidthSize + HeightSize + SiteIdSize) {
			throw new DataFormatException("Image url payload too short");
		}

		ImageUrl response = new ImageUrl();
		long crc = readUnsignedInt(payload, 0); // verified once all fields are read

		// The offsets follow the encode layout: width at 4, height at 6, site id at 8 and the
		// category from 12.
		response.width = readUnsignedShort(payload, 4);
		response.height = readUnsignedShort(payload, 6);
		response.siteId = readUnsignedInt(payload, 8);
		response.cat = readString(payload, CrcSize + WidthSize + HeightSize
				+ SiteIdSize);
		// The file url starts after the category and its zero byte. cat.length() equals the bytes
		// consumed because readString makes one char per byte.
		response.fileUrl = readString(payload, CrcSize + WidthSize + HeightSize
				+ SiteIdSize + 1 + response.cat.length());

		// computeCrc writes the parsed fields again, adds the seed and hashes the result. The mask
		// compares only 32 bits, matching the unsigned value read from the first four bytes.
		if ((response.computeCrc() & 0xffffffffL) != crc) {
			throw new DataFormatException("Image url checksum mismatch");
		}

		//	the file name is the hash of the parsed file url
		Uri parsedFileUrl = Uri.parse(response.fileUrl);
		response.fileName = String.valueOf(parsedFileUrl.hashCode());

		String isMatting = uri.getQueryParameter(ImageUrl.ATTR_MATTING);
		// Only the exact value "1" turns matting on, and an absent or different value leaves it
		// false.
		response.isMatting = isMatting != null && isMatting.equals("1");
		String grow = uri.getQueryParameter(ImageUrl.ATTR_GROW);
		if (grow != null) {
			// A non-numeric g value makes Float.valueOf throw NumberFormatException, which reaches
			// the caller.
			response.grow = Float.valueOf(grow);
		}

		return response;
	}

	/**
	 * Copies the fields from the image data and delegates to the instance encode. fileName is
	 * copied but not written into the url.
	 */
	public static String encode(ImageData imageData) {
		ImageUrl imageUrl = new ImageUrl();
		imageUrl.fileUrl = imageData.getFileUrl();
		/*
		 * strip a trailing "?$..." suffix from the file url
		 */
		imageUrl.fileUrl = fixFileUrl(imageUrl.fileUrl);
		imageUrl.cat = imageData.getCat();
		imageUrl.fileName = imageData.getFileName();
		imageUrl.grow = imageData.getGrow();
		imageUrl.height = imageData.getHeight();
		imageUrl.isMatting = imageData.getMatting();
		imageUrl.siteId = imageData.getSiteId();
		imageUrl.width = imageData.getWidth();
		return imageUrl.encode();
	}

	private static String fixFileUrl(String fileUrl) {
		String result = fileUrl;
		if (fileUrl != null && fileUrl.length() > 0) {
			if (fileUrl.endsWith("$")) {
				int cutIndex = fileUrl.lastIndexOf("?$");
				if (cutIndex > 0) {
					result = fileUrl.substring(0, cutIndex);
				}
			}
		}
		return result;
	}

	/*
	 * Builds the image url from the fields of this instance.
	 */
	public String encode() {

		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();

			// The checksum comes first in the record but covers the later fields plus the seed,
			// not itself.
			long crc = computeCrc();
			writeUnsignedInt(crc, outputStream);
			// The write helpers close their wrapping stream, which closes outputStream too.
			// Closing a ByteArrayOutputStream has no effect, so later writes still succeed.
			writeUnsignedShort(width, outputStream);
			writeUnsignedShort(height, outputStream);
			writeUnsignedInt(siteId, outputStream);
			writeString(cat, outputStream);
			writeString(fileUrl, outputStream);

			byte[] uncompressedContent = outputStream.toByteArray();

			// compress puts a two-byte uncompressed length before the raw deflate data.
			byte[] compressedContent = compress(uncompressedContent);

			// Base64 characters that are special in urls are swapped: '+' for '-', '/' for '_',
			// and '=' padding for '*'.
			String file = encodeBase64(compressedContent).replace('+', '-')
					.replace('/', '_').replace('=', '*');

			// Tack on the domain and path details
			String url = new String(URL_BASE);

			// Construct the url
			url = new StringBuilder(url).append(file).toString();
			url = new StringBuilder(url).append("?" + ATTR_MATTING + "=")
					.toString();
			url = new StringBuilder(url).append(isMatting ? "1" : "0")
					.toString();
			url = new StringBuilder(url).append("&" + ATTR_GROW + "=")
					.toString();
			// grow is appended in Float's string form, so the default 2 appears as "2.0".
			url = new StringBuilder(url).append(grow).toString();

			return url;

		} catch (IOException e) {
			// An IOException while building gives null instead of a url, so callers must handle
			// null.
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Prints the stack trace and returns null on a decoding failure; from turns that null into a
	 * DataFormatException.
	 */
	protected static byte[] decodeBase64(byte[] input) {
		byte[] retval = null;
		try {
			retval = Base64.decode(input);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retval;
	}

	protected static String encodeBase64(byte[] input) {
		return Base64.encodeBytes(input);

	}

	/**
	 * Expects the two-byte length prefix from compress and raw-inflates the bytes after it.
	 */
	protected static byte[] decompress(byte[] input) throws DataFormatException,
			IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		Inflater inflater = null;
		try {
			if (input == null || input.length < 2) {
				throw new DataFormatException("Compressed content too short");
			}

			readUnsignedShort(input, 0);

			inflater = new Inflater(true);
			// nowrap true matches the header-less deflate stream that compress produces.
			inflater.setInput(input, 2, input.length - 2);

			byteArrayOutputStream = new ByteArrayOutputStream(input.length);
			byte[] buffer = new byte[1024];

			// The loop stops when the stream ends or the input runs out. Truncated data therefore
			// returns whatever was inflated so far, leaving from's length and checksum checks to
			// reject it.
			while (!inflater.finished() && !inflater.needsInput()) {
				int n = inflater.inflate(buffer);
				byteArrayOutputStream.write(buffer, 0, n);

			}

			return byteArrayOutputStream.toByteArray();

		} finally {
			if (inflater != null) {
				inflater.end();
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}

	}

	/**
	 * Lengths above 65535 keep only their low 16 bits in the prefix.
	 */
	protected static byte[] compress(byte[] input) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			writeUnsignedShort(input.length, byteArrayOutputStream);

			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			deflater.setInput(input);
			deflater.finish();

			byte[] buffer = new byte[1024];

			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				byteArrayOutputStream.write(buffer, 0, n);

			}

			deflater.end();
			return byteArrayOutputStream.toByteArray();
		} finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}

	/**
	 * The checksum input is little-endian width, height and site id, then cat and fileUrl each
	 * followed by a zero byte, then the seed with no terminator.
	 */
	protected long computeCrc() throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			writeUnsignedShort(width, byteArrayOutputStream);
			writeUnsignedShort(height, byteArrayOutputStream);
			writeUnsignedInt(siteId, byteArrayOutputStream);
			{
				DataOutputStream dos = new DataOutputStream(
						byteArrayOutputStream);

				dos.writeBytes(cat);
				dos.writeByte(0);

				dos.writeBytes(fileUrl);
				dos.writeByte(0);

				dos.writeBytes(CHK_SEED);
			}
			return Crc32.calculate(byteArrayOutputStream.toByteArray());

		} finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}

	/**
	 * For example, bytes 0x80 0x02 give 0x02 << 8 | 0x80 = 640.
	 */
	protected static int readUnsignedShort(byte[] input, int startIndex) {

		int int0 = input[startIndex] & 0xff;
		int int1 = input[startIndex + 1] & 0xff;
		return int1 << 8 | int0;
	}

	protected static long readUnsignedInt(byte[] input, int startIndex) {

		int int0 = input[startIndex] & 0xff;
		int int1 = input[startIndex + 1] & 0xff;
		int int2 = input[startIndex + 2] & 0xff;
		int int3 = input[startIndex + 3] & 0xff;

		int value = int3 << 24 | int2 << 16 | int1 << 8 | int0;
		// The mask drops sign extension, so bytes FF FF FF FF give 4294967295 rather than -1.
		return value & 0x00000000ffffffffL;
	}

	protected static String readString(byte[] input, int startIndex) {
		StringBuilder theString = new StringBuilder();
		for (int i = startIndex; i < input.length && input[i] != 0; i++) {
			theString.append((char) input[i]);
		}

		return theString.toString();
	}

	/**
	 * Writes only the low 32 bits, least significant byte first, so 640 becomes 80 02 00 00.
	 */
	protected static void writeUnsignedInt(long value,
			OutputStream outputStream) throws IOException {

		DataOutputStream dos = new DataOutputStream(outputStream);

		byte byte3 = (byte) ((value & 0xFF000000l) >> 24);
		byte byte2 = (byte) ((value & 0x00FF0000l) >> 16);
		byte byte1 = (byte) ((value & 0x0000FF00l) >> 8);
		byte byte0 = (byte) ((value & 0x000000FFl));

		dos.writeByte(byte0);
		dos.writeByte(byte1);
		dos.writeByte(byte2);
		dos.writeByte(byte3);
	}

	protected static void writeUnsignedShort(int value,
			OutputStream outputStream) throws IOException {

		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(outputStream);

			byte byte1 = (byte) ((value & 0xFF00) >> 8);
			byte byte0 = (byte) ((value & 0x00FF));

			dos.writeByte(byte0);
			dos.writeByte(byte1);

		} finally {
			dos.close();
		}

	}

	/**
	 * writeBytes keeps only the low eight bits of each char, and a null value throws.
	 */
	protected static void writeString(String value, OutputStream outputStream)
			throws IOException {

		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(outputStream);

			dos.writeBytes(value);
			dos.writeByte(0);
		} finally {
			dos.close();
		}
	}

	/**
	 * Byte widths of the fixed header fields. Their sum, 12, is the minimum payload length that
	 * from checks.
	 */
	private static final short CrcSize = 4;
	private static final short WidthSize = 2;
	private static final short HeightSize = 2;
	private static final short SiteIdSize = 4;
}
