package it.ixnetec.smartfoxserver.lib;

import static org.junit.Assert.*;

import org.junit.Test;

public class ASObjectSerializerTest {
	@Test
	public void nestedValuesRoundTripUnchanged() {
		String xml = "<dataObj><var n='name' t='s'>a &lt;b&gt; &amp; &apos;c&apos;</var><var n='x' t='n'>-2.5</var>"
				+ "<var n='ok' t='b'>1</var><var n='none' t='x' /><obj o='list' t='a'><var n='0' t='n'>7</var>"
				+ "<obj o='1' t='o'><var n='k' t='s'>v</var></obj></obj></dataObj>";

		ActionscriptObject aso = ASObjectSerializer.deserialize(xml);

		assertEquals("a <b> & 'c'", aso.getString("name"));
		assertEquals(-2.5, aso.getNumber("x"), 0);
		assertTrue(aso.getBool("ok"));
		ActionscriptObject list = (ActionscriptObject) aso.get("list");
		assertEquals(2, list.size());
		// The input is written in exactly the serializer's own form (escapes, single quotes,
		// self-closed t='x' var), since the output is compared as a string.
		assertEquals(xml, ASObjectSerializer.serialize(aso));
	}
}
