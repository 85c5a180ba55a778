package it.ixnetec.smartfoxserver.data.ignorelist;

import it.ixnetec.smartfoxserver.exceptions.IgnoreListException;

import java.util.LinkedList;

/**
 * The names a user ignores. saveList keeps a copy in the zone's IgnoreListManager and loadList
 * reads it back.
 */
public class UserIgnoreList {
	private String owner;
	private IgnoreListManager manager;
	private LinkedList names;

	public UserIgnoreList(String owner, IgnoreListManager manager) {
		this.owner		= owner;
		this.manager	= manager;
		names			= new LinkedList();
	}

	public void saveList() throws IgnoreListException {
		synchronized(names) {
			// A copy is stored, so later edits to names leave the saved list unchanged.
			manager.store(owner, new LinkedList(names));
		}
	}

	public void loadList() throws IgnoreListException {
		// With nothing saved, the current names stay as they are.
		LinkedList saved = manager.restore(owner);
		
		if (saved != null) {
			synchronized(names) {
				names.clear();
				names.addAll(saved);
			}
		}
	}
}
