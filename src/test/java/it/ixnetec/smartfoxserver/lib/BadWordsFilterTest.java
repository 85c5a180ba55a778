package it.ixnetec.smartfoxserver.lib;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

public class BadWordsFilterTest {
	@Test
	public void filterAndRemoveModes() {
		BadWordsFilter f = BadWordsFilter.getInstance();
		// Idiot matches I.D.I.O.T below, so case and the dots between letters are ignored, and the
		// dots stay in the output.
		f.initBadWordsList(new LinkedList(Arrays.asList(new String[] { "fool", "Idiot" })));

		// filter mode: letters become asterisks, punctuation and other words stay
		assertEquals("you ****! an *.*.*.*.* foolish", f.filterWords("you fool! an I.D.I.O.T foolish"));
		// remove mode: whole words only, any case
		assertTrue(f.containsBadWords("what a FOOL"));
		assertFalse(f.containsBadWords("foolish tomfool"));
	}
}
