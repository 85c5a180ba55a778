/*
 * Runs a worker loop that takes queued client requests, reads each request's XML body and routes
 * it by its action attribute to handlers for login, room lists, joining and leaving rooms, chat,
 * data objects, user, room and buddy variables, buddy lists and admin messages. Handlers find the
 * sender by socket channel, build an XML reply with makeHeader and closeHeader, and pass it with a
 * list of recipient channels to the shared EventWriter. Many handlers also raise
 * InternalEventObject events through dispatchEvent so zone and room extensions can react. Several
 * public methods let other server code join, leave, log out or notify users directly. Most actions
 * run only when the sender's zone exists and has not disabled them, and anti-flood and bad-word
 * filters can warn a user and then schedule a kick.
 */
package it.ixnetec.smartfoxserver.controllers;

import it.ixnetec.smartfoxserver.EventWriter;
import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.admin.KickUser;
import it.ixnetec.smartfoxserver.crypto.SecretKeyGenerator;
import it.ixnetec.smartfoxserver.data.Buddy;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;
import it.ixnetec.smartfoxserver.exceptions.CreateRoomException;
import it.ixnetec.smartfoxserver.exceptions.JoinRoomException;
import it.ixnetec.smartfoxserver.exceptions.LoginException;
import it.ixnetec.smartfoxserver.extensions.AdminExtension;
import it.ixnetec.smartfoxserver.lib.ASObjectSerializer;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.BadWordsFilter;
import it.ixnetec.smartfoxserver.lib.ServerEvent;
import it.ixnetec.smartfoxserver.lib.SmartFoxLib;
import it.ixnetec.smartfoxserver.util.Attachment;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 * The event queue and the running flag used by run come from MessageHandler; this class supplies
 * the processing of each dequeued ServerEvent.
 */
public class SystemHandler extends MessageHandler {
	
	public final static String RINFO = "1E324DE657963702112756F06E7267169EC6562A6FD637AB3011F9F0522B96464CA2496B00E0FCA81F190A299D0F4DFA42AC1D81E1";
	
	// Client event labels
	public static final String EVENT_JOIN = "onJoinRoom";
	/**
	 * Zones can disable client events by these names; handlers pass them to isEventDisabled before
	 * sending the matching message, and a disabled event means that message is simply not sent.
	 */
	public static final String EVENT_USER_ENTER_ROOM = "onUserEnterRoom";
	public static final String EVENT_ROOM_ADDED = "onRoomAdded";
	public static final String EVENT_ROOM_DELETED = "onRoomDeleted";
	public static final String EVENT_SPECTATOR_SWITCHED = "onSpectatorSwitched";
	public static final String EVENT_USER_COUNT_CHANGE = "onUserCountChange";
	public static final String EVENT_USER_LEAVE_ROOM = "onUserLeaveRoom";
	public static final String EVENT_ROOM_LEFT = "onRoomLeft";
	public static final String EVENT_CREATE_ROOM_ERROR = "onRoomCreateError";
	public static final String EVENT_JOIN_ROOM_ERROR = "onJoinRoomError"; 
	public static final String EVENT_ROUND_TRIP = "onRoundTripResponse";
	public static final String EVENT_LOGOUT = "onLogout";
	
	// Administrative Messages
	public static final String MESSAGE_TYPE_MOD = "mod";
	/**
	 * sendAdminMessageToList appends "Msg" to these, so the reply action is modMsg for moderator
	 * messages and dmnMsg for the warnings and kick notices the server sends on its own.
	 */
	public static final String MESSAGE_TYPE_DMN = "dmn";
	
	//=== System Actions Names ===========================================================
	
	public static final String ACTION_JOIN = "joinRoom";
	/**
	 * These names are the keys passed to Zone.isSysActionDisabled through isValidRequest; they are
	 * not the wire actions processEvent matches, so for example the wire action getRmList is gated
	 * by the name getRoomList.
	 */
	public static final String ACTION_AUTOJOIN = "autoJoin";
	public static final String ACTION_ADD_BUDDY = "addBuddy";
	public static final String ACTION_CLEAR_BUDDYLIST = "clearBuddyList";
	public static final String ACTION_CREATE_ROOM = "createRoom";
	public static final String ACTION_GET_ROOMLIST = "getRoomList";
	public static final String ACTION_LEAVE_ROOM = "leaveRoom";
	public static final String ACTION_LOAD_BUDDYLIST = "loadBuddyList";
	public static final String ACTION_REMOVE_BUDDY = "removeBuddy";
	public static final String ACTION_ROUNDTRIP = "roundTripBench";
	public static final String ACTION_SEND_OBJECT = "sendObject";
	public static final String ACTION_SEND_OBJ2GROUP = "sendObjectToGroup";
	public static final String ACTION_SEND_PUBLIC_MSG = "sendPublicMessage";
	public static final String ACTION_SEND_PRIVATE_MSG = "sendPrivateMessage";
	public static final String ACTION_SET_ROOM_VARS = "setRoomVariables";
	public static final String ACTION_SET_USER_VARS = "setUserVariables";
	public static final String ACTION_SWITCH_SPECTATOR = "switchSpectator";
	public static final String ACTION_GET_BUDDY_ROOM = "getBuddyRoom";
	
	/**
	 * Server instance kept from construction; some methods call SmartFoxServer.getInstance()
	 * instead, and both are used for user and zone lookups.
	 */
	private SmartFoxServer sfs;
	/**
	 * Every reply goes out through this writer as a ServerEvent that carries the XML text, the
	 * originating channel or null, and the recipient channel list.
	 */
	private EventWriter eventWriter;
	
	public SystemHandler(SmartFoxServer sf, EventWriter ew) {
		super();
		sfs = sf;
		eventWriter = ew;
	}

	public void setupHandler() {
		// Nothing to do here
	}
	

	/**
	 * Loops while running is true and handles one event at a time; a null from deQueue is skipped.
	 * An interrupted wait is logged unless the server is shutting down, and the loop then goes on
	 * as long as running is still set.
	 */
	public void run() {
		running = true;
		ServerEvent event;
		
		while (running) {
			try {
				
				if ((event = eventQueue.deQueue())!=null) {
					processEvent(event);
				}
				
			}
			catch (InterruptedException e) {
				if (!SmartFoxServer.IS_SHUTTING_DOWN) {
					SmartFoxServer.log.warning("Problems during event processing > " + e);
				}
			}
		}
	}
	
