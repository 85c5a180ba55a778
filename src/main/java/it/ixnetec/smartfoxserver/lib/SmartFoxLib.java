package it.ixnetec.smartfoxserver.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the server classes.
 */
public class SmartFoxLib {

	/**
	 * Removes the avoided characters and the surrounding blanks, then cuts the string to maxLen
	 * characters. A null string gives "".
	 */
	public static String cleanUpString(String s, String avoidChars, int maxLen) {
		if (s == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			// A null avoidChars keeps every character.
			if (avoidChars == null || avoidChars.indexOf(c) == -1) {
				sb.append(c);
			}
		}

		// Trimming comes after the filter, so blanks exposed by removed characters also go. E.g. "
		// a#b " with "#" avoided gives "ab".
		String res = sb.toString().trim();

		// A maxLen of zero or less means no limit.
		if (maxLen > 0 && res.length() > maxLen) {
			res = res.substring(0, maxLen);
		}

		return res;
	}

	/**
	 * Reads a whole file found through the class path
	 */
	public static byte[] readFileInClassPath(String fileName) throws IOException {
		InputStream in = SmartFoxLib.class.getClassLoader().getResourceAsStream(fileName);

		if (in == null) {
			throw new FileNotFoundException(fileName);
		}

		// The stream is closed even when the read fails.
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Turns the file data into a String with "\n" line ends
	 */
	public static String fixLineFeeds(byte[] data) {
		// CRLF is replaced first so that it becomes one line end, not two.
		return new String(data).replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Hidden strings: a token made of the key and the index, nothing more
	 */
	public static String getMs(String key, int index) {
		// E.g. key "abc" and index 3 give "abc_3".
		return key + "_" + index;
	}
}
