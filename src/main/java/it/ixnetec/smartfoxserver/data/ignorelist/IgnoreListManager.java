package it.ixnetec.smartfoxserver.data.ignorelist;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keeps the saved ignore lists of a zone's users, by user name, for the server's life.
 */
public class IgnoreListManager {
	/**
	 * Owner name to the LinkedList of names last saved.
	 */
	private HashMap savedLists;

	public IgnoreListManager() {
		savedLists = new HashMap();
	}

	/**
	 * Returns a new, empty ignore list for the named user
	 */
	public UserIgnoreList getNewIgnoreList(String owner) {
		return new UserIgnoreList(owner, this);
	}

	void store(String owner, LinkedList names) {
		synchronized(savedLists) {
			// A new save replaces the previous list.
			savedLists.put(owner, names);
		}
	}

	LinkedList restore(String owner) {
		synchronized(savedLists) {
			// Null when the owner never saved.
			return (LinkedList)savedLists.get(owner);
		}
	}
}