	protected void processEvent() {
		// Nothing to do. We use method with base param
	}
	
	
	/**
	 * The sender's zone is resolved before the action is read, so for a channel with no logged-in
	 * user z stays null and isValidRequest refuses every gated action. Only login, delUser,
	 * modMsg, verChk, rndK, setBvars, zInfo and logout run without that zone check, and each of
	 * their handlers looks up the user itself where it needs one.
	 */
	protected void processEvent(ServerEvent event) {
		String action = null;
		
		try {
			IXMLElement bodyTag = ( (IXMLElement)event.getXmlMsg() );
			
			// Retrieve the sender and his Zone
			SocketChannel ch = event.getSenderChannel();
			User u = SmartFoxServer.getInstance().getUserByChannel(ch);
			Zone z = null;
			
			if (u != null) {
				z = SmartFoxServer.getInstance().getZone(u.getZone());
				
				// A logged-in user whose zone is inactive has the whole request dropped without
				// any reply.
				if (!z.isActive()) return; // Zone not available =====> EXIT
			}
			
			// A missing action attribute gives an empty string, which matches no branch and ends
			// in the refusal log below.
			action = bodyTag.getAttribute("action", "");
			// The r attribute must be numeric even for actions that ignore it: a missing or
			// non-numeric value makes parseInt throw before dispatch, and the request is only
			// logged as a bad room id.
			int fromRoom = Integer.parseInt( bodyTag.getAttribute("r", "") );
			
			
			/*==========================================*
			 *    ANALYZING REQUEST ACTION				*
			 *==========================================*
			 */
			
			if (action.equals("login")) {
				handleLoginRequest(bodyTag, event.getSenderChannel());
			}
			else if (action.equals("getRmList") && isValidRequest(z, ACTION_GET_ROOMLIST)) {
				handleGetRoomList(event.getSenderChannel());
			}
			else if (action.equals("autoJoin") && isValidRequest(z, ACTION_AUTOJOIN)) {
				// Joins user in the default Room
				autoJoinDefaultRoom(event.getSenderChannel());
			}
			else if (action.equals("delUser")) {
				notifyUserRemoval(bodyTag, fromRoom, event.getSenderChannel()); // Notifies the removal of a user
			}
			// Filtered requests
			else if (action.equals("pubMsg") && isValidRequest(z, ACTION_SEND_PUBLIC_MSG)) {
				handlePublicMessage(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("prvMsg") && isValidRequest(z, ACTION_SEND_PRIVATE_MSG)) {
				handlePrivateMessage(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("modMsg")) {
				handleModMessage(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals(ACTION_JOIN) && isValidRequest(z, ACTION_JOIN)) {
				handleJoinRequest(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("asObj") && isValidRequest(z, ACTION_SEND_OBJECT)) {
				handleASObject(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("asObjG") && isValidRequest(z, ACTION_SEND_OBJ2GROUP)) {
				handleASObjectToGroup(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("setUvars") && isValidRequest(z, ACTION_SET_USER_VARS)) {
				handleSetUserVariables(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("setRvars") && isValidRequest(z, ACTION_SET_ROOM_VARS)) {
				handleSetRoomVariables(bodyTag, fromRoom, event.getSenderChannel(), false);
			}
			else if (action.equals("createRoom") && isValidRequest(z, ACTION_CREATE_ROOM)) {
				handleCreateRoom(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals(ACTION_LEAVE_ROOM) && isValidRequest(z, ACTION_LEAVE_ROOM)) {
				handleLeaveRoom(bodyTag, fromRoom, event.getSenderChannel());
			}
			else if (action.equals("roundTrip") && isValidRequest(z, ACTION_ROUNDTRIP)) {
				handleRoundTripRequest(fromRoom, event.getSenderChannel());
			}
			else if (action.equals("verChk")) { // Check API version
				check_API_version(bodyTag, event.getSenderChannel());
			}
			else if (action.equals("swSpec") && isValidRequest(z, ACTION_SWITCH_SPECTATOR)) {
				handleSpectatorSwitch(fromRoom, event.getSenderChannel());
			}
			else if (action.equals("loadB") && isValidRequest(z, ACTION_LOAD_BUDDYLIST)){
				handleLoadBuddyList(event.getSenderChannel()); 
			}
			else if (action.equals("addB") && isValidRequest(z, ACTION_ADD_BUDDY)) {
				handleAddBuddy(bodyTag, event.getSenderChannel()); // Adds a new buddy
			}
			else if (action.equals("remB") && isValidRequest(z, ACTION_REMOVE_BUDDY)) {
				handleRemoveBuddy(bodyTag, event.getSenderChannel()); // Removes a buddy
			}
			else if (action.equals("clearB") && isValidRequest(z, ACTION_CLEAR_BUDDYLIST)) {
				handleClearBuddyList(event.getSenderChannel());
			}
			else if (action.equals("roomB") && isValidRequest(z, ACTION_GET_BUDDY_ROOM)) {
				handleGetBuddyRoom(bodyTag, event.getSenderChannel());
			}
			else if (action.equals("rndK")) {
				handleRandomKeyRequest(event.getSenderChannel());
			}
			else if (action.equals("setBvars")) {
				handleSetBuddyVars(bodyTag, event.getSenderChannel());
			}
			else if (action.equals("zInfo")) {
				handleZoneInfo(bodyTag, event.getSenderChannel());
			}
			else if (action.equals("logout")) {
				handleLogout(event.getSenderChannel(), true, true);
			}
			
			else {
				// Unknown actions and known ones whose zone check failed both end here and are
				// only logged at fine level.
				SmartFoxServer.log.fine("SystemHandler action refused: " + action + ", from: " + event.getSenderChannel().socket().getInetAddress().toString());
			}
		}
		catch (NumberFormatException nfe) {
			SmartFoxServer.log.warning("SysHandler -> Bad room id. Action: " + action + " >> " + nfe);
		}
		catch (Exception e) { 
			// Any other exception from a handler is caught here, so a single malformed request
			// does not end the run loop.
			SmartFoxServer.log.warning("Unexpected Exception: " + e);
			e.printStackTrace();
		}
	}
	
	// Check for restricted actions
	private boolean isValidRequest(Zone z, String action) {
		// Returns true only for a known zone that has not disabled the given action name; a null
		// zone, meaning the sender is not logged in, always gives false.
		if (z != null && !z.isSysActionDisabled(action)) return true;
		else return false;
	}
	
	/**
	 * Needs a login child with a z attribute and nick and pword children; a missing one causes a
	 * NullPointerException that is caught and logged below. Checks run in order: unknown zone
	 * exits with no reply, then the ban check, then zone capacity, then either the zone's custom
	 * login or defaultLogin.
	 */
	private void handleLoginRequest(IXMLElement xml, SocketChannel ch) {
		try {
			xml = xml.getFirstChildNamed("login");
			String zone = xml.getAttribute("z", "");
			String nick = xml.getFirstChildNamed("nick").getContent();
			String pass = xml.getFirstChildNamed("pword").getContent();
			if (pass==null) pass = "";
	
			Zone z = SmartFoxServer.getInstance().getZone(zone);
			
			// =======> Zone not available, EXIT
			if (z==null) return;
			
//			 Clean up user name from bad chars like panagram & others
			int nameMaxLen = z.getMaxUserNameLen();
			// The nick is cleaned of the zone's forbidden characters and cut to its maximum length
			// before the ban check, so the ban check and login both see the cleaned name.
			nick = SmartFoxLib.cleanUpString(nick, z.userNameAvoidChars, nameMaxLen);
			
			// Check for banned users
			if ( SmartFoxServer.getInstance().isBanned(nick, ch) ) {
				StringBuffer response = makeHeader("sys", 0, "logKO");
				response.append("<login e='" + SmartFoxServer.BANNED_LOGIN_MESSAGE + "'/>");
				response.append(closeHeader());
				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
				
				// Exit
				return;
			}
			
			if (z.isThereRoom()) {
				
				// With custom login nothing is sent here; the loginRequest event carries zone,
				// nick, password and the channel object, and whatever handles that event has to
				// answer the client.
				if (z.hasCustomLogin()) {
					// Custom login is handled by the zone extensions
					InternalEventObject ioe = new InternalEventObject("loginRequest");
					ioe.addParam("zone", zone);
					ioe.addParam("nick", nick);
					ioe.addParam("pass", pass);
					ioe.addObject("chan", ch);
					dispatchEvent(ioe, zone, null);
				}
				else {
					defaultLogin(nick, pass, zone, ch);
				}
			}
			else {
				StringBuffer response = makeHeader("sys", 0, "logKO");
				response.append("<login e='" + "Sorry, this zone is full!" + "'/>");
				response.append(closeHeader());
				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
			}
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
			SmartFoxServer.log.warning("SystemHandler: Invalid login request > " + npe);
		}
	}
	
	// Manages user logout
	public void handleLogout(SocketChannel ch, boolean fireClientEvt, boolean fireInternalEvt) {
		// Does nothing for a channel with no user. fireInternalEvt is handed to logOutUser, while
		// fireClientEvt together with the zone's onLogout setting decides whether the requester
		// gets the logout reply, which is sent only after logOutUser has run.
		User requester = sfs.getUserByChannel(ch);
		if (requester!=null) {
			// The zone is taken from the requester before logOutUser runs, and its event settings
			// are read afterwards to decide on the reply.
			Zone z = sfs.getZone(requester.getZone());
			sfs.logOutUser(requester, fireInternalEvt);
			StringBuffer response = makeHeader("sys", 0, "logout");
			response.append(closeHeader());
			
			// Notify user who requested LOGOUT
			if ( !z.isEventDisabled(EVENT_LOGOUT) && fireClientEvt ) {
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
			}
		}
	}
	
	// Checks that the client is using the correct API version
	private void check_API_version(IXMLElement node, SocketChannel ch) {
		// Replies apiOK when the v attribute of the ver child is at least
		// SmartFoxServer.apiMinVersion, so with a minimum of 5, v='5' passes and v='4' gets apiKO
		// plus a warning. A request with no ver child gets no reply at all, and a non-numeric
		// version is caught and only logged.
		node = node.getFirstChildNamed("ver");
		try {
			if (node!=null) {
				int apiVersion = Integer.parseInt(node.getAttribute("v", ""));
				StringBuffer response;
				
				// Check client API
				if (apiVersion >= SmartFoxServer.apiMinVersion) {
					response = makeHeader("sys", 0, "apiOK");
					response.append(closeHeader());
				}
				else {
					response = makeHeader("sys", 0, "apiKO");
					response.append(closeHeader());
					SmartFoxServer.log.warning("Client from ip: " + ch.socket().getInetAddress().toString() + " was refused because API are obsolete.");
				}
				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
			}	
		}
		catch (Exception e) {
			SmartFoxServer.log.warning("Client from ip: " + getUserIp(ch) + " is trying to connect with an unrecognized API version");
		}
	}
	
	/**
	 * Always sends exactly one reply to the channel: logOK with the name, user id and moderator
	 * flag, or logKO carrying the LoginException text. An empty nick is refused unless the zone
	 * allows empty names, in which case a guest name from the server is used and reported back in
	 * logOK.
	 */
	public void defaultLogin(String nick, String pass, String zone, SocketChannel ch) {
		
		boolean success = false; /// Login result indicator
		Zone z = SmartFoxServer.getInstance().getZone(zone);
		StringBuffer response;
		
		try {
			if (!z.getEmptyNames() && nick.equals("")) {
				throw new LoginException("You should provide a non empty user name!");
			}
			// Puts a Guest Name
			else if (nick.equals("")) {
				nick = sfs.getGuestName();
			}
		
			// A LoginException thrown by canLogin skips the logOK branch and is turned into the
			// logKO reply below.
			User me = sfs.canLogin(nick, pass, ch, zone);
			
			response = makeHeader("sys", 0, "logOK");
			response.append("<login n='" + nick + "' id='" + me.getUserId() + "' mod='" + (me.isModerator() ? "1" : "0") + "'/>");
			response.append(closeHeader());
			
			success = true;
		}
		catch (LoginException le) {
			response = makeHeader("sys", 0, "logKO");
			response.append("<login e='" + le.getMessage() + "'/>");
			response.append(closeHeader());
		}
		
		LinkedList recipients = new LinkedList();
		recipients.add(ch);
		
		eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
	}
	
	/**
	 * Public entry for other server code; it goes through the same path as a client getRmList
	 * request, including the non-logged-user warning.
	 */
	public void requestRoomList(SocketChannel sc) {
		handleGetRoomList(sc);
	}
	 
	/**
	 * Sends the requester one rmList message with an rm element per room in the zone. A public,
	 * permanent, non-game room with id 7, 3 of 20 users and no spectators starts as rm id='7'
	 * priv='0' temp='0' game='0' ucnt='3' maxu='20' maxs='0'. The spectator count is added only
	 * for game rooms, the lmb flag only for limbo rooms, and room variables only when the zone
	 * enables them on the room list.
	 */
	private void handleGetRoomList(SocketChannel ch) {
		User u = sfs.getUserByChannel(ch);
		
		if (u != null) {
			Zone z = sfs.getZone(u.getZone());
			LinkedList rl = z.getRoomList();
			Iterator it1 = rl.iterator();
			Room r;
			
			StringBuffer response = makeHeader("sys", 0, "rmList");
			response.append("<rmList>");
			
			while (it1.hasNext()) {
				r = (Room)it1.next();
				response.append("<rm id='" + r.getId());
				response.append("' priv='" + (r.isPrivate() ? "1" : "0"));
				response.append("' temp='" + (r.isTemp() ? "1" : "0"));
				response.append("' game='" + (r.isGame() ? "1": "0"));
				response.append("' ucnt='" + r.getUserCount());
				if (r.isLimbo()) response.append("' lmb='" + (r.isLimbo() ? "1" : "0"));
				if (r.isGame()) response.append("' scnt='" + r.getSpectatorCount());
				response.append("' maxu='" + r.getMaxUsers());
				response.append("' maxs='" + r.getMaxSpectator());
				response.append("'>");
				response.append("<n><![CDATA["+r.getName()+"]]></n>");
				
				if (z.getVarsOnRoomList()) response.append(r.getXmlVarList());
				response.append("</rm>");
			}
			
			response.append("</rmList>");
			response.append(closeHeader());
			
			LinkedList recipients = new LinkedList();
			recipients.add(ch);
			
			// Room List is sent back only to the requestor
			eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
		}
		else {
			SmartFoxServer.log.warning("Room list was requested by a non logged user! IP: " + getUserIp(ch));
		}
	}
	
	/**
	 * Needs a room child with numeric id, leave and old attributes, plus optional spec and pwd; a
	 * non-numeric id, leave or old is caught and logged as bad arguments, so all three must always
	 * be sent. The player index held in the old room is read before the transaction so the later
	 * userExit event can report it.
	 */
	private void handleJoinRequest(IXMLElement xml, int fromRoom, SocketChannel ch) {
		xml = xml.getFirstChildNamed("room");
		User u = sfs.getUserByChannel(ch);
		
		if (u != null && xml!=null) {
			try {
				boolean isSpectator = false;
				int newRoom = Integer.parseInt( xml.getAttribute("id", "") );
				String spec = xml.getAttribute("spec", "");
				// Only spec='1' makes the user join as a spectator; any other value, or none,
				// joins as a player.
				if (spec.equals("1")) isSpectator = true;
                int leaveRoom = Integer.parseInt( xml.getAttribute("leave", "") );
                int oldRoom = Integer.parseInt( xml.getAttribute("old", "") );
                String pword = xml.getAttribute("pwd", "");
                Zone z = sfs.getZone(u.getZone());
                Room r = z.getRoom(oldRoom);
                int oldRoomPlayerIndex = 0;
                if (r != null) {
                    oldRoomPlayerIndex = u.getPlayerIndex(r);
                }
                startJoinTransaction(u, r, z, newRoom, leaveRoom, oldRoomPlayerIndex, pword, isSpectator, true);
			}
			catch (NumberFormatException e) {
				SmartFoxServer.log.warning("Bad arguments in JoinRoom Request > "+u.getName());
			}
            catch (Exception e) {
			    e.printStackTrace();
				SmartFoxServer.log.warning("Generic exception in JoinRoom Request > "+u.getName()+" - "+e);
			}
		}
		else {
			SmartFoxServer.log.warning("A non logged user is requesting a joinRoom " + getUserIp(ch));
		}
	}
	
    // attempt to join a room, then leave the previous room
    public boolean startJoinTransaction(User u, Room r, Zone z, int newRoom, int leaveRoom, int oldRoomPlayerIndex, String pword, boolean isSpectator, boolean broadcast) {
        // Joins the new room first and leaves the old one only when that join succeeded and
        // leaveRoom is positive, so a failed join never costs the user the room he is in. On
        // success the new room's user count is updated whether or not an old room was left.
        boolean success = joinRoom(newRoom, u.getChannel(), pword, isSpectator, broadcast);
        if (success) {
            if (leaveRoom > 0 && r!=null) {
                // Here the user is removed before the userExit event is raised, and the old room
                // is then checked for deletion in case it is temporary and now empty.
                r.removeUser(u, true, true);
                broadcastUserRemoved(u, r, oldRoomPlayerIndex);
                checkEmptyRoom(r, u); // Clean up if the room is temporary			
            }
            z.getRoom(newRoom).updateUserCount();
        }
        return success;
    }
	
	// Checks if a Room is empty and if it's a temporary Room it removes it
	private void checkEmptyRoom(Room r, User u) {
		// Acts only on temporary rooms that have no users left. A non-game temporary room is
		// deleted only when its creator channel no longer maps to a logged-in user, so it survives
		// while the creator is online; a game room is deleted whoever created it.
		if (r.howManyUsers()<1 && r.isTemp()) {
			if (!r.isGame()) {
				// The u parameter is reused to hold the creator found from the room's creator
				// channel.
				u = sfs.getUserByChannel(r.getCreator());
				if (u==null) {
					SmartFoxServer.getInstance().getZone(r.getZone()).removeRoom(r, false);
					SmartFoxServer.log.info("Dynamic Room Deleted: " + r.getName());
				}
			}
			else { // Remove Game Room no matter who the creator was!
				SmartFoxServer.getInstance().getZone(r.getZone()).removeRoom(r, false);
				SmartFoxServer.log.info("Game Room Deleted: " + r.getName());
			}
		}
	}
	
	// Joins a user in a room
	private boolean joinRoom(int roomId, SocketChannel ch, String password, boolean isSpectator, boolean broadcast) {
		// Returns true only when Room.join succeeds. With broadcast set, the joiner gets joinOK
		// with its player index, the room variables and the user list, or joinKO with the error,
		// and others in a non-limbo room get uER; with broadcast off no client message is sent.
		// Every successful join raises the userJoin internal event for the zone and room.
		StringBuffer response = new StringBuffer();
		boolean success = false;
		
		User u = sfs.getUserByChannel(ch);
		if (u != null) {
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			try {
				if (r==null) {

					SmartFoxServer.log.warning("User trying to join non existent room (" + roomId + ")! User: " + u.getName() +", IP: " + getUserIp(u.getChannel()));
					// A missing room is turned into a JoinRoomException so it takes the same
					// joinKO path as errors thrown by Room.join.
					throw new JoinRoomException("Room does not exist or was just deleted (id=" + roomId + ")");
				}
				// Try to join the room
				r.join(u, password, isSpectator);
				success = true;
				
				if (broadcast) {
					response = makeHeader("sys", roomId, "joinOK");
					response.append("<pid id='"+ u.getPlayerIndex(r) +"'/>");
					response.append(r.getXmlVarList());
					response.append("<uLs r='" + roomId + "'>");
					// In a limbo room the user list element is left empty and, below, no uER is
					// sent, so members of the room are not listed.
					if (!r.isLimbo()) response.append(r.getXmlUserList());
					response.append("</uLs>");
					
					if (!z.isEventDisabled(EVENT_USER_ENTER_ROOM) && !r.isLimbo()) {
						StringBuffer broadcastMsg = makeHeader("sys", roomId, "uER");
						broadcastMsg.append("<u i ='" + u.getUserId());
						broadcastMsg.append("' m='" + (u.isModerator() ? "1" : "0"));
						if (r.isGame()) {
							broadcastMsg.append("' s='" + (u.isSpectator() ? "1" : "0"));
							broadcastMsg.append("' p='" + u.getPlayerIndex());
						}
						broadcastMsg.append("'>");
						broadcastMsg.append("<n><![CDATA[");
						broadcastMsg.append( u.getName() );
						broadcastMsg.append("]]></n>");
						broadcastMsg.append( u.getXmlVarList() );
						broadcastMsg.append("</u>");
						broadcastMsg.append(closeHeader());
						
						// The uER message goes to a new list built from the room's channels with
						// the joiner's channel taken out, so everyone else in the room is told and
						// the joiner is not.
						LinkedList allButMe = new LinkedList(r.getChannellList());
						allButMe.remove(ch);
						
						// To others
						eventWriter.handleEvent( new ServerEvent(broadcastMsg.toString(), ch, allButMe) );					
					}
				}
			}
			
			catch (JoinRoomException jre) {
				if (broadcast) {
					response = makeHeader("sys", 0, "joinKO");
					response.append( "<error msg='" + jre.getMessage() + "' />" );
				}
				SmartFoxServer.log.info("Room Join Error: " + jre.getMessage() + ", User: " + u.getName() + ", IP: " + u.getIpAddress());
			}
			
			// Send only when broadcasting
			if (broadcast) {
				// closeHeader is appended here once for both the joinOK and the joinKO body.
				response.append(closeHeader());
				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				
				// To me, unless the join event is disabled for the zone
				if (!z.isEventDisabled(EVENT_JOIN)) {
					eventWriter.handleEvent( new ServerEvent(response.toString(), ch, recipients) );
				}
			}
			
			// Broadcast an internal event!
			if (success) {
				InternalEventObject ioe = new InternalEventObject("userJoin");
				ioe.addParam("zone", u.getZone());
				ioe.addObject("user", u);
				ioe.addObject("room", r);
				ioe.addParam("uid", String.valueOf(u.getUserId()));
				
				ioe.addParam("roomName", r.getName());
				ioe.addParam("roomId", String.valueOf(r.getId()));
				ioe.addParam("roomIsGame", String.valueOf(r.isGame())); // true if the room has the game flag on
				
				dispatchEvent(ioe, u.getZone(), r.getName());
			}
		}
		else {
			SmartFoxServer.log.warning("Non logged user trying to join a room. IP:" + getUserIp(ch));
		}
		
		return success;
	}
	
	private void autoJoinDefaultRoom(SocketChannel ch) {
		User u = sfs.getUserByChannel(ch); 
		if (u != null) {
			Zone z = sfs.getZone(u.getZone());
			
			// No join is attempted when the zone's auto-join id is -1 or lower; the user count
			// update below still runs whenever a room with that id exists, whether or not the join
			// succeeded.
			int autoId = z.getAutoJoinRoom();
			
			// Only send a join message if I have a room to join to!
			if (autoId > -1) joinRoom(autoId, ch, "", false, true);
			
			// Update the user count of the room
			// so that other users know at least how many are in the room
			Room r = z.getRoom(autoId);
			if (r != null) r.updateUserCount();
		}
		else {
			SmartFoxServer.log.warning("Non logged user requested autojoin. IP: " + getUserIp(ch) );
		}
	}
	
	private void notifyUserRemoval(IXMLElement xml, int roomId, SocketChannel ch) {
		// Only an administrator or a moderator may announce that a user has gone
		User sender = sfs.getUserByChannel(ch);
		// Only a logged-in admin or moderator may announce a departure; anyone else is ignored
		// without a reply.
		if (sender == null || !(sender.isAdmin() || sender.isModerator())) return;

		xml = xml.getFirstChildNamed("user");
		try {
			int uid = Integer.parseInt( xml.getAttribute("id", "") );
			Zone z = sfs.getZone( xml.getAttribute("z", "") );
			Room r = z.getRoom(roomId);
			
			// Block request if room is in Limbo or User Event is disabled
			if (r!=null && !r.isLimbo() && !z.isEventDisabled(EVENT_USER_LEAVE_ROOM) && r.howManyUsers()>0)
			{
		      	// userGone goes to every channel of the room, but only when the room exists, is
		      	// not in limbo, still has users and the zone has not disabled onUserLeaveRoom.
		      	StringBuffer response = makeHeader("sys", roomId, "userGone");
		      	response.append( new StringBuffer("<user id='" + uid + "' />") ).append(closeHeader());
		      	eventWriter.handleEvent( new ServerEvent(response.toString(), null, new LinkedList(r.getChannellList()) ) );
		
			}
		}
		catch (NumberFormatException nfe) {
            SmartFoxServer.log.warning("Error occurred while removing user, bad usrID = " + xml.getAttribute("id", ""));
        }
	}
	
	// Overloaded method used by internal methods
	public void notifyUserRemoval(int uid, int roomId, String zoneName) {
		// Same checks and message as the client version, for server code that already knows the
		// user id, room id and zone name.
		try {
			Zone z = sfs.getZone(zoneName);
			Room r = z.getRoom(roomId);
			
			// Block request if room is in Limbo or User Event is disabled
			if (r!=null && !r.isLimbo() && !z.isEventDisabled(EVENT_USER_LEAVE_ROOM) && r.howManyUsers()>0)
			{
		      	StringBuffer response = makeHeader("sys", roomId, "userGone");
		      	response.append( "<user id='"+uid+"' />" ).append(closeHeader());
		      	eventWriter.handleEvent( new ServerEvent(response.toString(), null, new LinkedList(r.getChannellList()) ) );
			}
		}
		catch (NumberFormatException nfe) {
            SmartFoxServer.log.warning("Error occurred while removing user, bad usrID");
        }
	}
	
	// Only send a room deletion message if the event is enabled
	public void notifyRoomDeleted(Zone z, int roomId) {
		// The roomDel message is written by hand in the makeHeader shape but without an r
		// attribute, and goes to every user in the zone.
		if (!z.isEventDisabled(EVENT_ROOM_DELETED)) {
			StringBuffer sb = new StringBuffer("<msg t='sys'><body action='roomDel'><rm id='");
			sb.append(roomId ).append("'/></body></msg>");
			eventWriter.handleEvent( new ServerEvent(sb.toString(), null, z.getAllUsersInZone()) );
		}
	}

	/**
	 * Checks run in order: the txt content and the sender must exist, the room must not be in
	 * limbo, the sender must be in the room, then the flood and bad-word filters run and only then
	 * is the message delivered. The flood filter may warn or schedule a kick, but it does not stop
	 * the current message.
	 */
	private void handlePublicMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		xml = xml.getFirstChildNamed("txt");
		String txtmsg = xml.getContent();
		
		User u = sfs.getUserByChannel(ch);
		if (u!=null && txtmsg!=null) {
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			if ((r!=null && r.isLimbo()) ) return;
			// A sender who is not in the given room is refused here without a reply.
			if ( !u.isInRoom(roomId) ) return;
			
			// === ANTI FLOOD ===//
			if (SmartFoxServer.ANTIFLOOD_ACTIVE) applyFloodFilter(txtmsg, u);
			else u.updateMessageTime();
			
			// Partial direct implementation of badwords filter
			if (SmartFoxServer.BADWORDS_ACTIVE) {
				txtmsg = applyBadWordFilter(txtmsg, u);
				// If the resulting message is empty, then it contains bad words and it was not possible to replace them!
				if (txtmsg.equals("")) return;
			}
					
			// Broadcast an internal event!
			if (r != null) {
				// Dispatch event only if enabled to the Zone
				if (z.isPubMsgInternalEventEnabled()) {
					// When the zone enables the internal pubMsg event this handler sends nothing
					// to clients itself and only raises that event; otherwise the message goes
					// straight to the room below.
					broadcastPublicMessage(z, r, u, txtmsg);
				}
				else { // otherwise send manually
					dispatchPublicMessage(txtmsg, r, u);
				}
			}
			else {
				SmartFoxServer.log.warning("Public Message Request for non-existent room. User: " + u.getName() +", IP: " + getUserIp(u.getChannel()));
			}
		}
		else {
			SmartFoxServer.log.warning("Non logged user trying to send public message. IP: " + getUserIp(ch));
		}
	}
	
	/**
	 * Sends pubMsg to every channel in the room, the sender included, with the sender's id and the
	 * text escaped for its CDATA block.
	 */
	public void dispatchPublicMessage(String msg, Room r, User u) {
		StringBuffer response = makeHeader("sys", r.getId(), "pubMsg");
      	response.append("<user id='"+u.getUserId()+"' />");
      	response.append("<txt><![CDATA["+ Room.escapeCdata(msg) +"]]></txt>").append(closeHeader());
      	eventWriter.handleEvent( new ServerEvent(response.toString(), u.getChannel(), new LinkedList(r.getChannellList()) ) );
	}
	
	/**
	 * The rcp attribute defaults to -1, which is treated as no recipient and refused first; a
	 * non-numeric rcp throws NumberFormatException up to processEvent. Unlike public messages
	 * there is no limbo or room membership check, but the room id must still name an existing
	 * room.
	 */
	private void handlePrivateMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		xml = xml.getFirstChildNamed("txt");
		int recipientId = Integer.parseInt(xml.getAttribute("rcp", "-1"));

		if (recipientId == -1) {
			SmartFoxServer.log.warning("Bad recipient ID for private message! IP: " + getUserIp(ch));
			return; // Wrong private message request, return.
		}
		
		String txtmsg = xml.getContent();

		User u = sfs.getUserByChannel(ch);
		// get method takes Integer type param
		User rec_u = sfs.getUserById(new Integer(recipientId));
		
		// The recipient may be null here when that id is not online; that case is handled below.
		if (u!=null && txtmsg!=null) {
			
			// ANTI FLOOD //
			if (SmartFoxServer.ANTIFLOOD_ACTIVE) applyFloodFilter(txtmsg, u);
			else u.updateMessageTime();
			
			// Partial direct implementation of badwords filter
			if (SmartFoxServer.BADWORDS_ACTIVE) {
				txtmsg = applyBadWordFilter(txtmsg, u);
				// If the resulting message is empty, then it contains bad words and it was not possible to replace them!
				if (txtmsg.equals("")) return;
			}
			
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			// Broadcast an internal event!
			if (r != null) {
				if (z.isPrivMsgInternalEventEnabled()) {
					broadcastPrivateMessage(z, r, u, rec_u, txtmsg);
				}
				else {
					// Send private message to recipient
					if (rec_u == null && SmartFoxServer.PM_MISSING_RECIPIENT_ALERT) {
						// With the missing-recipient alert enabled, an unknown recipient means the
						// sender gets back a prvMsg from user id -1 whose text starts with -1| and
						// names the recipient id, and the original text is not sent.
						StringBuffer response = makeHeader("sys", roomId, "prvMsg");
						response.append("<user id='-1"+"' />");
				      	response.append( "<txt><![CDATA[-1|Private message missing recipient with id:" + String.valueOf(recipientId) + "]]></txt>")
				      	.append(closeHeader());
				      	
				      	LinkedList ll = new LinkedList();
				      	ll.add(u.getChannel());
				      	eventWriter.handleEvent( new ServerEvent(response.toString(), null, ll ));
				      	return;
					}else
						dispatchPrivateMessage(r, u, rec_u, txtmsg);
				}
			}
			else {
				SmartFoxServer.log.warning("Private Message Request from non-existent room. User: " + u.getName() +", IP: " + getUserIp(u.getChannel()));
			}
		}
		else {
			SmartFoxServer.log.warning("Non logged user trying to send a private message. IP: " + getUserIp(ch));
		}
	}
	
	/**
	 * Sends prvMsg to the recipient when there is one and always back to the sender, so both see
	 * the same text; with a null recipient only the sender gets it.
	 */
	public void dispatchPrivateMessage(Room room, User sender, User recipient, String message) {
      	StringBuffer response = makeHeader("sys", room.getId(), "prvMsg");
      	
      	response.append("<user id='"+sender.getUserId()+"' />");
      	response.append("<txt><![CDATA["+Room.escapeCdata(message)+"]]></txt>").append(closeHeader());
      	
      	// The origin channel given to the ServerEvent is the sender's.
      	SocketChannel recipientChannel = sender.getChannel();
      	
      	LinkedList ll = new LinkedList();
      	if (recipient != null) ll.add(recipient.getChannel());
      	ll.add(sender.getChannel());
      	
      	eventWriter.handleEvent( new ServerEvent(response.toString(), recipientChannel, ll ));

	}
	
	private void handleModMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);		
		if (u == null) return;
		Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
		
	  	xml = xml.getFirstChildNamed("txt");
	  	// The t attribute picks the target: z for the sender's own zone, r (the default) for a
	  	// room id, u for a user id; any other value sends nothing. The id attribute is parsed only
	  	// for r and u.
	  	String type = xml.getAttribute("t", "r");
	  	String id = xml.getAttribute("id", "");
	  	String message = xml.getContent();
	  	if (message==null) return;
	  	if (message.length()<=0) return;
	  	
	  	// Empty text was already dropped above; the admin or moderator check happens inside
	  	// sendAdminMessage, so messages from ordinary users are ignored without a reply.
	  	if (type.equals("z")) {
	  		sendAdminMessage(u, message, z, MESSAGE_TYPE_MOD);
	  	}
	  	else {
	  		try {
	  			int theId = Integer.parseInt(id);
	  			
				if (type.equals("r")) {
					Room r = z.getRoom(theId);
					if (r!=null) {
						sendAdminMessage(u, message, r, MESSAGE_TYPE_MOD);	
					}
				}
				else if (type.equals("u")) {
					// get method takes Integer type param
					User recipient = SmartFoxServer.getInstance().getUserById(new Integer(theId));
					sendAdminMessage(u, message, recipient, MESSAGE_TYPE_MOD);
				}
	  		}
	  		catch (NumberFormatException nfe) {
	  			SmartFoxServer.log.warning("Mod Message failed: bad id");
	  		}
	  	}
	}
	
	// Used to send internal Admin Messages like mod messages & others
	// Two methods are provided so that an administrative message can be automatically sent
	// without a warning raising for a null user
	public void sendAdminMessage(User sender, String message, User recipient, String msgType) {
		// Needs both users and a sender who is admin or moderator; otherwise nothing is sent.
		if ( sender!=null && recipient!=null && (sender.isAdmin() || sender.isModerator()) ) {
      		LinkedList ll = new LinkedList();
      		ll.add(recipient.getChannel());
      		sendAdminMessageToList(sender, message, ll, msgType);
		}
	}
	
	// Sends an admin message to a user, using the recipient as sender
	public void sendAdminMessage(String message, User recipient, String msgType) {
		// Has no permission check and sends the text as if it came from the recipient himself; the
		// anti-flood and bad-word filters use it for their warnings and kick notices.
		if (recipient!=null) {
			LinkedList ll = new LinkedList();
			ll.add(recipient.getChannel());
			sendAdminMessageToList(recipient, message, ll, msgType);
		}
	}
	
	// Send admin msg to Rooms
	public void sendAdminMessage(User sender, String message, Room recipient, String msgType) {
		// Sender admin rules
		if (sender.isAdmin() || sender.isModerator() ) {
			// Reaches every channel of the room; the room must not be null because its channel
			// list is read directly, which handleModMessage ensures.
			LinkedList ll = recipient.getChannellList();
			sendAdminMessageToList(sender, message, ll, msgType);
		}
	}
	
	// Send admin msg to Zones
	public void sendAdminMessage(User sender, String message, Zone recipient, String msgType) {
		// Sender admin rules
		if (sender.isAdmin() || sender.isModerator() ) {
			// Reaches every channel in the zone, again only for an admin or moderator sender.
			LinkedList ll = recipient.getChannelList();
			sendAdminMessageToList(sender, message, ll, msgType);
		}
	}
	
	// Send admin msg to Server
	public void sendAdminMessage(User sender, String message, String msgType) {
		// Sender admin rules
		if (sender.isAdmin() || sender.isModerator() ) {
			// Reaches every user on the server through the global user list.
			sendAdminMessageToList(sender, message, SmartFoxServer.getInstance().getGlobalUserList(), msgType);
		}
	}
	
	/**
	 * The action is type plus Msg, so mod gives modMsg and dmn gives dmnMsg; the body carries the
	 * sender's user id and the CDATA-escaped text, and r is always 0.
	 */
	private void sendAdminMessageToList(User sender, String message, LinkedList recipients, String type) {
		// Broadcast mod message to all
      	StringBuffer response = makeHeader("sys", 0, type + "Msg");
      	
      	response.append("<user id='"+sender.getUserId()+"' />");
      	response.append("<txt><![CDATA["+Room.escapeCdata(message)+"]]></txt>").append(closeHeader());
      	eventWriter.handleEvent( new ServerEvent(response.toString(), (sender!=null ? sender.getChannel() : null), recipients ));
	}
	
	/**
	 * Relays the message content unparsed, only CDATA-escaped, as a dataObj to the others in the
	 * room, tagged with the sender's id; the sender must be in that room and the room must exist.
	 */
	private void handleASObject(IXMLElement xml, int roomId, SocketChannel ch) {
		User u = sfs.getUserByChannel(ch);
		
		if (u != null) {
			if ( !u.isInRoom(roomId) ) return;
			
			u.updateMessageTime();
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			if (r != null) {
				StringBuffer response = makeHeader("sys", roomId, "dataObj");
		      	response.append("<user id='"+u.getUserId()+"' />");
		      	response.append("<dataObj><![CDATA["+ Room.escapeCdata(xml.getContent()) +"]]></dataObj>").append(closeHeader());
		      	LinkedList allButMe = r.getChannellList();
		      	allButMe.remove(ch);
		      	eventWriter.handleEvent( new ServerEvent(response.toString(), ch, allButMe ));
			}
			else {
				SmartFoxServer.log.warning("Object Message Request for non-existent room. IP: " + getUserIp(ch));
			}
		}
		else {
			SmartFoxServer.log.warning("Non logged user trying to send an object. IP: " + getUserIp(ch));
		}
	}
	
	/**
	 * The serialized object must hold a _$$_ field with a comma-separated list of target user ids;
	 * that field is removed and the object serialized again before sending. For _$$_ = 3,x,9 with
	 * user 9 offline only user 3 receives it, since non-numeric and offline ids are skipped, and
	 * if no target remains nothing is sent. Targets are not checked against the room.
	 */
	private void handleASObjectToGroup(IXMLElement xml, int roomId, SocketChannel ch) {
		User u = sfs.getUserByChannel(ch);
		
		if (u != null) {
			if ( !u.isInRoom(roomId) ) return;
			
			u.updateMessageTime();
			sfs.getZone(u.getZone());
			String dataObj = xml.getContent();
			
			if (dataObj != null) {
				// Find the users by ids in the _$$_ string
				// add their channels to the ll and send the message
				// If no users are found, then the message is not sent!
				ActionscriptObject aso = ASObjectSerializer.deserialize(dataObj);
				String[] toList = aso.getString("_$$_").split(",");
				aso.removeElement("_$$_");
				dataObj = ASObjectSerializer.serialize(aso);

				LinkedList ll = new LinkedList();

			
				for (int i=0; i<toList.length; i++) {
					try {
						Integer id = new Integer(toList[i]);
						User usr = SmartFoxServer.getInstance().getUserById(id);
						if (usr!=null) ll.add(usr.getChannel());
					}
					catch (NumberFormatException nfe) {
						// Invalid ids are skipped
					}
				}
				
				if (ll.size()>0) {
					StringBuffer response = makeHeader("sys", roomId, "dataObj");
			      	response.append("<user id='"+u.getUserId()+"' />");
			      	response.append("<dataObj><![CDATA["+ Room.escapeCdata(dataObj) +"]]></dataObj>").append(closeHeader());
			      	eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ));
				}
			}
		}
		else {
			SmartFoxServer.log.warning("Non logged user is trying to send an object. IP: " + getUserIp(ch));
		}
	}
	
	/**
	 * Applies each var child (n name, t type, content value) to the user, where t='x' deletes, and
	 * gathers the resulting XML into one vars block. That block is sent as uVarsUpdate to each
	 * non-limbo room the user is in, each time to all members except the user, so the user gets no
	 * echo.
	 */
	private void handleSetUserVariables(IXMLElement xml, int roomId, SocketChannel ch) {
		xml = xml.getFirstChildNamed("vars");
		
		User u = sfs.getUserByChannel(ch);
		
		if (u != null) {
			u.updateMessageTime();
			Zone z = sfs.getZone(u.getZone());

			StringBuffer response = new StringBuffer("<vars>");
			Enumeration varNodes = xml.enumerateChildren();
			
			// Build the updated var nodes
			while (varNodes.hasMoreElements()) {
				IXMLElement var = (IXMLElement)varNodes.nextElement();
				String vName = var.getAttribute("n", "");
				String vType = var.getAttribute("t", "");
				String vValue = var.getContent();
				// setUserVariable returns an empty string when the user refused the value, so such
				// vars add nothing to the block.
				response.append( setUserVariable(vName, vType, vValue, u) );
			}
			
			response.append("</vars>");
		    
			// Build event message
			// to all rooms connected
			int[] roomIds = u.getRoomsConnected();
			// Each room gets its own message so its r attribute matches that room's id.
			for (int i=0; i<roomIds.length; i++) {
				Room r = z.getRoom(roomIds[i]);
				if (r!=null && !r.isLimbo()) {
					LinkedList allButMe = new LinkedList(r.getChannellList());
			      	allButMe.remove( u.getChannel() );

			      	StringBuffer message = makeHeader("sys", roomIds[i], "uVarsUpdate");
					message.append( "<user id='"+u.getUserId()+"' />" );
					message.append( response ).append(closeHeader());
					eventWriter.handleEvent( new ServerEvent(message.toString(), u.getChannel(), allButMe ));
				}
			}
		}
	}
	
	//=========================================================================
	// Buddy List method to manage Buddy Variables
	//=========================================================================
	private void handleSetBuddyVars(IXMLElement xml, SocketChannel sc)  {
		// Runs only for zones with a buddy list. Variables are written while holding the lock on
		// the user's buddyVariables map; names already stored can always be overwritten, but the
		// loop stops at the first new name once the map holds the zone limit, or at once if the
		// limit is 0 or less.
		String vName;
		String vValue;
		
		xml = xml.getFirstChildNamed("vars");
		User u = sfs.getUserByChannel(sc);

		if (u != null) {
			u.updateMessageTime();
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			if (z.hasBuddyList())
			{
				int c = 0; // variable counter
				
				Enumeration varNodes = xml.enumerateChildren();
				
				int limit = z.getBuddyManager().getMaxBuddyVars();
				
				synchronized (u.buddyVariables) {
					while (varNodes.hasMoreElements()) {
						IXMLElement var = (IXMLElement)varNodes.nextElement();
						vName = var.getAttribute("n", "");
						vValue = var.getContent();
						SmartFoxServer.log.fine("Setting buddyVariable: "+vName+" = "+vValue);
						
						// With a limit of 2, stored {a} and a request for a, b, c: a is replaced,
						// b is added, c is refused and the loop stops, so c counts 2 and buddies
						// are still updated.
						if( limit <= 0 || (!u.buddyVariables.containsKey(vName) && u.buddyVariables.size() >= limit) ) {
							SmartFoxServer.log.warning("Too many buddy variables for user: "+u.getName()+", IP: " + getUserIp(u.getChannel()));
							break;
						}

						u.buddyVariables.put(vName, vValue);
						
						// increase counter;
						c++;
					}
				}
				
				// Buddies are told only when at least one variable was stored; the update marks
				// the user online and carries the full variable set, not just the changed names.
				if( c > 0 ) {
					// Notify the clients that have this user as buddy
					LinkedList recipients = z.getBuddyManager().getClientsToUpdate( u.getName() );
					sendBuddyListUpdate(recipients, u.getName(), u.getUserId(), true, true); 
				}
			}
		}
	}
		
	private void handleSetRoomVariables(IXMLElement xml, int roomId, SocketChannel ch, boolean creatingRoom) {
		xml = xml.getFirstChildNamed("vars");
	    // so defaults to 1, and only so='0' turns off ownership when setting the variables.
	    String setOwnership = xml.getAttribute("so", "1");

		
		User u = sfs.getUserByChannel(ch);
		
		// During room creation creatingRoom skips the membership check, since handleCreateRoom
		// calls this before the creator joins the new room.
		if (u != null) {
			// Verify that the user is in the correct room
			// If I'm creating the room there's no check to perform here
			if (creatingRoom==false && !u.isInRoom(roomId)) return;
			
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			// Room in limbo, not properly working
			if (r!=null && r.isLimbo()) return;
			
			u.updateMessageTime();
			
			StringBuffer response = makeHeader("sys", roomId, "rVarsUpdate");
			
			Enumeration varNodes = xml.enumerateChildren();
			int changeCount = 0;
			
			// Build the updated var nodes
			response.append("<vars>");
			
			String str = null;
			while (varNodes.hasMoreElements()) {
				IXMLElement var = (IXMLElement)varNodes.nextElement();
				String vName = var.getAttribute("n", "");
				String vType = var.getAttribute("t", "");
				String vValue = var.getContent();
				// Only the value 1 turns on the private (pr) and persistent (pe) flags.
				boolean vPrivate = var.getAttribute("pr", "").equals("1") ? true : false;
				boolean vPersist = var.getAttribute("pe", "").equals("1") ? true : false;
					
				// A null result means the room refused or did not change that variable, and it is
				// left out of the update.
				str = setRoomVariable(r, vName, vType, vValue, vPrivate, vPersist, u, !setOwnership.equals("0"));
				if (str!=null) {
					changeCount++;
					response.append( str );
				}
			}
			
			response.append("</vars>");
			response.append(closeHeader());
			
			// Only send an update if there really was one!
			if (changeCount>0) {
			      	// The rVarsUpdate goes to every channel in the room, the sender included; with
			      	// no change nothing at all is sent.
			      	eventWriter.handleEvent( new ServerEvent(response.toString(), ch, r.getChannellList() ));
			}
		}
	}
	
	// Public so that extensions can set the room variables too
	public String setRoomVariable(Room r, String vn, String vt, String vv, boolean pr, boolean ps, User u, boolean setOwnership) {
		// Returns the XML for one changed variable, or null when the room refused or nothing
		// changed. A t of x asks the room to delete the variable and, when the delete succeeds,
		// reports it as a var with type x.
		StringBuffer result = new StringBuffer("");

		if (vt.equals("x")) {
			if ( r.deleteVariable(vn, u) ) {
				result.append("<var n='" + vn);
				result.append("' t='x' />");
			}
		}
		else if (r.setVariable(vn, vt, vv, pr, ps, u, setOwnership)) {
			result.append( r.getXmlVariable(vn));
		}
		
		return (result.length()>0 ? result.toString() : null);
	}
	
	/**
	 * Unlike setRoomVariable it returns an empty string rather than null when nothing was set, and
	 * a delete is reported whatever deleteVariable did. Name and type are escaped for XML
	 * attributes and the value for CDATA.
	 */
	public String setUserVariable(String vn, String vt, String vv, User u) {
		StringBuffer result = new StringBuffer("");
		
		if (vt.equals("x")) {
			u.deleteVariable(vn);
			result.append("<var n='" + Room.escapeXmlAttribute(vn));
			result.append("' t='x' />");
		}
		else if (u.setVariable(vn, vv, vt)) {
			result.append("<var n='" + Room.escapeXmlAttribute(vn));
			result.append("' t='" + Room.escapeXmlAttribute(vt) + "'><![CDATA[" + Room.escapeCdata(vv) + "]]></var>");
		}	
		
		return result.toString();
	}
	
	// =================================================
	// Manages the Create Room procedure				|
	// =================================================
	private void handleCreateRoom(IXMLElement xml, int roomId, SocketChannel ch) throws CreateRoomException {
		// Validates the cleaned name, name uniqueness, the 32768-room cap and the user's own room
		// limit in that order, keeping only the first error, which goes back as createRmKO. On
		// success it creates the room, records the creator channel, applies uCnt and room
		// variables, builds an optional extension, announces the room and, for game rooms only,
		// joins the creator.
		String errorMsg = ""; // Error messages logger

		xml = xml.getFirstChildNamed("room");
		xml.getAttribute("upd", "");
		String isTemp = xml.getAttribute("tmp", ""); // 0 = static room (it remains when all the users leave it)
		String isGame = xml.getAttribute("gam", ""); // 0: normal room 1: game room 
		String exit = xml.getAttribute("exit", ""); // Exit room on join
		// The name, pwd and max children are required; a missing one gives a NullPointerException
		// that processEvent catches and logs.
		String roomName = xml.getFirstChildNamed("name").getContent();
		String password = xml.getFirstChildNamed("pwd").getContent();
		String maxUsers = xml.getFirstChildNamed("max").getContent();
		String uCnt = null;
		IXMLElement xmlUCnt = xml.getFirstChildNamed("uCnt");
		if (xmlUCnt!=null) uCnt = xmlUCnt.getContent();
		String maxSpectators = xml.getAttribute("spec", "");
		
		User u = sfs.getUserByChannel(ch);
		
		if (u!=null) {
			u.updateMessageTime();
			Zone z = sfs.getZone(u.getZone());
			
			// Clean up room name from bad chars like panagram & others
			// and limit length to zone max room len for name
			roomName = SmartFoxLib.cleanUpString(roomName, z.roomNameAvoidChars, z.getMaxRoomNameLen());
			
			if (roomName.equals("")) {
				errorMsg = "Bad or empty room name.";
			}
			else if (z.roomNameAlreadyExist(roomName)) {
				errorMsg = "Room name already taken.";
			}
			else if (z.getRoomCount() >= 32768) {
				errorMsg = "Too many rooms.";	
			}
			else if (u.getRoomsCreatedCount() >= z.getMaxRoomsPerUser()) {
				errorMsg = "You have reached the max. amount of rooms that you can create at once.";
			}
			
			try {
				// Means no errors - otherwise not used
				if (errorMsg.equals("")) {
					int maxU, maxS;
					
					// Defaults are 16 users for game rooms and 40 otherwise, with 0 spectators in
					// both cases. Parsing stops at the first failure: max='10' with no spec keeps
					// 10 users and 0 spectators, while a bad max leaves both defaults.
					if (isGame.equals("1")) {
						maxU = 16; maxS = 0;
					}
					else {
						maxU = 40; maxS = 0;
					}
					
					try {
						maxU = Integer.parseInt(maxUsers);
						maxS = Integer.parseInt(maxSpectators);
					}
					catch (NumberFormatException nfe) {}
					
					// Any tmp value other than 0 makes the room temporary, so a missing tmp gives
					// a temporary room; only gam='1' makes a game room.
					boolean temp = (isTemp.equals("0") ? false : true);
					boolean game = (isGame.equals("1") ? true : false);
					// The room is created private exactly when the password is non-empty.
					Room rm = sfs.createRoom(z.getName(),
						roomName, maxU, maxS,
						temp, game, (password.length()>0), password);
					
					rm.setCreator(ch);

                    // uCnt can be used to enable/disable UserCountChange notifications
                    if (uCnt != null) {
                        // uCnt is optional; a value other than 1 or 0 leaves the room's default
                        // for user count updates.
                        if (uCnt.equals("1")) {
                            rm.setUcountUpdates(true);
                        } else
                        if (uCnt.equals("0")) {
                            rm.setUcountUpdates(false);
                        }
                    }

                    // Add the room into the list of rooms created by the user
					u.addCreatedRoom(rm);
					
					// Room variables come from the vars child of this same room element, with
					// creatingRoom set to true.
					handleSetRoomVariables(xml, rm.getId(), ch, true);
					
					// =================================================
					// EXTENSION CREATION PIECE
					// =================================================
					IXMLElement xtXml = xml.getFirstChildNamed("xt");
					if (xtXml != null) {
						String xtName = xtXml.getAttribute("n", "");
						String xtScript = xtXml.getAttribute("s", "");
						
						// extTypes: 1 = JAVA, 2 = AS, 3 = PYTHON
						int type = 1;
						// The script name picks the type: containing .as gives 2, else .py gives
						// 3, else 1, so game.py gives 3. No extension is created when the n
						// attribute is empty.
						if (xtScript.indexOf(".as")!= -1) type = 2;
						else if (xtScript.indexOf(".py")!= -1) type = 3;
						
						// Do extension creation
						if (!xtName.equals("")) {
							SmartFoxServer
								.getInstance()
								.getExtensionHandler()
								.createExtension(xtName, xtScript, type, u.getZone(), rm.getId());
						}
					}
					
					// General broadcast
					broadcastRoomAdded(z, rm);
					
					SmartFoxServer.log.info("Room [ " + roomName + " ] created!");
					
					// roomAdd goes to every user in the zone, the creator included, unless the
					// zone has disabled onRoomAdded.
					if (!z.isEventDisabled(EVENT_ROOM_ADDED)) {
						eventWriter.handleEvent( new ServerEvent(getRoomUpdateXML(rm), ch, z.getAllUsersInZone() ) );
					}
					
					// Manage Room auto-join
					if (game) {
						// Only game rooms join their creator here. The request is built as XML
						// text and parsed, so handleJoinRequest reads it as it would a client
						// request; its leave value comes from exit and must be numeric, or the
						// join is logged as bad arguments and not made. No spec is added, so the
						// creator joins as a player.
						StringBuffer joinReq = new StringBuffer("<zz><room id='" + rm.getId());
						joinReq.append("' pwd='" + Room.escapeXmlAttribute(password));
						joinReq.append("' leave='" + exit);
						joinReq.append("' old='" + roomId + "' /></zz>");

						// Pass the joinRequest to the room joining handler
						try {
							IXMLParser xmlParser = XMLParserFactory.createDefaultXMLParser();
							IXMLReader reader = StdXMLReader.stringReader(joinReq.toString());

							xmlParser.setReader(reader);
							IXMLElement xmlMsg = (IXMLElement)xmlParser.parse();
		
							// Join room
							handleJoinRequest(xmlMsg, roomId, ch);
						} catch (Exception e) {
							SmartFoxServer.log.warning("Problems creating a room: " + e);
						}
					}
				}
				else {
					sendRoomCreationError(errorMsg, z, ch);
				}
			}
			catch (CreateRoomException cre) {
				// A CreateRoomException from createRoom takes the same createRmKO path as the
				// validation errors above.
				sendRoomCreationError(cre.getMessage(), z, ch);
			}
		}
	}
	
	/**
	 * Builds the roomAdd message for one room with its flags, limits, name and current variables;
	 * it uses the attribute names max and spec, where the room list uses maxu and maxs.
	 */
	public String getRoomUpdateXML(Room rm) {
      	StringBuffer sb = new StringBuffer();
      	
      	sb = makeHeader("sys", 0, "roomAdd");
      	sb.append("<rm id='" + rm.getId());
      	sb.append("' priv='" + (rm.isPrivate() ? "1" : "0"));
      	sb.append("' temp='" + (rm.isTemp() ? "1" : "0") );
      	sb.append("' game='" + (rm.isGame() ? "1" : "0"));
      	sb.append("' max='" + rm.getMaxUsers());
      	sb.append("' spec='" + rm.getMaxSpectator());
      	sb.append("' limbo='" + (rm.isLimbo() ? "1" : "0"));
      	sb.append("'>");
      	sb.append("<name><![CDATA[" + rm.getName() + "]]></name>");
      	
      	// send out the room vars and their values
      	sb.append( rm.getXmlVarList() );
      	
      	sb.append("</rm>");
      	sb.append(closeHeader());
      	return sb.toString();
	}
	
	private void sendRoomCreationError(String errorMsg, Zone z, SocketChannel ch) {
		// The error is logged and sent only while the zone has onRoomAdded enabled; with that
		// event disabled the requester gets nothing.
		if ( !z.isEventDisabled(EVENT_ROOM_ADDED) ) {
			User u = sfs.getUserByChannel(ch);
			String uName;
			if (u != null) uName = u.getName();
			else uName = "";
			
			SmartFoxServer.log.warning("Error during Room creation: [Zone = " + z.getName() + "] " + errorMsg + " -- User: " + uName + ", IP: " + ch.socket().getInetAddress());
			
			StringBuffer response = makeHeader("sys", 0, "createRmKO");
			// The error text is placed into the e attribute as given.
			response.append("<room e='" + errorMsg + "'/>");
			response.append(closeHeader());
			
			// To me
			LinkedList ll = new LinkedList();
			ll.add(ch);
			eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
		}
	}
	
	private void handleLeaveRoom(IXMLElement xml, int fromRoom, SocketChannel ch) {
		xml = xml.getFirstChildNamed("rm");
		String rid = xml.getAttribute("id", "");
		
		try {
			int toLeave = Integer.parseInt(rid);
			User u = sfs.getUserByChannel(ch);
			// A non-numeric rm id is ignored by the catch below; otherwise leaveRoom runs, and it
			// ignores a null user.
			leaveRoom(u, toLeave, fromRoom, true);
		}
		catch (NumberFormatException nfe) {
			// Bad room id: the request is ignored
		}
	}
	
	// *** METHOD USED BY EXTENSIONS AND FOR LEAVING ROOMS ***
	public void leaveRoom(User u, int roomId, int fromRoom, boolean broadcastEvent) {
		// Don't allow a user to remove himself from the only Room he's in
		if (u!=null && u.getRoomsConnectedCount()>1) {
			// Runs only when the user is in more than one room, so this path never leaves a user
			// roomless.
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			if (r != null) {
                int oldRoomPlayerIndex = u.getPlayerIndex(r);
                // Here the userExit event is raised before the user is removed, then the room is
                // checked for deletion; the requester gets leaveRoom, tagged with fromRoom, only
                // when broadcastEvent is set and onRoomLeft is enabled.
                broadcastUserRemoved(u, r, oldRoomPlayerIndex);
				r.removeUser(u, true, true);
				checkEmptyRoom(r, u); // Clean up if the room is temporary

				
			      if ( !z.isEventDisabled(EVENT_ROOM_LEFT) && broadcastEvent ) {
			      	StringBuffer response = makeHeader("sys", fromRoom, "leaveRoom");
			      	
			      	response.append("<rm id='" + String.valueOf(roomId) + "' />");
			      	response.append(closeHeader());
			      	
			      	// To me
			      	LinkedList ll = new LinkedList();
			      	ll.add(u.getChannel());
					eventWriter.handleEvent( new ServerEvent(response.toString(), u.getChannel(), ll ) );
			      }
			}
		}
	}
	
	// Overloaded variant: roomID is the one room to leave
	public void leaveRoom(User u, int roomId, boolean broadcastEvent) {
		// -1 becomes the r value of the leaveRoom reply.
		leaveRoom(u, roomId, -1, broadcastEvent);
	}
	
	public void kickUser(SocketChannel ch) {
		// The channel is handled as a lost connection, so the server's usual disconnect handling
		// runs for it.
		SmartFoxServer.getInstance().lostConnection(ch);
	}
	
	private void handleRoundTripRequest(int roomId, SocketChannel ch) {
		// Replies at once with an empty roundTripRes tagged with the given room id.
		StringBuffer response =	makeHeader("sys", roomId, "roundTripRes").append(closeHeader());
		
		// To me
		LinkedList ll = new LinkedList();
		ll.add(ch);
		eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
	}

	private void handleSpectatorSwitch(int roomId, SocketChannel ch) {
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		// A null user, from a channel with no login, is ignored by switchSpectator.
		switchSpectator(u, roomId, true);
	}	
	
	/**
	 * Runs only for a user currently flagged as spectator in an existing room.
	 * Room.switchSpectator returns the new player index: the requester always gets it, others in
	 * the room get it with the user id only when it is above 0, and both messages also need
	 * broadcastEvent and onSpectatorSwitched. The spectatorSwitched internal event is raised
	 * whatever the index.
	 */
	public void switchSpectator(User u, int roomId, boolean broadcastEvent) {
		if (u!=null) { // Exist
			SocketChannel userChannel = u.getChannel();
			StringBuffer responseForRequester = makeHeader("sys", roomId, "swSpec");
			StringBuffer responseForRoomMates = makeHeader("sys", roomId, "swSpec");
			
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			if (r!=null && u.isSpectator()) // Exists and is spectator
			{
				int res = r.switchSpectator(u);
				
				responseForRequester.append("<pid id='" + res + "' />").append(closeHeader());
				responseForRoomMates.append("<pid id='" + res + "' u='" + u.getUserId() +"'/>").append(closeHeader());
				
				// To me
				LinkedList userResponse = new LinkedList();
				userResponse.add(userChannel);
				
				// To others
				LinkedList otherChannels = r.getChannellList();
				otherChannels.remove(userChannel);
				
				if ( !z.isEventDisabled(EVENT_SPECTATOR_SWITCHED) && broadcastEvent) {
					eventWriter.handleEvent( new ServerEvent(responseForRequester.toString(), u.getChannel(), userResponse ) );
					if (res>0) { // Notify the others only for a positive, valid playerID
						eventWriter.handleEvent( new ServerEvent(responseForRoomMates.toString(), u.getChannel(), otherChannels ) );
					}
				}
				
				// Trigger event to internal subscribers
				broadcastSpectatorSwitched(u, res, r);
			}
		}
	}
	
	// ============================================================================
	// BUDDY LIST REQUESTS MANAGMENT
	// ============================================================================
	private void handleLoadBuddyList(SocketChannel ch) {
		// Sends one bList message: each buddy with online flag, user id and name, plus buddy
		// variables for buddies whose user is online with at least one variable. A
		// BuddyListException puts an err element in place of the list, and the message is still
		// sent.
		StringBuffer response = makeHeader("sys", -1, "bList");
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		if (u != null) {
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			if (z!=null) {
				try {
					LinkedList bList = z.loadBuddyList(u.getName());
					Buddy b = null;
					
					response.append("<bList>");
					// The buddy list is walked while holding its own lock.
					synchronized (bList) {
						Iterator i = bList.iterator();
			
						while (i.hasNext()) {
							// Append Buddy object to outgoing message
							b = (Buddy)i.next();
							response.append("<b s='" + (b.isActive() ? "1" : "0"));
							response.append("' i='" + b.getUserId());
							// When loading the buddy list, buddy variables are included for online users
							response.append("'><n><![CDATA[" + b.getName() + "]]></n>");
							
							// Buddy variables are looked up through the live user with the buddy's
							// id.
							User user = SmartFoxServer.getInstance().getUserById(new Integer(b.getUserId()));
							if (user!=null && user.buddyVariables.size()>0) {
								response.append( getBuddyVariables(user) );
							}
							response.append("</b>");
						}
					}
					response.append("</bList>");
				}
				catch (BuddyListException ble) {
					SmartFoxServer.log.warning(ble.toString());
					response.append("<err>Unable to load the Buddy List!</err>");
				}
				
				response.append(closeHeader());
				LinkedList ll = new LinkedList();
				ll.add(ch);
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
			}
		}
	}
	
	// Add a username to the current user buddy list
	private void handleAddBuddy(IXMLElement node, SocketChannel ch) {
		// An n child is required; its absence causes a NullPointerException that processEvent
		// catches. Adds the name, marks the list as changed, and replies bAdd with online flag 1
		// and the buddy's id when the name maps to a logged-in user, or 0 and -1 otherwise.
		IXMLElement buddyNode = node.getFirstChildNamed("n");
		String buddyName = buddyNode.getContent();
		
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		if (u!=null && buddyName!=null && !buddyName.equals("")) {
			try {
				Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
				z.addBuddy(u.getName(), buddyName);
				
				User b = SmartFoxServer.getInstance().getUserByChannel(z.getChannelFromName(buddyName));

				// Set buddy list changed to true
				if ( !u.buddyListChanged() ) {
					u.setBuddyListChanged();
				}
				
				StringBuffer response = makeHeader("sys", -1, "bAdd");
				response.append("<b s='" + (b!=null ? "1" : "0"));
				response.append("' i='" + (b!=null ? b.getUserId() : -1 ));
				response.append("'><n><![CDATA[" + buddyName + "]]></n>");
				
				if (b!=null && b.buddyVariables.size()>0) {
					response.append( getBuddyVariables(b) );
				}
				response.append("</b>");
				response.append(closeHeader());
				
				LinkedList ll = new LinkedList();
				ll.add(ch);
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
			}
			catch (BuddyListException ble) {
				// A BuddyListException is reported to the user as a full list, in a bUpd err
				// message.
				StringBuffer response = makeHeader("sys", -1, "bUpd");
				response.append("<err>Your buddy list is full!</err>");
				response.append(closeHeader());
				
				LinkedList ll = new LinkedList();
				ll.add(ch);
				eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
			}
		}
	}
	
	// Remove a buddy from the current user buddy list
	private void handleRemoveBuddy(IXMLElement node, SocketChannel ch) {
		// Removes the name and marks the list as changed; no reply is sent.
		IXMLElement buddyNode = node.getFirstChildNamed("n");
		String buddyName = buddyNode.getContent();
		
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		if (u!=null && buddyName!=null && !buddyName.equals("")) {
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			z.removeBuddy(u.getName(), buddyName);
			
			// Set buddy list changed to true
			if ( !u.buddyListChanged() ) {
				u.setBuddyListChanged();
			}
		}
	}
	
	// Clear the list of buddies (this will only work on current zone's user)
	private void handleClearBuddyList(SocketChannel ch) {
		// Clears the list and marks it as changed; like removal, it sends no reply.
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		if (u!=null) {
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			z.clearBuddyList(u.getName());
			
			// Set buddy list changed to true
			if ( !u.buddyListChanged() ) {
				u.setBuddyListChanged();
			}
		}
	}
	
	// Get the list of rooms the buddy is into
	// Returns a comma delimited string of all the rooms where the buddy is (when he's online only)
	private void handleGetBuddyRoom(IXMLElement node, SocketChannel ch) {
		// Replies roomB with the buddy's room ids as a comma list, so rooms 4 and 7 give br
		// r='4,7'; the last comma is dropped only when there was at least one room. Nothing is
		// sent when the id is empty or either user is offline, and a non-numeric id throws
		// NumberFormatException up to processEvent.
		node = node.getFirstChildNamed("b");
		String buddyId = node.getAttribute("id", "");

		if (buddyId == null || buddyId.equals("")) return; // Buddy not online
		
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		User b = SmartFoxServer.getInstance().getUserById(new Integer(buddyId));
		
		if (u!=null && b!=null) {
			int[] roomIds = b.getRoomsConnected();
			StringBuffer response = makeHeader("sys", -1, "roomB");
			response.append("<br r='");
			for (int i=0; i<roomIds.length; i++) {
				response.append(roomIds[i]).append(",");
			}
			
			// Delete the last comma
			if (roomIds.length > 0) response = response.deleteCharAt(response.length()-1);
			
			response.append("' />");
			response.append(closeHeader());
			LinkedList ll = new LinkedList();
			ll.add(ch);
			eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
		}
		else {
			return; // There is no buddy online
		}
	}
	
	/**
	 * Gives each connection one secret key, stored in the attachment of the channel's key on the
	 * server's read selector and returned in a rndK message.
	 */
	private void handleRandomKeyRequest(SocketChannel senderChannel) {
		// Get the attached object
		SelectionKey sk = senderChannel.keyFor( SmartFoxServer.getInstance().getReadSelector() );
		Attachment att = (Attachment)sk.attachment();

		// A second request on the same connection is ignored because the attachment already holds
		// a key, so the first key stays.
		if( att.getSecretKey() != null ) return;
		
		String key = SecretKeyGenerator.instance().getKey();

		att.setSecretKey(key);
		
		StringBuffer response = makeHeader("sys", -1, "rndK");
		response.append("<k>" + key + "</k>");
		response.append(closeHeader());
		
		LinkedList ll = new LinkedList();
		ll.add(senderChannel);
		eventWriter.handleEvent( new ServerEvent(response.toString(), senderChannel, ll ) );
	}
	
	// Returns the user count of the requested zones
	private void handleZoneInfo(IXMLElement node, SocketChannel ch) {
		// Runs only when the server allows zone info. The content is a comma list of zone names,
		// answered with a bare zInfo element, without the msg envelope, that holds the user counts
		// of the zones that exist, in request order. For a,b,c where b is unknown and a and c hold
		// 3 and 5 users the reply is zInfo with 3,5 inside.
		if (!SmartFoxServer.ALLOW_ZONE_INFO) return;
		
		// zone list string is comma delimited
		String request = node.getContent();
		StringBuffer response = new StringBuffer("<zInfo>");

		if (request==null || request.length()<=0) return; // No array of zones was sent
		String[] requestedZones = request.split(",");
		
		Zone z = null;

		if (requestedZones.length>0) {
			for (int i=0; i<requestedZones.length; i++) {
				z = sfs.getZone(requestedZones[i]);
				if (z!=null) response.append( z.getUserCount() ).append(",");
			}
			
			// Drops the trailing comma; when no zone matched, the last character is the > of the
			// opening tag and is kept, giving an empty zInfo.
			if (response.charAt(response.length()-1)==',') response.deleteCharAt(response.length()-1);
			response.append("</zInfo>");
			LinkedList ll = new LinkedList();
			ll.add(ch);
			
			eventWriter.handleEvent( new ServerEvent(response.toString(), ch, ll ) );
		}
		else {
			return; // Wrong request
		}
	}
	
	// ============================================================================
	// BUDDY LIST Event trigger
	// ============================================================================
	// Sends the buddy notification to the given channels
	public void sendBuddyListUpdate(LinkedList channelList, String buddyName, int uid, boolean isOnline, boolean sendVars)
	{
		// Sends bUpd with status, id and name to the given channels with no origin channel; with
		// sendVars the buddy's variables are added when that id belongs to an online user who has
		// any.
		StringBuffer response = makeHeader("sys", -1, "bUpd");
		
		response.append("<b s='" + (isOnline ? "1" : "0"));
		response.append("' i='" + uid);
		response.append("'><n><![CDATA[" + buddyName + "]]></n>");
		
		if (sendVars) { 
			User u = SmartFoxServer.getInstance().getUserById(new Integer(uid));
			if (u!=null && u.buddyVariables.size()>0) {
				response.append( getBuddyVariables(u) );
			}
		}
		response.append("</b>");
		response.append(closeHeader());

		eventWriter.handleEvent( new ServerEvent(response.toString(), null, channelList ) );	
	}
	
	// Returns the Buddy Variables of a given user for streaming over network
	private String getBuddyVariables(User u) {
		// Builds vs with one v element per entry, the name as attribute and the value in CDATA, so
		// {mood: happy} gives a v n='mood' element holding happy. The map lock is held while
		// reading, the same lock handleSetBuddyVars holds while writing.
		StringBuffer xml = new StringBuffer("<vs>");
		
		synchronized (u.buddyVariables)
		{
		    Set vars = u.buddyVariables.entrySet();
	
		    for (Iterator i = vars.iterator(); i.hasNext(); ) {
		    	// get the variable set
		    	Map.Entry var = (Map.Entry)i.next();
		    	// write xml
		    	xml.append("<v n='").append( (String)var.getKey() );
		    	xml.append("'><![CDATA[").append( (String)var.getValue() ).append("]]></v>");
		    }
		}

		xml.append("</vs>");
		return xml.toString();
	}
	
	
	//============================================================================
    //= Helper functions
	//============================================================================
    
	// Used to create the message header
	public StringBuffer makeHeader(String type, int room, String action) {
		// Opens a message and its body: makeHeader("sys", 5, "joinOK") gives <msg t='sys'><body
		// action='joinOK' r='5'>. The caller appends the body content to the returned buffer and
		// must end with closeHeader.
		StringBuffer sb = new StringBuffer();
		sb.append("<msg t='").append(type);
		sb.append("'><body action='").append(action);
		sb.append("' r='").append(room).append("'>");
		
		return sb;
	}

	/**
	 * Closes the body and msg elements opened by makeHeader.
	 */
	public String closeHeader() {
		return "</body></msg>";
	}
	
	//============================================================================
	// EVENT DISPATCHING SECTION
	//============================================================================
	private void broadcastUserRemoved(User u, Room r, int oldPlayerIndex) {
		// Raises userExit with the zone, the user id, the player index held before leaving and the
		// room, addressed to that room's name.
		InternalEventObject ioe = new InternalEventObject("userExit");
		ioe.addParam("zone", u.getZone());
		ioe.addParam("uid", String.valueOf(u.getUserId()));
		ioe.addParam("oldPlayerIndex", String.valueOf(oldPlayerIndex));
		ioe.addObject("room", r);
		ioe.addParam("roomId", String.valueOf(r.getId()));
		ioe.addParam("roomName", r.getName());
		ioe.addParam("roomIsGame", String.valueOf(r.isGame()));

		dispatchEvent(ioe, u.getZone(), r.getName());
	}
	
	// Notifies that a user was lost from all his rooms
	public void broadcastUserLost(int uid, String zone, boolean isPlaying, int[] roomIds, int[] playerIndexes) {
		// The room ids go both into the event and to the four-argument dispatchEvent.
		InternalEventObject ioe = new InternalEventObject("userLost");
		ioe.addParam("zone", zone);
		ioe.addParam("uid", String.valueOf(uid));
		ioe.addObject("roomIds", roomIds);
		ioe.addObject("playerIndexes", playerIndexes);
		ioe.addParam("isPlaying", String.valueOf(isPlaying));
		
		dispatchEvent(ioe, zone, null, roomIds);
	}

	/**
	 * Like broadcastUserLost, passes the room ids both in the event and to dispatchEvent, and also
	 * carries the user's channel object.
	 */
	public void broadCastUserLogout(int uid, SocketChannel channel, String zone, int[] roomIds, int[] playerIndexes) {
		InternalEventObject event = new InternalEventObject("logOut");
		event.addParam("zone", zone);
		event.addParam("uid", String.valueOf(uid));
		event.addObject("roomIds", roomIds);
		event.addObject("playerIndexes", playerIndexes);
		event.addObject("chan", channel);

		dispatchEvent(event, zone, null, roomIds);
	}

	// ============================================================================
	public void broadcastRoomDestroyed(int roomId, String zone) {
		// Carries only the zone name and the room id, with no room object.
		InternalEventObject ioe = new InternalEventObject("roomLost");
		ioe.addParam("zone", zone);
		ioe.addParam("roomId", String.valueOf(roomId));
		
		dispatchEvent(ioe, zone, null);
	}
	
	// ============================================================================
	private void broadcastSpectatorSwitched(User u, int res, Room r) {
		// Carries the user and the player index returned by the switch, addressed to the room's
		// name.
		InternalEventObject ioe = new InternalEventObject("spectatorSwitched");
		ioe.addObject("user", u);
		ioe.addParam("playerIndex", String.valueOf(res));
		
		dispatchEvent(ioe, u.getZone(), r.getName());
	}
	
	// ============================================================================
	public void broadcastRoomAdded(Zone z, Room r) {
		// The room name is added under both name and roomName, and the game flag as a true or
		// false string.
		InternalEventObject ioe = new InternalEventObject("newRoom");
		ioe.addParam("name", r.getName());
		ioe.addParam("zone", z.getName());
		
		ioe.addParam("roomName", r.getName());
		ioe.addParam("roomId", String.valueOf(r.getId()));
		ioe.addParam("game", String.valueOf(r.isGame())); // true if the room has the game flag on
		ioe.addObject("room", r);
		
		dispatchEvent(ioe, z.getName(), null);
	}
	
	// ============================================================================
	private void broadcastPublicMessage(Zone z, Room r, User u, String msg) {
		// Raised at zone level, with no room name passed to dispatchEvent, unlike privMsg below.
		InternalEventObject ieo = new InternalEventObject("pubMsg");
		
		ieo.addParam("msg", msg);
		ieo.addObject("user", u);
		ieo.addObject("room", r);
		
		dispatchEvent(ieo, z.getName(), null);
	}
	
	// ============================================================================
	private void broadcastPrivateMessage(Zone z, Room r, User sender, User recipient, String msg) {
		// Carries room, sender and recipient; the recipient may be null when that user is offline.
		InternalEventObject ieo = new InternalEventObject("privMsg");
		
		ieo.addParam("msg", msg);
		ieo.addObject("room", r);
		ieo.addObject("sender", sender);
		ieo.addObject("recipient", recipient);
		
		// We have to fire the event to the room
		// so that it can be captured by any room extension
		dispatchEvent(ieo, z.getName(), r.getName() );
	}
	
	// ============================================================================
	public void broadcastFileUploaded(String uid, HashMap files) {
		// uid is a string; a non-numeric value throws NumberFormatException from new Integer, and
		// an unknown user means no event.
		User u = SmartFoxServer.getInstance().getUserById(new Integer(uid));
		
		if (u != null) {
			InternalEventObject ieo = new InternalEventObject("fileUpload");
			ieo.addObject("user", u);
			ieo.addObject("files", files);
			
			dispatchEvent(ieo, u.getZone(), null);
		}
	}
	
	// ******************** ANTI FLOOD ANTI SPAM FEATURE **************************
	private void applyFloodFilter(String txtmsg, User u) {
	
		// Only count if user is not being kicked
		if ( !u.isBeingKicked ) {
		
			// 1) Check for too short message time interval (limited to X tolerance)
			if ( System.currentTimeMillis() <= u.getLastMessageTime() + SmartFoxServer.ANTIFLOOD_MIN_MSG_TIME ) {
				// Tracks two counters per user: messages sent within ANTIFLOOD_MIN_MSG_TIME of the
				// previous one, and repeats of the last text. Each counter resets when it reaches
				// its tolerance and adds one flood warning plus a dmn notice; with a tolerance of
				// 3 the third quick message in a row gives a warning. Users already being kicked
				// skip all counting, and the last message time is refreshed at the end in every
				// case.
				u.floodCounter++;
				
				// See if we reached the MAX TOLERANCE level for MSG too short
				if (u.floodCounter >= SmartFoxServer.ANTIFLOOD_TOLERANCE) {
					u.floodWarningsCounter++;
					u.floodCounter = 0;
					// Fire admin msg
					sendAdminMessage( SmartFoxServer.ANTIFLOOD_WARNING_MSG, u, MESSAGE_TYPE_DMN );
				}
			}
			// Refresh the counter to 0 if the user is behaving correctly
			else {
				// A message outside the interval breaks the run, so quick messages must come one
				// after another to count.
				u.floodCounter = 0;
			}
			
			// 2) Check for repetitive messages (limited to X tolerance)
			// Check lastMessage content
			if ( txtmsg.equals(u.lastMessage) ) {
				u.repeatedMsgCounter++;
				
				// See if we reached the MAX TOLERANCE level for equal messages
				if ( u.repeatedMsgCounter >= SmartFoxServer.ANTIFLOOD_MAX_REPEATED ) {
					u.floodWarningsCounter++;
					u.repeatedMsgCounter = 0;
					// Fire admin msg
					sendAdminMessage( SmartFoxServer.ANTIFLOOD_WARNING_MSG, u, MESSAGE_TYPE_DMN );
				}
			}
			// Refresh the counter to 0 if the user is behaving correctly
			else { 
				u.repeatedMsgCounter = 0;
				// Only a different message stores the new text, so a run of identical messages
				// keeps being compared with the first of them.
				u.lastMessage = txtmsg;
			}
			
			// Check if the MAX TOLERANCE level to flood warnings
			if (u.floodWarningsCounter >= SmartFoxServer.ANTIFLOOD_WARNINGS) {
				// Once warnings reach ANTIFLOOD_WARNINGS the user is flagged, told, recorded as
				// kicked and a KickUser task is queued to run after AdminExtension.KICK_DELAY.
				SmartFoxServer.log.warning("User: " + u.getName() + " (" + u.getIpAddress() + ") is being kicked. Reason: flooding.");
				u.isBeingKicked = true; // Flag user for deletion
				
				// Kick user through KickUser Admin Message
				// to ensure fair timing in report a notice
				sendAdminMessage( SmartFoxServer.ANTIFLOOD_KICK_MSG, u, MESSAGE_TYPE_DMN );
				// Recorded with code 1, the flooding case; the bad-word path uses 2.
				SmartFoxServer.getInstance().addKickedUser(u, 1);
				
				SmartFoxServer
				.getInstance()
				.getExtensionHandler()
				.getAdminExtension()
				.addAdminTask(new KickUser(u.getChannel() , System.currentTimeMillis() + AdminExtension.KICK_DELAY, false) ); // wait 6 sec
			}

		}
		// Refresh last message time again
		u.updateMessageTime();
	}
	
	// **************** BADWORD FILTER *****************
	private String applyBadWordFilter(String inStr, User u) {
		// Mode 0 replaces bad words and warns only when the text changed; mode 1 returns an empty
		// string for any message with bad words, which callers treat as a dropped message. Each
		// warning raises the user's counter, and the kick check below runs on every call, clean
		// messages included.
		String outStr = null;
		boolean userExist = (u != null ? true : false);

		// take action upon bad words
		if (SmartFoxServer.BADWORDS_FILTER_MODE == 0) {
			// simple filtering mode
			outStr = BadWordsFilter.getInstance().filterWords(inStr);
			// A warning here needs BADWORDS_WARNINGS enabled and a non-null user.
			if (SmartFoxServer.BADWORDS_WARNINGS && userExist && !outStr.equals(inStr)) {
				u.badwordsWarningCounter++;
				sendAdminMessage(SmartFoxServer.BADWORDS_WARNING_MSG, u, MESSAGE_TYPE_DMN);
			}
		} else
		if (SmartFoxServer.BADWORDS_FILTER_MODE == 1) {
			// full filtering mode
			if (BadWordsFilter.getInstance().containsBadWords(inStr)) {
				outStr = "";
				if (SmartFoxServer.BADWORDS_WARNINGS && userExist) {
					u.badwordsWarningCounter++;
					sendAdminMessage(SmartFoxServer.BADWORDS_WARNING_MSG, u, MESSAGE_TYPE_DMN);
				}
			} else
				outStr = inStr;
		}

		// Skip users that are already being kicked
		if (userExist && !u.isBeingKicked) {
			// Check how many bad words were sent
			if (u.badwordsWarningCounter >= SmartFoxServer.BADWORDS_WARNINGS_BEFORE_KICK) {
				// When the counter reaches BADWORDS_WARNINGS_BEFORE_KICK the user is flagged,
				// told, recorded as kicked with code 2 and queued for a delayed KickUser task; the
				// flag stops this from running again for the same user.
				SmartFoxServer.log.warning("User: " + u.getName() + " (" + u.getIpAddress()
						+ ") is being kicked. Reason: swearing.");
				u.isBeingKicked = true;	
				sendAdminMessage(SmartFoxServer.BADWORDS_KICK_MSG, u, MESSAGE_TYPE_DMN);
				SmartFoxServer.getInstance().addKickedUser(u, 2);
				AdminExtension dmn = SmartFoxServer.getInstance().getExtensionHandler().getAdminExtension();
				dmn.addAdminTask(new KickUser(u.getChannel(), System.currentTimeMillis() + AdminExtension.KICK_DELAY, false));
			}
		}

		return outStr;
	}
	
	private String getUserIp(SocketChannel sc) {
		// Gives a fixed placeholder text for a null or closed channel, otherwise the numeric host
		// address of the remote end.
		if (sc == null || !sc.isOpen())
			return "- not available -";
		else return sc.socket().getInetAddress().getHostAddress();
	}
}
