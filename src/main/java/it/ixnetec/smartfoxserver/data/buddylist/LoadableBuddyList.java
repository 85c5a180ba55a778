package it.ixnetec.smartfoxserver.data.buddylist;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A user's buddy list as loaded for the client: the buddies and the owner's own buddy variables
 */
public class LoadableBuddyList {
	public List<LoadableBuddyItem> buddies;
	/**
	 * Null when the owner never set buddy variables.
	 */
	public Map<String, String> variables;

	public LoadableBuddyList(Map<String, String> variables) {
		buddies			= new LinkedList<LoadableBuddyItem>();
		this.variables	= variables;
	}
}
