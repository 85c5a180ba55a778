package it.ixnetec.smartfoxserver.data;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.controllers.SystemHandler;
import it.ixnetec.smartfoxserver.exceptions.JoinRoomException;
import it.ixnetec.smartfoxserver.extensions.ExtensionManager;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class Room {
	private static int autoId					= 0;

	private int id;
	private String name;
	private int maxUsers;
	private int maxSpectators;
	private int childRoom;
	private String password;
	private HashMap roomVariables;
	private LinkedList userList;
	private LinkedList userNames;
	private boolean isPrivate;
	private boolean isTemporary;
	private boolean isGame;
	private boolean uCountUpdates;
	private boolean isLimbo;
	private int userCount;
	private int spectatorCount;
	private SocketChannel creator;
	private String zone;
	private boolean[] userSlots;

	private ExtensionManager extManager;
	
	public HashMap properties;
	
	/**
	 * Public Room Constructor
	 * @param n	Room name
	 * @param maxU	Maximum allowed users
	 * @param isTemp	Is Temporary Room
	 * @param zone	Zone where the room is placed
	 */
	public Room(String n, int maxU, boolean isTemp, String zone) {		
		setRoomID();
		
		name				= n;
		maxUsers			= maxU;
		isTemporary			= isTemp;
		isPrivate			= false;
		isGame				= false;
		uCountUpdates		= true;
		creator				= null;
		this.zone			= zone;
		isLimbo				= false;		
		userList			= new LinkedList();
		userNames			= new LinkedList();
		roomVariables		= new HashMap();

		userCount			= 0;
		spectatorCount		= 0;
		
		// isGame was just set to false, so slots are only created by the other constructor.
		if (isGame) {	// Player slot count starts from 1
			initUserSlots();
		}
	
		properties = new HashMap();
		extManager = new ExtensionManager();
	}
	
	/**
	 * Private Room constructor
	 * @param n	Room name
	 * @param maxU	Maximum allowed users
	 * @param isTemp	Is Temporary Room
	 * @param isGame	Is Game Room
	 * @param isPrivate	Is Private Room (password access)
	 * @param password	Password for private room
	 * @param zone	Zone where the room is placed
	 */
	public Room(String n, int maxU, boolean isTemp, boolean isGame, boolean isPrivate, String password, String zone) {
		setRoomID();
		
		name = n; maxUsers=maxU; isTemporary=isTemp;
		this.isPrivate = isPrivate; this.isGame = isGame;
		isLimbo = false;
		
		this.password	= password;
		this.zone		= zone;
		
		// By default game rooms are excluded from the user-count broadcasts that other rooms
		// receive.
		uCountUpdates		= !this.isGame;
		
		userList			= new LinkedList();
		userNames			= new LinkedList();
		roomVariables		= new HashMap();
		
		extManager			= new ExtensionManager();
		properties			= new HashMap();
		
		// Slots must exist before any join in a game room, because getPlayerSlot indexes userSlots
		// directly.
		if (isGame) {	// Player slot count starts from 1
			initUserSlots();
		}	
	}
	
	/**
	 * Destroy ExtensionManager
	 */
	public void destroyExtensions() {
		extManager.shutDown();
		// After this call getExtManager returns null.
		extManager = null;
	}
		
	/**
	 * Switch spectator to player
	 * @param u
	 * @return returns player slot number else returns
	 * -1 if no slots are available
	 */
	public synchronized int switchSpectator(User u) {
		int result = -1;
		
		if (isGame) {
			// Moves one user from the spectator count to the player count and claims a slot.
			// Outside game rooms, or when all player places are filled, nothing changes and -1 is
			// returned.
			if (getUserCount()<getMaxUsers()) {
				result = getPlayerSlot();
				userCount++;
				spectatorCount--;
				u.setPlayerIndex(this, result);
				updateUserCount();
			}
		}
		
		return result;
	}
	
	public void setMaxSpectators(int s) {
		maxSpectators = s;
	}
	
	public int getMaxSpectator() {
		return maxSpectators;
	}

	public void setUcountUpdates(boolean b) {
		uCountUpdates = b;
	}
	
	public boolean getUcountUpdates() {
		return uCountUpdates;
	}
	
	private void initUserSlots() {
		// There is one extra element because slot numbers run from 1 to maxUsers and index 0 is
		// never used. For example, maxUsers 4 gives an array of length 5 holding slots 1 to 4.
		userSlots			= new boolean[maxUsers+1];
	}

	private void removeUserSlot(int i) {
		userSlots[i]		= false;
	}

	public ExtensionManager getExtManager() {
		return extManager;
	}
	
	/**
	 * Adds a new user to the room (normal or player) or
	 * a spectator.<br>
	 * If password is required it is has to be passed to this
	 * method as well. If password is not needed pass null instead.
	 * Please note that passing the wrong password will throw an exception.
	 * @param u
	 * @param pwd
	 * @param isSpectator
	 * @throws JoinRoomException
	 */
	public synchronized void join(User u, String pwd, boolean isSpectator) throws JoinRoomException {
		boolean normalJoinOK;
		boolean normalGameOK;
		boolean spectatorGameOK;
		
		// Membership is keyed by user name, so a second join under the same name is rejected even
		// with a different id.
		if (!contains(u.getName())) {
			// Only one of these three can be true. Non-game rooms have no spectators, and a
			// spectator join to a non-game room is refused.
			normalJoinOK	= (!isGame && !isSpectator && (userCount < maxUsers));
			normalGameOK	= (isGame && !isSpectator && (userCount < maxUsers));
			spectatorGameOK	= (isGame && isSpectator && (spectatorCount < maxSpectators));
			
			if (normalJoinOK || normalGameOK || spectatorGameOK) {
				if (isPrivate) {
					// In a private room the stored password must be non-null, and a null or
					// differing pwd is rejected.
					if (password.equals(pwd)) {
						addUser(u, isSpectator);
					} else {
						throw new JoinRoomException("Password is wrong");
					}
				} else {
					addUser(u, isSpectator);
				}

				if (isGame()) {
					if (isSpectator) {
						// Spectators get player index -1, the value removeUser treats as "not a
						// player".
						u.setPlayerIndex(this, -1);
					} else {
						// The slot is claimed after addUser has already counted the user.
						u.setPlayerIndex(this, getPlayerSlot());
					}
				}
			} else {
				String s = "Problems joining this room";
				if (!isGame) {
					s = "This room is currently full";
				} else if (isGame && !isSpectator) {
					s = "All player slots are occupied";
				} else if (isGame && isSpectator) {
					s = "All spectator slots are occupied";
				}

				throw new JoinRoomException(s);
			}
		} else {
			throw new JoinRoomException("User is already in this room!");
		}
	}	
	
	private void addUser(User u, boolean isSpectator) {
		synchronized(userList) {
			userList.add(new Integer(u.getUserId()));
		}
		synchronized(userNames) {
			userNames.add(u.getName());
		}
		
		if (isSpectator) {
			spectatorCount++;
		} else {
			userCount++;
		}
		
		u.addRoom(this);
	}
	
	private int getPlayerSlot() {				
		// Claims the lowest free slot, marks it taken and returns it. Returns -1 when every slot
		// from 1 to maxUsers is taken.
		for (int i=1; i<=maxUsers; i++) {
			if (!userSlots[i]) {
				userSlots[i] = true;
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the XML String representing the user list
	 * @return String
	 */
	public String getXmlUserList() {
		StringBuffer xml = new StringBuffer();
		
		synchronized(userList) {
			for (Iterator it1 = userList.iterator(); it1.hasNext();) {
				Integer id	= (Integer) it1.next();
				User u		= SmartFoxServer.getInstance().getUserById(id);
				
				// Ids whose user lookup returns null are left out of the XML.
				if (u!=null) {
					String usrName	= (SmartFoxServer.getInstance().getUserById(id)).getName();
					
					// The id and the moderator flag (1 or 0) are written as attributes. Game rooms
					// add the spectator flag s and the player index p.
					xml.append("<u i='").append(id.toString()).append("' m='").append((u.isModerator() ? "1" : "0"));
				
					if (isGame()) {
						xml.append("' s='").append((u.isSpectator() ? "1" : "0"));
						xml.append("' p='").append(u.getPlayerIndex());
					}
					xml.append("'><n><![CDATA[").append(escapeCdata(usrName)).append("]]></n>");		
					xml.append(u.getXmlVarList());
					xml.append("</u>");
				}
			}
		}
		
		return xml.toString();		
	}
	
	/**
	 * Returns the user list in Object array form
	 * @return Object[]
	 */
	public Object[] getUserList() {
		// The array holds Integer user ids, not User objects.
		Object[] o = null;
		
		synchronized(userList) {
			o = userList.toArray();
		}
		
		return o;
	}
	
	/**
	 * Return all users of the room. Can be an empty list if the room has no users
	 * 
	 * @return User[]
	 */
	public User[] getAllUsers() {
		User[] allUsers = null;
		
		synchronized (userList) {
			allUsers  = new User[userList.size()];
			
			int c = 0;
			for (Iterator i = userList.iterator(); i.hasNext(); ) {
				// The array has one element per id with no null filtering, unlike getXmlUserList.
				allUsers[c++] = SmartFoxServer.getInstance().getUserById((Integer)i.next());
			}
			
			return allUsers;
		}
	}
	
	/**
	 * Returns the XML String representing the room variables list
	 * @return String
	 */
	public String getXmlVarList() {
		// An empty map gives "<vars />" without taking the lock.
		if (roomVariables.size()==0) return "<vars />";
		
		StringBuffer xml = new StringBuffer("<vars>");
		
		synchronized(roomVariables) {
			Set varList = roomVariables.keySet();
			Iterator it1 = varList.iterator();
			
			for (; it1.hasNext(); ) {
				String varName = (String)it1.next();
				RoomVariable rv = (RoomVariable)roomVariables.get(varName);
				
				xml.append("<var n='").append(escapeXmlAttribute(varName));
				xml.append("' t='").append(escapeXmlAttribute(String.valueOf(rv.getType())));
				xml.append("'><![CDATA[").append(escapeCdata(String.valueOf(rv.getValue()))).append("]]></var>");
			}
		}
		
		xml.append("</vars>");
		return xml.toString();
	}
	
	/**
	 * Returns the XML String representing a single room variable
	 * @return String
	 */	
	public String getXmlVariable(String varName) {
		StringBuffer xmlVar = new StringBuffer();
		RoomVariable rv = (RoomVariable)roomVariables.get(varName);
		
		if (rv!=null) {
			xmlVar.append("<var n='").append(escapeXmlAttribute(varName));
			xmlVar.append("' t='").append(escapeXmlAttribute(String.valueOf(rv.getType())));
			xmlVar.append("'><![CDATA[").append(escapeCdata(String.valueOf(rv.getValue()))).append("]]></var>");
		}
		
		return xmlVar.toString();
	}	
	
	/**
	 * Get a LinkedList of Strings containing the variable names
	 */
	public LinkedList getVariableNames() {
		LinkedList ll;
		synchronized (roomVariables) {
			ll = new LinkedList(roomVariables.keySet());
		}
		
		return ll;
	}
	
	/**
	 * This returns the live map, so callers iterating it should synchronize on it as this class
	 * does.
	 */
	public HashMap getVariables() {
		return roomVariables;
	}
	
	/**
	 * Returns the room variable with the specified variable name
	 * @param varName
	 * @return RoomVariable
	 */
	public RoomVariable getVariable(String varName) {
		return (RoomVariable)roomVariables.get(varName);
	}
	
	/**
	 * Get room id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Get room zone
	 */
	public String getZone() {
		return zone;
	}
	
	/**
	 * Get the room password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Users whose lookup returns null contribute no channel.
	 */
	public LinkedList getChannellList() {
		LinkedList ll = new LinkedList();
		
		synchronized(userList) {
			for (Iterator it1 = userList.iterator(); it1.hasNext();) {
				Integer id	= (Integer) it1.next();
				User u		= SmartFoxServer.getInstance().getUserById(id);
				
				if (u!=null) ll.add(u.getChannel());
			}
		
			return ll;
		}
	}
	
	/**
	 * Get Room name
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Is Private Room?
	 */
	public boolean isPrivate() {
		return isPrivate;
	}
	
	/**
	 * Is Temporary Room?
	 */
	public boolean isTemp() {
		return isTemporary;
	}
		
	/**
	 * Is Game?
	 */
	public boolean isGame() {
		return isGame;
	}
	
	/**
	 * Set as Game
	 *
	 */
	public void setGame() {
		// Marking a room as a game also makes it temporary, and gives it its player slots.
		isTemporary		= true;
		isGame			= true;		
		initUserSlots();
	}
	
	/**
	 * Set the room password.
	 * @param pw
	 */
	public void setPassword(String pw) {
		password = pw;
	}
	
	/**
	 * Get Max Allowed Users
	 */
	public int getMaxUsers() {
		return maxUsers;
	}
	
	/**
	 * Get Actual Users Count
	 */
	public int getUserCount() {
		return userCount;
	}
	
	/**
	 * Get spectator count
	 */
	public int getSpectatorCount() {
		return spectatorCount;
	}

	/**
	 * Removes a user from the room
	 * @param u						User to remove
	 * @param updateUserRoomList	Updates User rooms list eliminating the
	 * 								deleted room from his rooms list
	 * @param destroyVars			Removes all the local room vars owned by this
	 * 								user when he exits the room
	 * @return						Success
	 */
	public boolean removeUser(User u, boolean updateUserRoomList, boolean destroyVars) {
		Integer uid		= new Integer(u.getUserId());
		String userName = u.getName();
						
		boolean exist	= false;
		synchronized(userList) {
			// Membership is checked and the id is removed under separate locks, so the remove
			// result at 523 is what decides whether the counters change.
			exist = userList.contains(uid);
		}
		
		if (exist) {		
			// The index is read before removeRoom runs, since that call may clear the user's
			// per-room data.
			int playerIndex = u.getPlayerIndex(this);
			
			if (updateUserRoomList) u.removeRoom(this);
			
			// Players hold a slot number of 1 or more, while spectators hold -1, so only players
			// free a slot.
			if ((playerIndex>0) && isGame()) {
				removeUserSlot(playerIndex);
			}
		
			boolean result;
			synchronized(userList) {
				result = userList.remove(uid);
			}
			
			if (result) {
				if (isGame) {
					// In a game room the stored player index decides which counter is decremented.
					// In other rooms userCount is always the one decremented.
					if (playerIndex>0) {
						userCount--;
					} else {
						spectatorCount--;
					}
				} else {
					userCount--;
				}
			}
			
			// The range check is diagnostic only and logs without correcting the counters.
			if (SmartFoxServer.debugInfo) {
				if ((userCount<0) || (userCount>maxUsers)) {
					SmartFoxServer.log.fine("userCount out of range: "+userCount+", Room: "+ name+", range: 0 - "+ maxUsers);
				} else if ((spectatorCount<0) || (spectatorCount>maxSpectators)) {
					SmartFoxServer.log.fine("spectatorCount out of range: "+spectatorCount+", Room: "+ name+", range: 0 - "+ maxSpectators);
				}
			}
			
			synchronized(userNames) {
				userNames.remove(userName);
			}
		
			SystemHandler sh = SmartFoxServer.getInstance().getSysHandler();
			// Other users are notified of the removal before the count update and any variable
			// cleanup.
			sh.notifyUserRemoval(u.getUserId(), id, u.getZone());
								
			// Runs after the counters are decremented, so the broadcast shows the count without
			// this user.
			updateUserCount();
			
			if (destroyVars) {
				// Destroy variables owned by this user in this room
				int varCount = 0;
				StringBuffer varResponse = new StringBuffer();
				
				synchronized(roomVariables) {
					// Iterates over a copy of the keys because deleteVariable removes entries from
					// roomVariables during the loop. Iterating the live keySet would fail with
					// ConcurrentModificationException.
					LinkedList varNames = new LinkedList(roomVariables.keySet());
					
					for (Iterator it1 = varNames.iterator(); it1.hasNext();) {
						String vName			= (String)it1.next();
						RoomVariable rv			= (RoomVariable)roomVariables.get(vName);
						User varOwner			= rv.getOwner();
				
						// Ownership is compared by reference, so only variables holding this exact
						// User object are removed. Persistent ones are kept by deleteVariable.
						if ((varOwner != null) && (rv.getOwner()==u)) {							
							if (deleteVariable(vName, u)) {
								varResponse.append("<var n='").append(escapeXmlAttribute(vName));
								varResponse.append("' t='x' />");
								varCount++;
								
								SmartFoxServer.log.fine("Deleting var: "+vName+", from room: "+getName());							
							}
						}
					}				
				}
				
				
				if (varCount>0) {
					StringBuffer response = new StringBuffer("<msg t='sys'><body action='rVarsUpdate' r='");
					response.append(id).append("'><vars>").append(varResponse).append("</vars></body></msg>");
				
					// The user has already been taken out of userList, so only the remaining users
					// receive the variable deletions.
					SmartFoxServer.getInstance().getEW().handleEvent(new ServerEvent(response.toString(), null, getChannellList()));
				}					
			}
						
			return result;
		}
		
		return false;
	}
	
	/**
	 * Creates/Changes the variable with the name passed in parameter
	 * @param vn
	 * @param vt
	 * @param vv
	 * @param pr
	 * @param ps
	 * @param owner
	 * @param setOwnership	changes the variable ownership
	 * @return <code>true</code> if something is changed, <code>false</code> otherwise
	 */
	public boolean setVariable(String vn, String vt, String vv, boolean pr, boolean ps, User owner, boolean setOwnership){
		boolean result = false;
		RoomVariable var;
		
		// An empty name never creates or changes a variable and returns false.
		if (vn.equals("")) return result;
		// A null value is stored as the empty string, so the equals check on an existing value can
		// compare against it.
		if (vv==null) vv="";
		
		synchronized(roomVariables) {
			var = (RoomVariable)roomVariables.get(vn);
			
			if (var != null) {
				// Change value check: found in room and is not private or is private and is owner
				if (!var.isPrivate() || (var.isPrivate() && (var.getOwner()==owner))) {
					if (!var.getValue().equals(vv)) {
						var.setValue(vv);
						result = true;
					}
			
					if (!var.getType().equals(vt)) {
						var.setType(vt);
						result = true;
					}
				
					if (var.isPrivate()!=pr) {
						var.setPrivate(pr);
						result = true;
					}
					
					if (var.isPersistent()!=ps) {
						var.setPersistent(ps);
						result = true;
					}
					
					// Ownership is reassigned whenever setOwnership is set, even if nothing else
					// changed and the method returns false.
					if (setOwnership) var.setOwner(owner);
				}
			} else {
				// Check if we can create this var given the server settings
				if ((roomVariables.size()>=SmartFoxServer.getMAX_ROOM_VARS()) && (SmartFoxServer.getMAX_ROOM_VARS() != -1)) {
					SmartFoxServer.log.warning("Variables limit exceeded in room: "+name);
					return (false);
				}
							
				var = new RoomVariable(vv, vt, owner, ps, pr);
				roomVariables.put(vn, var);
				result = true;				
			}
		}
		
		if (result) {
			SmartFoxServer.log.fine("Setting RoomVar ["+vn+"]: "+var.getValue()+
					", priv: "+var.isPrivate()+
					", persist: "+var.isPersistent()+				
					", in room: "+getName()
			);			
		}
		
		return result;
	}
	
	/**
	 * Delete a room variable if User is the owner
	 * @param vName
	 * @param owner
	 */
	public boolean deleteVariable(String vName, User owner) {
		boolean result = false;
		
		synchronized(roomVariables) {
			RoomVariable rv = (RoomVariable)roomVariables.get(vName);
			
			if (rv != null) {
				// Persistent variables are never deleted here, even at the owner's request.
				if (rv.isPersistent()) return (result);

				if (rv!=null) {
					if ((!rv.isPrivate()) || (rv.isPrivate() && owner == rv.getOwner())) {
						roomVariables.remove(vName);
						result = true;
					}
				}
			}
			
			return (result);	
		}		
	}
	
	/**
	 * Auto Update User Count
	 *
	 */
	public void updateUserCount() {
		// Dispatch new user count
		Zone z = SmartFoxServer.getInstance().getZone(getZone());
		
		// Nothing is sent unless the zone enables count updates and has not disabled the
		// onUserCountChange event.
		if (z.getCountUpdate() && !(z.isEventDisabled("onUserCountChange"))) {
			// Some optimization to avoid 
			// sending double updates to users that reside
			// in both rooms
			
			HashSet allUsers = new HashSet();
			LinkedList roomList = z.getRoomList();
	
			for (Iterator it1 = roomList.iterator(); it1.hasNext();) {
				Room r = (Room)it1.next();
				
				// Skips this room while it is in limbo, and any room that has count updates
				// switched off. Channels are collected into a HashSet so that a user present in
				// several rooms gets one message.
				if ((r==this && isLimbo()) || !r.getUcountUpdates()) continue;
				allUsers.addAll(r.getChannellList());		
			}
					    
		    StringBuffer response = new StringBuffer("<msg t='sys'><body action='uCount' r='");
		    response.append(id).append("'");
		    response.append(" u='").append(userCount);
		    // The spectator count is only included for game rooms.
		    if (isGame()) response.append("' s='").append(spectatorCount);
		    response.append("'></body></msg>");

		    SmartFoxServer.getInstance().getEW().handleEvent(new ServerEvent(response.toString(), null, new LinkedList(allUsers)));
		}		
	}
	
	/**
	 * This counts players and spectators together, while getUserCount counts players only.
	 */
	public int howManyUsers() {
		return userList.size();
	}
	
	/**
	 * Set Socket Channel of the user that created this room
	 * @param ch
	 */
	public void setCreator(SocketChannel ch) {
		creator = ch;
	}
	
	/**
	 * Get socket channel of the user that created the room
	 */
	public SocketChannel getCreator() {
		return creator;
	}
	
	/**
	 * Is the user in the Room?
	 * @param name
	 */
	public boolean contains(String name) {
		synchronized(userNames) {
			return (userNames.contains(name));
		}
	}
	
	private void setRoomID() {
		synchronized (Room.class) {
			id         =(autoId++);
			// When the counter overflows past Integer.MAX_VALUE it wraps to a negative value, so it is
			// reset to 0 and ids stay non-negative. The room that took the last value keeps it.
			if (autoId<0) autoId=0;
		}
	}	
	
	public static String escapeXmlAttribute(String s) {
		if (s == null) return null;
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
	
	public static String escapeCdata(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		int start = 0;
		int idx;
		while ((idx = s.indexOf("]]>", start)) != -1) {
			// Each "]]>" in the text would end the CDATA section early, so it is split across two
			// sections. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads
			// back as "a]]>b".
			sb.append(s.substring(start, idx)).append("]]]]><![CDATA[>");
			// Skips the three characters of the matched "]]>" so that the next search starts after
			// it.
			start = idx + 3;
		}
		sb.append(s.substring(start));
		return sb.toString();
	}
	
	/**
	 * Ids handed out after a reset can repeat those of rooms that still exist.
	 */
	public static void resetRoomStaticData() {
		autoId = 0;
	}
	
	public boolean isLimbo() {
		return isLimbo;
	}
	
	public void setLimbo(boolean isLimbo) {
		this.isLimbo = isLimbo;
	}
}
