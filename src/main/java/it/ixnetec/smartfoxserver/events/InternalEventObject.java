package it.ixnetec.smartfoxserver.events;

import java.util.HashMap;

/**
 * An event that the server hands to the zone and room extensions: a name, String parameters and
 * object parameters.
 */
public class InternalEventObject {
	private String eventName;
	private HashMap<String, String> params;
	/**
	 * Kept apart from params, so the same key can hold a string and an object.
	 */
	private HashMap<String, Object> objects;

	public InternalEventObject(String name) {
		eventName = name;
		params = new HashMap<String, String>();
		objects = new HashMap<String, Object>();
	}

	public String getEventName() {
		return eventName;
	}

	public void addParam(String key, String value) {
		// A repeated key replaces its value; getParam gives null for a key never added.
		params.put(key, value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public void addObject(String key, Object value) {
		objects.put(key, value);
	}

	public Object getObject(String key) {
		return objects.get(key);
	}
}
