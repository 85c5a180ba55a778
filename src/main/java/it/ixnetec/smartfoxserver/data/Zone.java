package it.ixnetec.smartfoxserver.data;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.controllers.SystemHandler;
import it.ixnetec.smartfoxserver.data.buddylist.BuddyListManager;
import it.ixnetec.smartfoxserver.data.buddylist.LoadableBuddyList;
import it.ixnetec.smartfoxserver.data.ignorelist.IgnoreListManager;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;
import it.ixnetec.smartfoxserver.extensions.ExtensionManager;

import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * A zone: its settings (read from a <Zone> node of config.xml), its rooms and its users.
 */
public class Zone {
	/**
	 * The most rooms a zone holds, as SystemHandler's createRoom enforces it
	 */
	public static final int MAX_ROOMS = 65536;

	private String name;
	private int maxUsers;
	private boolean customLogin;
	private boolean emptyNames;
	private int maxRoomsPerUser;
	private int maxUserNameLen;
	private int maxRoomNameLen;
	private boolean varsOnRoomList;
	private boolean countUpdate;
	private boolean pubMsgInternalEvent;
	private boolean privMsgInternalEvent;
	private boolean active;
	private boolean buddyList;
	private int autoJoinRoom;

	/**
	 * Both maps are guarded by locking on themselves. LinkedHashMap keeps insertion order, which
	 * getRoomList and getRoomByName rely on.
	 */
	private LinkedHashMap rooms;		// room id -> Room
	private LinkedHashMap users;		// user name -> User
	private HashSet disabledActions;
	private HashSet disabledEvents;

	private ExtensionManager extManager;
	private IgnoreListManager ignoreListManager;
	private BuddyListManager buddyManager;

	public String userNameAvoidChars;
	public String roomNameAvoidChars;
	public ModeratorManager modManager;

	/**
	 * These defaults equal the fallbacks configure uses, so a zone never configured behaves like
	 * one with an empty <Zone> node.
	 */
	public Zone(String name) {
		this.name				= name;
		maxUsers				= 100;
		customLogin				= false;
		emptyNames				= true;
		maxRoomsPerUser			= 5;
		maxUserNameLen			= 20;
		maxRoomNameLen			= 30;
		varsOnRoomList			= false;
		countUpdate				= true;
		pubMsgInternalEvent		= false;
		privMsgInternalEvent	= false;
		active					= true;
		buddyList				= false;
		autoJoinRoom			= -1;

		userNameAvoidChars		= "";
		roomNameAvoidChars		= "";

		rooms					= new LinkedHashMap();
		users					= new LinkedHashMap();
		disabledActions			= new HashSet();
		disabledEvents			= new HashSet();

		modManager				= new ModeratorManager(false);
		extManager				= new ExtensionManager();
		ignoreListManager		= new IgnoreListManager();
		buddyManager			= new BuddyListManager(this);
	}

