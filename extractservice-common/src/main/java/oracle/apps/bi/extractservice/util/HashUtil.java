/*
 * Computes MD5 or SHA-256 checksums of files, as raw digest bytes or as lowercase hex text. Each
 * public getter gets a fresh MessageDigest for its algorithm and streams the file through
 * createFileChecksum; the hex variants then pass those bytes through getHexFromByteChecksum.
 */
package oracle.apps.bi.extractservice.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	public static final String MD5 = "MD5";
	public static final String SHA256 = "SHA-256";

	/**
	 * Streams the file into the given digest in 64 KB chunks and returns digest(), which also
	 * resets the digest for reuse. An empty file yields the digest of zero bytes.
	 */
	public static byte[] createFileChecksum(String filePath, MessageDigest messageDigest) throws IOException {
		byte[] buffer = new byte[65536]; // 64KB
		int numRead;

		try(InputStream fis = new FileInputStream(filePath)) {
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					messageDigest.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		}
		return messageDigest.digest();
	}

	public static String getHexFromByteChecksum(byte[] digest){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps exactly two, leading
			// zero included: byte 0x0A gives 10+256=266, "10a", then "0a"; byte -1 masks to 255,
			// giving "1ff", then "ff".
			sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public static String getMd5Checksum(String filePath) throws NoSuchAlgorithmException, IOException {
		MessageDigest md5Digest = MessageDigest.getInstance(MD5);
		byte[] checksumDigest = createFileChecksum(filePath, md5Digest);
		return getHexFromByteChecksum(checksumDigest);
	}

	public static String getSha256Checksum(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha256Digest = MessageDigest.getInstance(SHA256);
		byte[] checksumDigest = createFileChecksum(filePath, sha256Digest);
		return getHexFromByteChecksum(checksumDigest);
	}

	public static byte[] getSha256ChecksumDigest(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha256Digest = MessageDigest.getInstance(SHA256);
		return createFileChecksum(filePath, sha256Digest);
	}

	public static byte[] getMD5ChecksumDigest(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5Digest = MessageDigest.getInstance(MD5);
		return createFileChecksum(filePath, md5Digest);
	}
}
