package it.ixnetec.smartfoxserver.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as lowercase hexadecimal strings (the admin login compares them).
 */
public class MD5 {
	private static MD5 _instance = null;

	private MD5() {
	}

	public static synchronized MD5 instance() {
		if (_instance == null)
			_instance = new MD5();

		return _instance;
	}

	/**
	 * MD5 of the UTF-8 bytes of s, e.g. "" gives d41d8cd98f00b204e9800998ecf8427e
	 */
	public String getHash(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			return toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// MD5 must be present on every Java platform, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Each byte gives two lowercase digits, high nibble first, and the mask keeps the sign
			// bits out. For example, byte -1 gives "ff".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(bytes[i] & 0xF, 16));
		}

		return sb.toString();
	}
}