	/**
	 * Read the zone settings and rooms from its <Zone> node. Missing attributes take their
	 * defaults. Rooms whose name already exists in the zone are kept as they are, so a reload
	 * adds the new rooms and leaves the rooms in use alone.
	 * @param zoneNode	the <Zone> node
	 * @param reload	true when the zones are read again while the server runs
	 */
	public void configure(IXMLElement zoneNode, boolean reload) {
		maxUsers				= zoneNode.getAttribute("maxUsers", 100);
		// Only "true" in any case turns a flag on. Any other text, such as "yes", reads as false.
		customLogin				= zoneNode.getAttribute("customLogin", "false").equalsIgnoreCase("true");
		emptyNames				= zoneNode.getAttribute("emptyNames", "true").equalsIgnoreCase("true");
		maxRoomsPerUser			= zoneNode.getAttribute("maxRoomsPerUser", 5);
		maxUserNameLen			= zoneNode.getAttribute("maxUserNameLen", 20);
		maxRoomNameLen			= zoneNode.getAttribute("maxRoomNameLen", 30);
		varsOnRoomList			= zoneNode.getAttribute("roomListVars", "false").equalsIgnoreCase("true");
		countUpdate				= zoneNode.getAttribute("uCountUpdate", "true").equalsIgnoreCase("true");
		pubMsgInternalEvent		= zoneNode.getAttribute("pubMsgInternalEvent", "false").equalsIgnoreCase("true");
		privMsgInternalEvent	= zoneNode.getAttribute("privMsgInternalEvent", "false").equalsIgnoreCase("true");
		userNameAvoidChars		= zoneNode.getAttribute("userNameAvoidChars", "");
		roomNameAvoidChars		= zoneNode.getAttribute("roomNameAvoidChars", "");

		// Rooms
		int autoJoin = -1;
		IXMLElement roomsNode = zoneNode.getFirstChildNamed("Rooms");

		if (roomsNode != null) {
			for (Iterator it = roomsNode.getChildrenNamed("Room").iterator(); it.hasNext();) {
				IXMLElement rn = (IXMLElement) it.next();
				String roomName = rn.getAttribute("name", "");
				// Rooms are matched by name only. An existing room keeps its old settings even
				// when the node's attributes changed.
				Room r = getRoomByName(roomName);

				if (r == null) {
					r = new Room(roomName,
							rn.getAttribute("maxUsers", 50),
							rn.getAttribute("isTemp", "false").equalsIgnoreCase("true"),
							rn.getAttribute("isGame", "false").equalsIgnoreCase("true"),
							rn.getAttribute("isPrivate", "false").equalsIgnoreCase("true"),
							rn.getAttribute("pwd", ""),
							name);

					r.setMaxSpectators(rn.getAttribute("maxSpectators", 0));
					r.setLimbo(rn.getAttribute("limbo", "false").equalsIgnoreCase("true"));

					// Without the attribute the room keeps its own default (off for game rooms)
					if (rn.hasAttribute("uCountUpdate")) {
						r.setUcountUpdates(rn.getAttribute("uCountUpdate", "true").equalsIgnoreCase("true"));
					}

					addRoom(r);
				}

				// Checked for new and existing rooms alike, so a reload still finds the autoJoin
				// room. With several marked rooms, the last one in the file wins.
				if (rn.getAttribute("autoJoin", "false").equalsIgnoreCase("true")) {
					autoJoin = r.getId();
				}
			}
		}

		// Assigned even when no room is marked, so a reload that drops autoJoin resets it to -1.
		autoJoinRoom = autoJoin;

		// Disabled system actions and events
		disabledActions = readNames(zoneNode, "DisabledSysActions", "Action");
		disabledEvents = readNames(zoneNode, "DisabledSysEvents", "Event");

		// Moderators
		IXMLElement modsNode = zoneNode.getFirstChildNamed("Moderators");
		// Active only with status="on" in any case. A missing Moderators node gives an inactive
		// manager, so modsNode is never null inside the loop below.
		ModeratorManager mm = new ModeratorManager(modsNode != null && modsNode.getAttribute("status", "off").equalsIgnoreCase("on"));

		if (mm.getIsActive()) {
			for (Iterator it = modsNode.getChildrenNamed("Mod").iterator(); it.hasNext();) {
				IXMLElement mod = (IXMLElement) it.next();
				mm.addModerator(new Moderator(mod.getAttribute("name", ""), mod.getAttribute("pwd", "")));
			}
		}

		// Replaces the old manager only after it is filled. Moderators from an earlier configure
		// are dropped.
		modManager = mm;

		// Buddy list: <BuddyList active="true" maxBuddies="100" .../>, off when missing
		IXMLElement bn = zoneNode.getFirstChildNamed("BuddyList");

		if (bn == null) {
			// An empty element lets every default below apply, which leaves the buddy list off.
			bn = new XMLElement("BuddyList");
		}

		buddyList = bn.getAttribute("active", "false").equalsIgnoreCase("true");
		buddyManager.setup(bn.getAttribute("maxBuddies", 100),
				bn.getAttribute("advancedMode", "false").equalsIgnoreCase("true"),
				bn.getAttribute("addBuddyPermission", "false").equalsIgnoreCase("true"),
				bn.getAttribute("mutualAddBuddy", "false").equalsIgnoreCase("true"),
				bn.getAttribute("mutualRemoveBuddy", "false").equalsIgnoreCase("true"),
				bn.getAttribute("maxBuddyVars", -1));
	}

