/*
 * Represents one connected client: it takes a numeric id from a shared counter, derives a display
 * name and an IP address from the socket channel, and tracks the rooms the user has joined and
 * created, a player slot per game room, user variables and flood or bad-word counters. The order
 * of the joined-room list matters, because getPlayerIndex() reads the last joined room and
 * getRoom() reads the first. exitAllRooms() walks both room lists to take the user out of each
 * joined room and to delete temporary rooms that are left empty. The ignore list is fetched from
 * the zone's manager during construction, so the zone named by the user must already be known to
 * the server.
 */
package it.ixnetec.smartfoxserver.data;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.ignorelist.UserIgnoreList;
import it.ixnetec.smartfoxserver.exceptions.IgnoreListException;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class User {

	/**
	 * Shared by every instance and changed only under the User.class lock in setUserID(), apart
	 * from resetUserStaticData().
	 */
	private static int autoId = 0;
	private int uid;
	private String zone;
	private int dbId;
	
	private String name;
	private SocketChannel channel;
	private long lastMessageTime;
	private long loginTime; // Time connected
	
	private boolean isChallenging; // True when asking or answering to a play request
	private boolean isPlaying; // True if in a game or waiting room
	
	private boolean admin;
	private boolean moderator;
	private boolean buddyListChanged;
	private int userPrivileges;
	
	private LinkedList roomsConnected;
	private LinkedList roomsCreated;
	
	private HashMap userVars;
	private HashMap playerIndexes;
	
	private String ipAddr;
	
	public boolean isPlayer;
    public boolean isBeingKicked;
	
	public int playerIndex;
	public int floodCounter;
	public int repeatedMsgCounter;
	public int floodWarningsCounter;
	public int badwordsWarningCounter;
	public String lastMessage;

	
	public HashMap properties;
	public HashMap buddyVariables;
	public UserIgnoreList ignoreList;

	
	public User(SocketChannel ch, String name, String zn) {
		// Must run before the name is chosen, because a guest name is built from uid.
		setUserID();
		initUser();
		channel = ch;
		zone    = zn;
		
		// An empty name becomes "Guest_" plus the id, so uid 42 gives "Guest_42"; a null name
		// throws here.
		if (name.length()<1) this.name = "Guest_" + uid;
		else                 this.name = name;
		
	  	roomsConnected = new LinkedList(); // All rooms followed
	  	roomsCreated = new LinkedList(); // Rooms created and owned
	  	userVars = new HashMap(); 
	  	playerIndexes = new HashMap();
	  	properties = new HashMap();
	  	buddyVariables = new HashMap();
	  	
	  	admin = false;
	  	moderator = false;
        isBeingKicked = false;
	  	// Overwrites the timestamp that initUser() set a few lines earlier.
	  	lastMessageTime = System.currentTimeMillis();
	  	
	  	floodCounter = 0;
	  	repeatedMsgCounter = 0;
	  	floodWarningsCounter = 0;
	  	badwordsWarningCounter = 0;
	  	
	  	ipAddr = channel.socket().getInetAddress().toString().substring(1);
        // Comes last because it needs both name and zone to be assigned.
        initializeIgnoreList();

	}
	

	public void initUser() {
		long t = System.currentTimeMillis();
		
		floodCounter = 0;
		loginTime = t;
		lastMessageTime = t;
        buddyListChanged = false;
	}
	
   public void initializeIgnoreList() {
      Zone z = SmartFoxServer.getInstance().getZone(zone);
      ignoreList = z.getIgnoreListManager().getNewIgnoreList(name);
   }
	
   public void saveIgnoreList() throws IgnoreListException {
      // Saving here and loading below both do nothing if no ignore list was obtained.
      if (ignoreList != null) ignoreList.saveList();
   }
	
   public void loadIgnoreList() throws IgnoreListException {
      if (ignoreList != null) ignoreList.loadList();
   }
	
   
   public boolean buddyListChanged() {
      return buddyListChanged;
   }


   public void setBuddyListChanged() {
      buddyListChanged = true;
   }
	
	
	/**
	 * Only a game room without a stored slot gives -1; non-game rooms give 0, so users there never
	 * count as spectators.
	 */
	public boolean isSpectator() {
		if (getPlayerIndex()==-1) return true;
		else return false;
	}
	
	public void setPlayerIndex(Room r, int id)  {
		synchronized(playerIndexes) {
			playerIndexes.put(r, new Integer(id));
		}
	}
	
	public int getPlayerIndex() {
		// Uses the most recently joined room; LinkedList.getLast() throws NoSuchElementException
		// when the user is in no room.
		Room r = (Room)roomsConnected.getLast();
		
		return getPlayerIndex(r);
	}
	
	/**
	 * In a game room this returns the slot stored by setPlayerIndex(), or -1 if none was set; in
	 * any other room it returns 0.
	 */
	public int getPlayerIndex(Room r)  {
		if (r.isGame()) {
			int res = -1;
	        Integer id = (Integer)playerIndexes.get(r);
	        if (id!=null)
	          res = id.intValue();
	        
	        return res;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Joined rooms are handled first: if a removal fails, the room is logged and skipped without
	 * cleanup. A room that ends up empty and temporary is then deleted, a game room at once and a
	 * plain room only when getUserByChannel() finds no user for the room's creator. The second
	 * pass deletes the empty, temporary, non-game rooms this user created, passing true rather
	 * than false to removeRoom().
	 */
	public void exitAllRooms() {
		synchronized(roomsConnected) {
			Iterator it = roomsConnected.iterator();
			while (it.hasNext()) {
				Room r = (Room)it.next();
	            if(!r.removeUser(this, false, false)) {
                    SmartFoxServer.log.warning("Problems during user removal: " + getName());
                    continue;
                }
	
	            // Room is temp and is empty
				if (r.howManyUsers()<1 && r.isTemp()) {
					
					// If is a normal temp room
					if (!r.isGame()) {
						// Check if the room-creator is still logged
						User creator = SmartFoxServer.getInstance().getUserByChannel(r.getCreator());
						
						// If yes leave the room in the zone
						if (creator==null) {
							SmartFoxServer.getInstance().getZone(this.getZone()).removeRoom(r, false);
							SmartFoxServer.log.info("Dynamic Room Deleted: " + r.getName());
						}
					}
					
					// Empty temp game rooms are always removed
					else {
						SmartFoxServer.getInstance().getZone(this.getZone()).removeRoom(r, false);
						SmartFoxServer.log.info("Game Room Deleted: " + r.getName());
					}
				}
				
			}
		}
		
		synchronized(roomsCreated) {
			Iterator it = roomsCreated.iterator();
			while (it.hasNext()) {
				Room r = (Room)it.next();
				if (r.howManyUsers()<1 && r.isTemp() && !r.isGame()) {
					SmartFoxServer.getInstance().getZone(this.getZone()).removeRoom(r, true);
					SmartFoxServer.log.info("Dynamic Room Deleted: " + r.getName());
				}
			}
		}
	}
	
	public void addRoom(Room r)  {
		synchronized(roomsConnected) {
			roomsConnected.add(r);
		}
	}
	
	/**
	 * The lock is held while the array is sized and filled, so the two agree; ids come out in join
	 * order.
	 */
	public int[] getRoomsConnected() {
		int[] roomIds;
		int c = 0;
		
		synchronized(roomsConnected) {
			roomIds = new int[roomsConnected.size()];
			Iterator i = roomsConnected.iterator();
			while (i.hasNext()) {
				roomIds[c++] = ((Room)i.next()).getId();
			}
			
			return roomIds;
		}
	}
	
	/**
	 * Reads the size without taking the list's lock.
	 */
	public int getRoomsConnectedCount() {
		return roomsConnected.size();
	}
	
	public int getRoomsCreatedCount() {
		return roomsCreated.size();
	}
	
	/**
	 * Returns the id of the first joined room, or -1 when the list is empty and get(0) throws.
	 */
	public int getRoom() {
		int res = -1;
		
		
		try {
			Room r = (Room)roomsConnected.get(0);
			res = r.getId();
		}
		catch(IndexOutOfBoundsException e) { }
		
		return res;
	}

	
	public void setPrivilege(int p) {
		userPrivileges = p;
	}
	
	public int getPrivilege() {
		return userPrivileges;
	}
	
	public boolean isModerator() {
		return moderator;
	}
	
	public void setAsModerator() {
		moderator = true;
	}
	
	public void setAsModerator(boolean b) {
		moderator = b;
	}
	
	public boolean isAdmin() {
		return admin;
	}
	
	public void setAsAdmin() {
		admin = true;
	}


	/**
	 * Also drops the player slot, so rejoining the same game room later starts again at -1 until
	 * setPlayerIndex() runs.
	 */
	public void removeRoom(Room r)  {
		synchronized(roomsConnected) {
			roomsConnected.remove(r);
		}
		
		synchronized(playerIndexes) {
			playerIndexes.remove(r);
		}
		
	}
	
	public void addCreatedRoom(Room r)  {
		synchronized(roomsCreated) {
			roomsCreated.add(r);
		}
	}
	
	public void removeCreatedRoom(Room r)  {
		synchronized(roomsCreated) {
			roomsCreated.remove(r);
		}
	}

	public int getUserId() {
		return uid;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}
	
	public String getZone() {
		return zone;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}
	
	public long getLoginTime() {
		return loginTime;
	}

	public void updateMessageTime() {
		lastMessageTime = System.currentTimeMillis();
	}
	
	private void setUserID() {
		synchronized (User.class) {
			uid = autoId++;
			// Wraps the counter back to 0 before it can overflow, so ids are reused after about two
			// billion users.
			if (autoId >= Integer.MAX_VALUE) autoId = 0;
		}
	}
	

	/**
	 * Returns false for an empty name or when a new variable would go over the limit. An existing
	 * name is updated in place whatever the limit: with a limit of 5 and five variables held, an
	 * update of one of them succeeds and a sixth name is refused.
	 */
	public boolean setVariable(String vn, String vv, String vt) {
		boolean ok = false;
		if (vn.equals("")) return false;
		UserVariable uv = null;
		
		synchronized(userVars) {
			uv = (UserVariable)userVars.get(vn);
			
			if (uv!=null) { // Var is already present
				uv.setType(vt);
				uv.setValue(vv);
				ok = true;
			}
			else { // Var is not here yet
				// A limit of -1 turns the size check off.
				if (userVars.size()>=SmartFoxServer.getMAX_USER_VARS() && SmartFoxServer.getMAX_USER_VARS()!=-1) {
					SmartFoxServer.log.warning("UserVariable limit exceeded for user: " + name);
				}
				else {					
					userVars.put(vn, new UserVariable(vv, vt));
					SmartFoxServer.log.fine("User variable [" + vn + "] = " + vv + ", created for user: " + name);
					ok = true;
				}
				
			}
		}

		return ok;
	}
	
	public void deleteVariable(String name) {
		synchronized(userVars) {
			userVars.remove(name);
			SmartFoxServer.log.fine("User variable [" + name + "] deleted for user: " + getName());
		}
		
	}
	
	public boolean isBusyForChallenge() {
		return isChallenging;
	}
	
	public void setBusyForChallenge(boolean status) {
		isChallenging = status;
	}
	
	public boolean isBusyForPlay() {
		return isPlaying;
	}
	
	public void setIsBusyForPlay(boolean status) {
		isPlaying = status;
	}
	
	/**
	 * Produces <vars><var n='name' t='type'><![CDATA[value]]></var>...</vars> in HashMap iteration
	 * order, which is not the order the variables were set.
	 */
	public String getXmlVarList() {
		StringBuffer xmlList = new StringBuffer();
		String vName;
		xmlList.append("<vars>");
		
		synchronized(userVars) {
			Set s = userVars.keySet();
			Iterator it = s.iterator();
			
			while (it.hasNext()) {
				vName = (String)it.next();
				UserVariable uv = (UserVariable)userVars.get(vName);
				
				xmlList.append("<var n='"); xmlList.append(escapeXmlAttribute(vName));
				xmlList.append("' t='"); xmlList.append(escapeXmlAttribute(uv.getType()));
				xmlList.append("'><![CDATA["); xmlList.append(escapeCData(uv.getValue())); xmlList.append("]]></var>");
			}
		}
		
		xmlList.append("</vars>");
		return xmlList.toString();
	}
	
	/**
	 * Replaces the five XML special characters so that a name or type cannot end the single-quoted
	 * attribute early; null becomes an empty string.
	 */
	private static String escapeXmlAttribute(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeCData(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		int start = 0;
		int idx;
		// A CDATA section cannot contain "]]>", so each occurrence closes the section after "]]"
		// and opens a new one before ">". For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which
		// a parser reads back as "a]]>b".
		while ((idx = s.indexOf("]]>", start)) != -1) {
			sb.append(s.substring(start, idx));
			sb.append("]]]]><![CDATA[>");
			start = idx + 3;
		}
		sb.append(s.substring(start));
		return sb.toString();
	}
	
	public UserVariable getVariable(String varName) {
		return (UserVariable)userVars.get(varName);
	}
	
	/**
	 * Returns the live map; a caller iterating it needs the userVars lock, as the methods here
	 * take it, to avoid ConcurrentModificationException.
	 */
	public HashMap getVariables() {
		return userVars;
	}
	
	public LinkedList getVariableNames() {
		LinkedList ll;
		
		synchronized(userVars) {
			// The copy is made under the lock, so the caller can iterate it without holding the
			// lock.
			ll = new LinkedList(userVars.keySet());
		}
		
		return ll;
	}
	
	public String getIpAddress() {
		return ipAddr;
	}

	/**
	 * Restarts numbering at 0, so a user still connected can end up sharing an id with a new one.
	 */
	public static void resetUserStaticData() {
		autoId = 0;
	}

	/**
	 * Linear scan of the joined rooms by id that skips null entries and stops at the first match.
	 */
	public boolean isInRoom(int roomId) {
		boolean response = false;

		synchronized (roomsConnected) {
			Room r = null;

			for (Iterator it = roomsConnected.iterator(); it.hasNext();) {
				r = (Room) it.next();
				if (r != null) {
					if (r.getId() == roomId) {
						response = true;
						break;
					}
				}
			}

			return response;
		}
	}
}
