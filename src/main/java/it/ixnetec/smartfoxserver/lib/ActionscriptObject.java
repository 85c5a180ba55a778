package it.ixnetec.smartfoxserver.lib;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An ordered map of values exchanged with the clients: keys are Strings or ints, values are
 * Strings, Numbers, Booleans or nested ActionscriptObjects. ASObjectSerializer turns it into XML
 * and back.
 */
public class ActionscriptObject {
	// Keys are kept as String or Integer objects, in insertion order
	private LinkedHashMap map;

	public ActionscriptObject() {
		map = new LinkedHashMap();
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * An int key and a String of the same digits are different entries: put(1, v) is not found by
	 * get("1").
	 */
	public void put(int key, Object value) {
		map.put(Integer.valueOf(key), value);
	}

	public void putNumber(String key, double value) {
		map.put(key, Double.valueOf(value));
	}

	/**
	 * Only String keys can be looked up here; int-keyed entries are reachable through entries()
	 * alone.
	 */
	public Object get(String key) {
		return map.get(key);
	}

	/**
	 * Strings are returned as they are, numbers in the form the serializer writes them.
	 */
	public String getString(String key) {
		Object value = map.get(key);

		if (value == null || value instanceof String)
			return (String) value;

		if (value instanceof Number)
			return numberToString(((Number) value).doubleValue());

		return value.toString();
	}

	/**
	 * A number, or a String that holds one; anything else throws NumberFormatException.
	 */
	public double getNumber(String key) {
		Object value = map.get(key);

		if (value instanceof Number)
			return ((Number) value).doubleValue();

		// A missing key gives the text "null", which throws NumberFormatException.
		return Double.parseDouble(String.valueOf(value));
	}

	public boolean getBool(String key) {
		Object value = map.get(key);

		// A missing key, or a String such as "true", gives false.
		return (value instanceof Boolean) && ((Boolean) value).booleanValue();
	}

	public void removeElement(String key) {
		map.remove(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Entries in insertion order; keys are String or Integer.
	 */
	Iterator entries() {
		return map.entrySet().iterator();
	}

	/**
	 * Whole numbers are written without a decimal part: 5.0 gives "5".
	 */
	static String numberToString(double d) {
		// The 1e15 bound keeps the long cast exact. 1.0E7 gives "10000000" where String.valueOf
		// would give "1.0E7"; fractions keep Double's form, so 2.5 gives "2.5".
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return String.valueOf((long) d);

		return String.valueOf(d);
	}
}
