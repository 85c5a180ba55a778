package it.ixnetec.smartfoxserver.data.buddylist;

import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The buddy lists of a zone's users, kept by user name for the server's life, with the last buddy
 * variables of each user and the pending add-buddy permission requests.
 */
public class BuddyListManager {
	/**
	 * Every list read or change holds the buddyLists monitor, since getList can insert a new owner
	 * entry into this map.
	 */
	private Zone zone;
	private int maxBuddies;
	private boolean advancedMode;
	private boolean addBuddyPermission;
	private boolean mutualAddBuddy;
	private boolean mutualRemoveBuddy;
	private int maxBuddyVars;

	// owner name -> (buddy name -> blocked flag)
	private HashMap<String, LinkedHashMap<String, Boolean>> buddyLists;
	// user name -> last buddy variables
	private HashMap<String, Map<String, String>> buddyVariables;
	// pending requests, as "requester" + "\n" + "target"
	private HashSet<String> permissionRequests;

	public BuddyListManager(Zone zone) {
		this.zone			= zone;
		maxBuddies			= 100;
		advancedMode		= false;
		addBuddyPermission	= false;
		mutualAddBuddy		= false;
		mutualRemoveBuddy	= false;
		// -1 means no limit on buddy variables until setup gives another value.
		maxBuddyVars		= -1;

		buddyLists			= new HashMap<String, LinkedHashMap<String, Boolean>>();
		buddyVariables		= new HashMap<String, Map<String, String>>();
		permissionRequests	= new HashSet<String>();
	}

	/**
	 * Take the zone's buddy list settings (its <BuddyList> node); the lists are kept
	 * @param maxBuddyVars	the most buddy variables a user holds, negative for no limit
	 */
	public void setup(int maxBuddies, boolean advancedMode, boolean addBuddyPermission, boolean mutualAddBuddy, boolean mutualRemoveBuddy, int maxBuddyVars) {
		this.maxBuddies			= maxBuddies;
		this.advancedMode		= advancedMode;
		this.addBuddyPermission	= addBuddyPermission;
		this.mutualAddBuddy		= mutualAddBuddy;
		this.mutualRemoveBuddy	= mutualRemoveBuddy;
		this.maxBuddyVars		= maxBuddyVars;
	}

	public int getMaxBuddyVars() {
		return maxBuddyVars;
	}

	public boolean isAdvancedMode() {
		return advancedMode;
	}

	public boolean isAddBuddyPermission() {
		return addBuddyPermission;
	}

	public boolean isMutualAddBuddy() {
		return mutualAddBuddy;
	}

	public boolean isMutualRemoveBuddy() {
		return mutualRemoveBuddy;
	}

	/**
	 * Add a buddy to the owner's list
	 * @throws BuddyListException when the list is full
	 */
	public void addBuddy(String owner, String buddyName) throws BuddyListException {
		synchronized(buddyLists) {
			LinkedHashMap<String, Boolean> list = getList(owner);

			// A name already present changes nothing and keeps its blocked flag, so re-adding it
			// works even on a full list.
			if (!list.containsKey(buddyName)) {
				if (list.size() >= maxBuddies) {
					throw new BuddyListException("Buddy list is full: " + owner);
				}

				// New buddies start unblocked; insertion order is the order loadBuddyList returns
				// them in.
				list.put(buddyName, Boolean.FALSE);
			}
		}
	}

	public void removeBuddy(String owner, String buddyName) {
		synchronized(buddyLists) {
			getList(owner).remove(buddyName);
		}
	}

	public void clearBuddyList(String owner) {
		synchronized(buddyLists) {
			// The owner keeps an entry, now empty; an owner never seen gets an empty list created.
			getList(owner).clear();
		}
	}

	/**
	 * Build the owner's list for the client: online buddies with their user id, offline ones with -1
	 */
	public LoadableBuddyList loadBuddyList(String owner) throws BuddyListException {
		LoadableBuddyList bList;

		// The variables and the list are read under separate locks, one after the other, so they
		// are not one snapshot.
		synchronized(buddyVariables) {
			// Null when the owner never set variables; a stored map is never changed later, as
			// setBuddyVariables stores a new copy each time.
			bList = new LoadableBuddyList(buddyVariables.get(owner));
		}

		synchronized(buddyLists) {
			Iterator<Map.Entry<String, Boolean>> i = getList(owner).entrySet().iterator();

			while (i.hasNext()) {
				Map.Entry<String, Boolean> entry = i.next();
				User b = zone.getUserByName(entry.getKey());

				bList.buddies.add(new LoadableBuddyItem(entry.getKey(), b != null ? b.getUserId() : -1, b != null, entry.getValue().booleanValue()));
			}
		}

		return bList;
	}