	/**
	 * The trimmed contents of the item nodes in the named block of the zone node (none when the
	 * block is missing)
	 */
	private static HashSet readNames(IXMLElement zoneNode, String block, String item) {
		HashSet names = new HashSet();
		IXMLElement node = zoneNode.getFirstChildNamed(block);

		if (node != null) {
			for (Iterator it = node.getChildrenNamed(item).iterator(); it.hasNext();) {
				// Trimmed, so a name with spaces or line breaks around it in the XML still
				// matches.
				names.add(((IXMLElement) it.next()).getContent().trim());
			}
		}

		return names;
	}

	public String getName() {
		return name;
	}

	// ------------------------------------------------------------------
	// Users
	// ------------------------------------------------------------------

	/**
	 * Add a logged-in user. With the buddy list on, the user gets back its last buddy variables
	 * and the users who have it as buddy get the online bUpd.
	 */
	public void addUser(User u) {
		// Keyed by name, so a second user with the same name replaces the first in the map.
		synchronized(users) {
			users.put(u.getName(), u);
		}

		// The buddy work runs outside the users lock.
		if (buddyList) {
			Map<String, String> vars = buddyManager.getOfflineBuddyVariables(u.getName());

			if (vars != null) {
				synchronized(u.buddyVariables) {
					// Merged into any variables already present, overwriting those with the same
					// key.
					u.buddyVariables.putAll(vars);
				}
			}

			// The online update carries the user id. The offline update in removeUser sends -1
			// instead.
			SmartFoxServer.getInstance().getSysHandler().sendBuddyListUpdate(buddyManager.getClientsToUpdate(u.getName()), u.getName(), u.getUserId(), true, true);
		}
	}

	/**
	 * Remove a user who leaves. With the buddy list on, the users who have it as buddy get the
	 * offline bUpd.
	 */
	public void removeUser(User u) {
		synchronized(users) {
			// Removes the entry only if it is this very object. A stale user leaving then cannot
			// remove a newer user who took the same name.
			if (users.get(u.getName()) != u) return;
			users.remove(u.getName());
		}

		// Reached only when the user was actually removed above, so a stale user never triggers
		// the offline update.
		if (buddyList) {
			SmartFoxServer.getInstance().getSysHandler().sendBuddyListUpdate(buddyManager.getClientsToUpdate(u.getName()), u.getName(), -1, false, false);
		}
	}

	public User getUserByName(String userName) {
		synchronized(users) {
			return (User) users.get(userName);
		}
	}

	/**
	 * The channel of the named user, or null when the user is not in this zone
	 */
	public SocketChannel getChannelFromName(String userName) {
		User u = getUserByName(userName);
		return (u != null) ? u.getChannel() : null;
	}

	public int getUserCount() {
		synchronized(users) {
			return users.size();
		}
	}

	/**
	 * The channels of all the users in this zone
	 */
	public LinkedList getChannelList() {
		// A copy built under the lock, so callers can iterate it without holding it.
		LinkedList ll = new LinkedList();

		synchronized(users) {
			for (Iterator it = users.values().iterator(); it.hasNext();) {
				ll.add(((User) it.next()).getChannel());
			}
		}

		return ll;
	}

	public LinkedList getAllUsersInZone() {
		return getChannelList();
	}

	/**
	 * Is there room for another user?
	 */
	public boolean isThereRoom() {
		// A maxUsers of 0 or less lets no user in.
		return getUserCount() < maxUsers;
	}

	// ------------------------------------------------------------------
	// Rooms
	// ------------------------------------------------------------------

	public void addRoom(Room r) {
		synchronized(rooms) {
			// A room with the same id replaces the one already stored.
			rooms.put(new Integer(r.getId()), r);
		}
	}

	public Room getRoom(int id) {
		synchronized(rooms) {
			return (Room) rooms.get(new Integer(id));
		}
	}

	/**
	 * Linear, case-sensitive scan. The first match in insertion order wins.
	 */
	public Room getRoomByName(String roomName) {
		synchronized(rooms) {
			for (Iterator it = rooms.values().iterator(); it.hasNext();) {
				Room r = (Room) it.next();
				if (r.getName().equals(roomName)) return r;
			}
		}

		return null;
	}

	public boolean roomNameAlreadyExist(String roomName) {
		return getRoomByName(roomName) != null;
	}

	/**
	 * The rooms of the zone, in the order they were added
	 */
	public LinkedList getRoomList() {
		synchronized(rooms) {
			return new LinkedList(rooms.values());
		}
	}

