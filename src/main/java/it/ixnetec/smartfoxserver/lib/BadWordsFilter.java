package it.ixnetec.smartfoxserver.lib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Finds the words of the configured bad-word list in a message. A word of the message is the text
 * between white spaces; the punctuation characters are stripped from it and the rest is compared,
 * ignoring case, with each listed word.
 */
public class BadWordsFilter {
	/**
	 * Characters stripped from each word before it is compared (config: StripCharacters)
	 */
	public static String punctuation = ".,;:!?-_'\"()[]{}*";

	private static BadWordsFilter _instance = null;

	private HashSet badWords;

	private BadWordsFilter() {
		badWords = new HashSet();
	}

	/**
	 * Synchronized so that concurrent first calls get the same instance.
	 */
	public static synchronized BadWordsFilter getInstance() {
		if (_instance == null)
			_instance = new BadWordsFilter();

		return _instance;
	}

	/**
	 * Replaces the word list
	 */
	public void initBadWordsList(LinkedList words) {
		HashSet set = new HashSet();
		Iterator it = words.iterator();

		while (it.hasNext()) {
			String word = (String) it.next();

			// Entries are trimmed and lowercased to match the lowercased word in isBadWord; null
			// and blank entries are dropped.
			if (word != null && word.trim().length() > 0)
				set.add(word.trim().toLowerCase());
		}

		// The old set is replaced as a whole, not merged.
		badWords = set;
	}

	public boolean containsBadWords(String msg) {
		// Leading white space yields an empty first element. isBadWord rejects it because nothing
		// is left after stripping.
		String[] words = msg.split("\\s+");

		for (int i = 0; i < words.length; i++) {
			if (isBadWord(words[i]))
				return true;
		}

		return false;
	}

	/**
	 * Each bad word gets its letters replaced by asterisks; its punctuation and the rest of the
	 * message stay as they were: "you fool!" gives "you ****!".
	 */
	public String filterWords(String msg) {
		// Edited in place so each character keeps its index and the result has the message's
		// length.
		StringBuffer sb = new StringBuffer(msg);
		int i = 0;

		while (i < msg.length()) {
			if (Character.isWhitespace(msg.charAt(i))) {
				i++;
				continue;
			}

			int end = i;

			while (end < msg.length() && !Character.isWhitespace(msg.charAt(end)))
				end++;

			if (isBadWord(msg.substring(i, end))) {
				for (int c = i; c < end; c++) {
					if (!isPunctuation(msg.charAt(c)))
						sb.setCharAt(c, '*');
				}
			}

			i = end;
		}

		return sb.toString();
	}

	private boolean isBadWord(String word) {
		StringBuffer stripped = new StringBuffer();

		for (int i = 0; i < word.length(); i++) {
			if (!isPunctuation(word.charAt(i)))
				stripped.append(word.charAt(i));
		}

		return stripped.length() > 0 && badWords.contains(stripped.toString().toLowerCase());
	}

	// An empty StripCharacters tag leaves punctuation null: nothing is stripped then
	private boolean isPunctuation(char c) {
		return punctuation != null && punctuation.indexOf(c) >= 0;
	}
}