	/**
	 * A private message is refused when its recipient has blocked the sender
	 */
	public boolean validateRecipient(User sender, User recipient) {
		// A missing user on either side lets the message through.
		if (sender == null || recipient == null) return true;

		synchronized(buddyLists) {
			// The flag is read from the recipient's list; a sender not listed there is never
			// blocked.
			Boolean blocked = getList(recipient.getName()).get(sender.getName());
			return !(blocked != null && blocked.booleanValue());
		}
	}

	/**
	 * An add request needs an online target other than the sender, not already in the sender's
	 * list. A full list is refused by addBuddy when the granted add runs, which SystemHandler
	 * answers with the bUpd error (it only logs the refusals thrown here).
	 */
	public void checkValidAddRequest(User sender, String buddyName) throws BuddyListException {
		if (buddyName.equals(sender.getName())) {
			throw new BuddyListException("Can't add yourself as buddy");
		}

		if (zone.getUserByName(buddyName) == null) {
			throw new BuddyListException("User is not online: " + buddyName);
		}

		synchronized(buddyLists) {
			LinkedHashMap<String, Boolean> list = getList(sender.getName());

			if (list.containsKey(buddyName)) {
				throw new BuddyListException("Buddy is already in the list: " + buddyName);
			}
		}
	}

	public void addPermissionRequest(String requester, String target) {
		synchronized(permissionRequests) {
			// A repeated request from the same requester to the same target is stored only once.
			permissionRequests.add(requester + "\n" + target);
		}
	}

	/**
	 * Close a pending request with the target's answer
	 * @return true when the request was pending and is granted
	 */
	public boolean setPermissionStatus(String requester, String target, PermissionStatus status) {
		boolean pending;

		synchronized(permissionRequests) {
			// Any answer removes the request, so a rejection also closes it and a second answer
			// returns false.
			pending = permissionRequests.remove(requester + "\n" + target);
		}

		return pending && status == PermissionStatus.GRANTED;
	}

	/**
	 * Set the user's buddy variables, keeping a copy for when the user is offline
	 * @return the names of the variables whose value changed
	 */
	public List<String> setBuddyVariables(User u, Map<String, String> vars) {
		List<String> changed = new LinkedList<String>();

		// Lock order is the user's map, then buddyVariables; code that takes both must keep this
		// order.
		synchronized(u.buddyVariables) {
			Iterator<Map.Entry<String, String>> i = vars.entrySet().iterator();

			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				Object old = u.buddyVariables.put(entry.getKey(), entry.getValue());

				// Example: old {a=1, b=2} and vars {a=1, c=3} report only c; keys missing from
				// vars are kept.
				if (old == null ? entry.getValue() != null : !old.equals(entry.getValue())) {
					changed.add(entry.getKey());
				}
			}

			synchronized(buddyVariables) {
				buddyVariables.put(u.getName(), new HashMap<String, String>(u.buddyVariables));
			}
		}

		return changed;
	}

	/**
	 * The channels of the online users who have this buddy in their list
	 */
	public LinkedList getClientsToUpdate(String buddyName) {
		LinkedList ll = new LinkedList();

		synchronized(buddyLists) {
			Iterator<Map.Entry<String, LinkedHashMap<String, Boolean>>> i = buddyLists.entrySet().iterator();

			while (i.hasNext()) {
				Map.Entry<String, LinkedHashMap<String, Boolean>> entry = i.next();

				if (entry.getValue().containsKey(buddyName)) {
					User u = zone.getUserByName(entry.getKey());
					if (u != null) ll.add(u.getChannel());
				}
			}
		}

		return ll;
	}

	/**
	 * The last buddy variables of a user, or null when none were ever set
	 */
	public Map<String, String> getOfflineBuddyVariables(String name) {
		synchronized(buddyVariables) {
			return buddyVariables.get(name);
		}
	}

	public void setBuddyBlockStatus(User u, String buddyName, boolean isBlocked) {
		synchronized(buddyLists) {
			LinkedHashMap<String, Boolean> list = getList(u.getName());

			// Names not already in the list are ignored, not added.
			if (list.containsKey(buddyName)) {
				list.put(buddyName, Boolean.valueOf(isBlocked));
			}
		}
	}

	/**
	 * Callers must hold the buddyLists monitor; an unknown owner gets an empty list that stays in
	 * the map.
	 */
	private LinkedHashMap<String, Boolean> getList(String owner) {
		LinkedHashMap<String, Boolean> list = buddyLists.get(owner);

		if (list == null) {
			list = new LinkedHashMap<String, Boolean>();
			buddyLists.put(owner, list);
		}

		return list;
	}
}
