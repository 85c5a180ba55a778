package it.ixnetec.smartfoxserver.crypto;

import java.security.SecureRandom;

/**
 * Makes the random keys that clients get with rndK: 32 hexadecimal characters.
 */
public class SecretKeyGenerator {
	private static SecretKeyGenerator _instance = null;

	private SecureRandom random;

	private SecretKeyGenerator() {
		random = new SecureRandom();
	}

	public static synchronized SecretKeyGenerator instance() {
		if (_instance == null)
			_instance = new SecretKeyGenerator();

		return _instance;
	}

	public synchronized String getKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);

		// 16 random bytes give 32 hexadecimal characters, two per byte.
		return MD5.toHex(bytes);
	}
}