	public int getRoomCount() {
		synchronized(rooms) {
			return rooms.size();
		}
	}

	/**
	 * Remove a room from the zone: its extensions are destroyed, the zone's clients get roomDel and
	 * the extensions get roomLost. A room no longer in the zone is left alone.
	 * @param r	the room
	 * @param creatorLeaving	true when the caller is walking the creator's own created-room list
	 * 							(User.exitAllRooms), which is then left untouched; otherwise the
	 * 							room is taken off its creator's list, if the creator is logged in
	 */
	public void removeRoom(Room r, boolean creatorLeaving) {
		synchronized(rooms) {
			// The removal under the lock decides who goes on. When two callers remove the same
			// room, only the one that took it out of the map runs the cleanup below.
			if (rooms.remove(new Integer(r.getId())) == null) return;
		}

		// Skipped when creatorLeaving, so User.exitAllRooms can keep iterating its roomsCreated
		// list without it changing underneath.
		if (!creatorLeaving && r.getCreator() != null) {
			User creator = SmartFoxServer.getInstance().getUserByChannel(r.getCreator());
			if (creator != null) creator.removeCreatedRoom(r);
		}

		r.destroyExtensions();

		SystemHandler sh = SmartFoxServer.getInstance().getSysHandler();
		sh.notifyRoomDeleted(this, r.getId());
		sh.broadcastRoomDestroyed(r.getId(), name);
	}

	/**
	 * Id of the room users join with autoJoin, or -1 when the zone has none
	 */
	public int getAutoJoinRoom() {
		return autoJoinRoom;
	}

	public int getMaxRooms() {
		// The same value for every zone, whatever configure read.
		return MAX_ROOMS;
	}

	// ------------------------------------------------------------------
	// Settings
	// ------------------------------------------------------------------

	public int getMaxUsers() {
		return maxUsers;
	}

	public boolean hasCustomLogin() {
		return customLogin;
	}

	public boolean getEmptyNames() {
		return emptyNames;
	}

	public int getMaxRoomsPerUser() {
		return maxRoomsPerUser;
	}

	public int getMaxUserNameLen() {
		return maxUserNameLen;
	}

	public int getMaxRoomNameLen() {
		return maxRoomNameLen;
	}

	/**
	 * Are room variables sent with the room list?
	 */
	public boolean getVarsOnRoomList() {
		return varsOnRoomList;
	}

	/**
	 * Are user count updates (uCount) sent?
	 */
	public boolean getCountUpdate() {
		return countUpdate;
	}

	public boolean isPubMsgInternalEventEnabled() {
		return pubMsgInternalEvent;
	}

	public boolean isPrivMsgInternalEventEnabled() {
		return privMsgInternalEvent;
	}

	/**
	 * @param action	a system action name, as SystemHandler's ACTION_* values
	 */
	public boolean isSysActionDisabled(String action) {
		// Exact, case-sensitive match against the trimmed names configure read.
		return disabledActions.contains(action);
	}

	/**
	 * @param event	an event name, as SystemHandler's EVENT_* values
	 */
	public boolean isEventDisabled(String event) {
		return disabledEvents.contains(event);
	}

	// ------------------------------------------------------------------
	// Status
	// ------------------------------------------------------------------

	public boolean isActive() {
		return active;
	}

	/**
	 * Same answer as isActive.
	 */
	public boolean getStatus() {
		return active;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	// ------------------------------------------------------------------
	// Managers
	// ------------------------------------------------------------------

	public ExtensionManager getExtManager() {
		return extManager;
	}

	public IgnoreListManager getIgnoreListManager() {
		return ignoreListManager;
	}

	public BuddyListManager getBuddyManager() {
		return buddyManager;
	}

	// ------------------------------------------------------------------
	// Buddy list
	// ------------------------------------------------------------------

	public boolean hasBuddyList() {
		return buddyList;
	}

	public LoadableBuddyList loadBuddyList(String owner) throws BuddyListException {
		return buddyManager.loadBuddyList(owner);
	}

	public void addBuddy(String owner, String buddyName) throws BuddyListException {
		buddyManager.addBuddy(owner, buddyName);
	}

	public void removeBuddy(String owner, String buddyName) {
		buddyManager.removeBuddy(owner, buddyName);
	}

	public void clearBuddyList(String owner) {
		buddyManager.clearBuddyList(owner);
	}
}
