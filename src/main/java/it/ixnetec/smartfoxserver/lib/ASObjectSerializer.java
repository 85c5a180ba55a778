package it.ixnetec.smartfoxserver.lib;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 * Turns an ActionscriptObject into the XML that travels inside the clients' messages, and back:
 * <p>
 * <code>&lt;dataObj&gt;&lt;var n='name' t='s'&gt;text&lt;/var&gt;&lt;var n='x' t='n'&gt;1&lt;/var&gt;&lt;var n='ok' t='b'&gt;1&lt;/var&gt;&lt;var n='none' t='x' /&gt;&lt;obj o='list' t='a'&gt;...&lt;/obj&gt;&lt;/dataObj&gt;</code>
 * <p>
 * Types: s = String, n = Number, b = Boolean (1 or 0), x = null; a nested object is an
 * <code>obj</code> tag, t='a' when its keys are ints (a list), t='o' otherwise. Values are
 * XML-escaped.
 */
public class ASObjectSerializer {
	/**
	 * The result has no XML declaration; an empty object gives <dataObj></dataObj>.
	 */
	public static String serialize(ActionscriptObject aso) {
		StringBuffer sb = new StringBuffer("<dataObj>");
		writeEntries(aso, sb);
		sb.append("</dataObj>");

		return sb.toString();
	}

	/**
	 * Any parse or conversion failure becomes an IllegalArgumentException, for example non-numeric
	 * text in a t='n' var or a non-int key in a t='a' obj.
	 */
	public static ActionscriptObject deserialize(String xml) {
		try {
			IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
			parser.setReader(StdXMLReader.stringReader(xml));

			// The root's name is not checked; its children are read with String keys.
			return readObject((IXMLElement) parser.parse(), false);
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad object data: " + e.getMessage());
		}
	}

	private static void writeEntries(ActionscriptObject aso, StringBuffer sb) {
		Iterator it = aso.entries();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// Keys are escaped like values, so a quote in a key cannot end the attribute.
			String key = escape(String.valueOf(entry.getKey()));
			Object value = entry.getValue();

			if (value instanceof ActionscriptObject) {
				ActionscriptObject child = (ActionscriptObject) value;
				// An empty nested object is written with t='o', since isList needs at least one
				// key.
				sb.append("<obj o='").append(key).append("' t='").append(isList(child) ? "a" : "o").append("'>");
				writeEntries(child, sb);
				sb.append("</obj>");
			} else if (value == null) {
				sb.append("<var n='").append(key).append("' t='x' />");
			} else {
				String type = "s";
				String text;

				if (value instanceof Number) {
					type = "n";
					// Every Number is written through doubleValue, so it comes back as a Double; a
					// long beyond 2^53 loses precision.
					text = ActionscriptObject.numberToString(((Number) value).doubleValue());
				} else if (value instanceof Boolean) {
					type = "b";
					text = ((Boolean) value).booleanValue() ? "1" : "0";
				} else
					text = escape(value.toString());

				sb.append("<var n='").append(key).append("' t='").append(type).append("'>").append(text).append("</var>");
			}
		}
	}

	private static ActionscriptObject readObject(IXMLElement node, boolean intKeys) {
		ActionscriptObject aso = new ActionscriptObject();
		Enumeration children = node.enumerateChildren();

		while (children.hasMoreElements()) {
			IXMLElement child = (IXMLElement) children.nextElement();
			// A var with no t attribute is read as a String.
			String type = child.getAttribute("t", "s");
			Object value;
			String key;

			if (child.getName().equals("obj")) {
				key = child.getAttribute("o", "");
				value = readObject(child, type.equals("a"));
			} else {
				key = child.getAttribute("n", "");
				// A tag with no text gives "", so an empty t='n' var throws in Double.valueOf.
				String text = child.getContent() == null ? "" : child.getContent();

				if (type.equals("n"))
					value = Double.valueOf(text);
				else if (type.equals("b"))
					value = Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
				else if (type.equals("x"))
					value = null;
				else
					value = text;
			}

			// Only children of a t='a' obj get int keys; the root's children never do.
			if (intKeys)
				aso.put(Integer.parseInt(key), value);
			else
				aso.put(key, value);
		}

		return aso;
	}

	private static boolean isList(ActionscriptObject aso) {
		Iterator it = aso.entries();

		if (!it.hasNext())
			return false;

		while (it.hasNext()) {
			if (!(((Map.Entry) it.next()).getKey() instanceof Integer))
				return false;
		}

		return true;
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '\'')
				sb.append("&apos;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}

		return sb.toString();
	}
}
