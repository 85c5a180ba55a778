package it.ixnetec.smartfoxserver.controllers;

import it.ixnetec.smartfoxserver.EventWriter;
import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.admin.KickUser;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.crypto.SecretKeyGenerator;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.data.buddylist.BuddyListManager;
import it.ixnetec.smartfoxserver.data.buddylist.LoadableBuddyItem;
import it.ixnetec.smartfoxserver.data.buddylist.LoadableBuddyList;
import it.ixnetec.smartfoxserver.data.buddylist.PermissionStatus;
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

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 * And here we arrive at the home of the <b>SmartFoxServer system events</b>!<br>
 * In the SystemHandler object goes all the interaction with the system, all core functionalities are managed here.<br>
 * This object can be considered as the "primary object" of the engine, since the main functionalities are managed here,
 * such as:
 * <p>
 * <ul>
 * <li>Login/Logout</li>
 * <li>Join request</li>
 * <li>Message Broadcasting</li>
 * <li>Room Creation/Removal</li>
 * </ul>
 * <p>
 * and so on.
 */
public class SystemHandler extends MessageHandler {
	public static final String RINFO = "1E324DE657963702112756F06E7267169EC6562A6FD637AB3011F9F0522B96464CA2496B00E0FCA81F190A299D0F4DFA42AC1D81E1";

	// Event names - for internal use
	public static final String EVENT_JOIN = "onJoinRoom";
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

	// Admin message types
	public static final String MESSAGE_TYPE_MOD = "mod";	// Moderator message
	public static final String MESSAGE_TYPE_DMN = "dmn";	// Admin message

	// Client actions
	public static final String ACTION_JOIN = "joinRoom";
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
	 * The server passed in. The inherited sf comes from SmartFoxServer.getInstance(); the methods
	 * below use both.
	 */
	private SmartFoxServer sfs;
	private EventWriter eventWriter;

	public SystemHandler(SmartFoxServer server, EventWriter ew) {
		sfs = server;
		eventWriter = ew;
	}

	/**
	 * @see it.ixnetec.smartfoxserver.controllers.MessageHandler#setupHandler()
	 */
	public void setupHandler() {
		// no setup is required
	}

	/**
	 * Same loop as MessageHandler.run: an interrupt ends only the current wait, and the thread
	 * stops when running is cleared.
	 */
	public void run() {
		running = true;
		ServerEvent event;

		while (running) {
			try {
				// Extract message from the queue
				if ((event = eventQueue.deQueue()) != null) {
					processEvent(event);
				}
			} catch (InterruptedException ex) {
				if(!SmartFoxServer.IS_SHUTTING_DOWN) {
					SmartFoxServer.log.warning("Problems during event processing > " + ex);
				}
			}
		}
	}

	protected void processEvent() {
		// not used
	}

	/**
	 * Process incoming events
	 */
	protected void processEvent(ServerEvent event) {
		// Some initializations
		String action = null;
		IXMLElement bodyTag = null;

		// Is the event a server ready event?
		if (event.getIsStr()) {
			String req = event.getStrMsg();

			// Only the "serverReady" string is handled here; any other string event falls through
			// and is treated as an XML request.
			if (req != null && req.equals("serverReady")) {
				InternalEventObject evt = new InternalEventObject("serverReady");

				// Dispatch a ServerReady event to all zones
				LinkedList<?> zones = sf.getAllZones();
				Iterator<?> it = zones.iterator();

				while(it.hasNext()) {
					// A null room means only zone-level extensions receive serverReady.
					dispatchEvent(evt, ((Zone) it.next()).getName(), null);
				}

				// Stop here so the readiness string is not parsed as a client request.
				return;
			}
		}

		try {
			// A generic event which doesn't come from ServerReady
			bodyTag = event.getXmlMsg();

			// Get info about the requesting user
			SocketChannel ch = event.getSenderChannel();
			// u is null for a channel that has not logged in. z then stays null, and
			// isValidRequest rejects every action that checks it.
			User u = SmartFoxServer.getInstance().getUserByChannel(ch);
			Zone z = null;

			// Zone details for later use
			if (u != null) {
				z = SmartFoxServer.getInstance().getZone(u.getZone());
				// Requests for a paused zone are dropped with no reply to the client.
				if(!z.isActive()) {
					// The zone is in "pause" - don't process the request
					return;
				}
			}

			// Request details
			action = bodyTag.getAttribute("action", "");
			// Every request, login included, must carry an integer "r". Without it parseInt("")
			// throws, the catch below logs it, and the action is never handled.
			int fromRoom = Integer.parseInt(bodyTag.getAttribute("r", ""));
			// ================================================================================
			// Request Dispatcher
			// ================================================================================

			// ==========================================
			// Some system actions do not require room validity checking!
			if (action.equals("login")) {
				// Login cannot be checked against a zone, because z is null until the user is
				// logged in.
				handleLoginRequest(bodyTag, event.getSenderChannel());
			} else if (action.equals("getRmList") && isValidRequest(z, ACTION_GET_ROOMLIST)) {
				handleGetRoomList(event.getSenderChannel());
			} else if (action.equals("autoJoin") && isValidRequest(z, ACTION_AUTOJOIN)) {
				autoJoinDefaultRoom(event.getSenderChannel());
			} else if (action.equals("delUser")) {
				// No zone check here: notifyUserRemoval checks the sender's rights itself.
				notifyUserRemoval(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("pubMsg") && isValidRequest(z, ACTION_SEND_PUBLIC_MSG)) {
				handlePublicMessage(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("prvMsg") && isValidRequest(z, ACTION_SEND_PRIVATE_MSG)) {
				handlePrivateMessage(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("modMsg")) {
				handleModMessage(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("joinRoom") && isValidRequest(z, ACTION_JOIN)) {
				handleJoinRequest(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("asObj") && isValidRequest(z, ACTION_SEND_OBJECT)) {
				handleASObject(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("asObjG") && isValidRequest(z, ACTION_SEND_OBJ2GROUP)) {
				handleASObjectToGroup(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("setUvars") && isValidRequest(z, ACTION_SET_USER_VARS)){
				handleSetUserVariables(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("setRvars") && isValidRequest(z, ACTION_SET_ROOM_VARS)) {
				handleSetRoomVariables(bodyTag, fromRoom, event.getSenderChannel(), false);
			} else if (action.equals("createRoom") && isValidRequest(z, ACTION_CREATE_ROOM)) {
				handleCreateRoom(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("leaveRoom") && isValidRequest(z, ACTION_LEAVE_ROOM)) {
				handleLeaveRoom(bodyTag, fromRoom, event.getSenderChannel());
			} else if (action.equals("roundTrip") && isValidRequest(z, ACTION_ROUNDTRIP)) {
				handleRoundTripRequest(fromRoom, event.getSenderChannel());
			} else if (action.equals("verChk")) {
				check_API_version(bodyTag, event.getSenderChannel());
			} else if (action.equals("swSpec") && isValidRequest(z, ACTION_SWITCH_SPECTATOR)) {
				handleSpectatorSwitch(fromRoom, event.getSenderChannel());
			} else if (action.equals("loadB") && isValidRequest(z, ACTION_LOAD_BUDDYLIST)) {
				handleLoadBuddyList(event.getSenderChannel());
			} else if (action.equals("addB") && isValidRequest(z, ACTION_ADD_BUDDY)) {
				handleAddBuddy(bodyTag, event.getSenderChannel());
			} else if (action.equals("remB") && isValidRequest(z, ACTION_REMOVE_BUDDY)) {
				handleRemoveBuddy(bodyTag, event.getSenderChannel());
			} else if (action.equals("clearB") && isValidRequest(z, ACTION_CLEAR_BUDDYLIST)) {
				handleClearBuddyList(event.getSenderChannel());
			} else if (action.equals("roomB") && isValidRequest(z, ACTION_GET_BUDDY_ROOM)) {
				handleGetBuddyRoom(bodyTag, event.getSenderChannel());
			} else if (action.equals("rndK")) {
				// Not gated by login: a client asks for its key before it logs in.
				handleRandomKeyRequest(event.getSenderChannel());
			} else if (action.equals("setBvars")) {
				handleSetBuddyVars(bodyTag, event.getSenderChannel());
			} else if (action.equals("setB")) {
				handleSetBuddyBlockStatus(bodyTag, event.getSenderChannel());
			} else if (action.equals("zInfo")) {
				handleZoneInfo(bodyTag, event.getSenderChannel());
			} else if (action.equals("logout")) {
				handleLogout(event.getSenderChannel(), true, true);
			} else if (action.equals("bPrm")) {
				handleBuddyPermission(bodyTag, event.getSenderChannel());
			} else {
				// Unrecognized action. Possible hacking attempt?
				StringBuffer sb = new StringBuffer("SystemHandler action refused: ");
				sb.append(action).append(", from: ");

				// The socket channel could be closed at this point: we must verify!
				Socket socket = event.getSenderChannel().socket();
				if (socket != null && socket.isConnected()) {
					sb.append(event.getSenderChannel().socket().getInetAddress().getHostAddress());
				} else {
					sb.append(" - socket channel closed / not available - ");
				}
				
				// Logged at FINE, so refused actions stay out of the log at the default INFO
				// level.
				SmartFoxServer.log.fine(sb.toString());
			}
		} catch (NumberFormatException nfe) {
			// Something went wrong with an ID variable, probably someone was trying to mess with the room IDs
			SmartFoxServer.log.warning("SysHandler -> Invalid room id. Action requested: " + action + ", ID: "
					+ bodyTag.getAttribute("r", "{empty}"));

		} catch (Exception e) {
			// Well, we should NEVER reach this point, just in case this happens let's just report what happened
			SmartFoxServer.log.warning("Unexpected Exception: " + e);
			// Unchecked exceptions from any handler, such as a missing XML child, end here, so one
			// bad request never stops the handler thread.
			e.printStackTrace();
		}
	}

	/**
	 * Verify if the client request is valid
	 */
	private boolean isValidRequest(Zone z, String action) {
		// A null zone, meaning the sender is not logged in, makes every checked action invalid.
		if (z != null && !z.isSysActionDisabled(action)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * LOGIN REQUEST from from client
	 */
	private void handleLoginRequest(IXMLElement xml, SocketChannel ch) {
		try {
			// Get the Key of the socket channel
			SelectionKey sk = ch.keyFor(SmartFoxServer.getInstance().getReadSelector());

			// Just in case...
			if (sk == null) {
				// keyFor gives null once the channel's key for the read selector is gone; then no
				// reply can be sent.
				SmartFoxServer.log.warning("Connection was closed during login phase.");
				return;
			}

			// Get the Attachment
			Attachment attachment = (Attachment) sk.attachment();
			// Only "1" marks the connection blueBoxed. A missing or different value clears the
			// flag, and a missing "ssid" leaves bbSessionId null.
			attachment.blueBoxed = xml.getAttribute("bb", "0").equals("1");

			// Check if we have an AS uid
			attachment.bbSessionId = xml.getAttribute("ssid", null);

			// Now we can safely start working on the xml
			xml = xml.getFirstChildNamed("login");

			// Zone 
			String zone = xml.getAttribute("z", "");

			// Requested user nickname
			String nick = xml.getFirstChildNamed("nick").getContent();

			// Requested password
			String pass = xml.getFirstChildNamed("pword").getContent();
			
			// Custom login handlers and canLogin always receive a non-null password.
			if (pass ==  null) pass = "";

			// Ban check
			Zone z = SmartFoxServer.getInstance().getZone(zone);
			
			// For an unknown zone no reply is sent and the client waits for nothing.
			if(z == null) {
				return;
			}
			
			int nameMaxLen = z.getMaxUserNameLen();
			// The name is cleaned before the ban check, so the ban check and the login see the
			// same name.
			nick = SmartFoxLib.cleanUpString(nick, z.userNameAvoidChars, nameMaxLen);

			// A banned user gets logKO and never reaches the custom or default login.
			if (SmartFoxServer.getInstance().isBanned(nick, ch)) {
				// User is banned, he won't get access to the server for the configured amount of minutes
				StringBuffer response = makeHeader("sys", 0, "logKO");
				response.append("<login e='").append(ConfigData.BANNED_LOGIN_MESSAGE).append("'/>");
				response.append(closeHeader());

				// Send the response to the client				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
				
			} else {
				// Check if this zone has a room to put the users in
				if(z.isThereRoom()) {
				
					// Do we use a custom login?
					if(z.hasCustomLogin()) {
						// With a custom login, the zone extension must send the reply; nothing is
						// sent from here.
						InternalEventObject ioe = new InternalEventObject("loginRequest");
						ioe.addParam("zone", zone);
						ioe.addParam("nick", nick);
						ioe.addParam("pass", pass);
						ioe.addObject("chan", ch);
						
						// Dispatch login request
						dispatchEvent(ioe, zone, null);
					} else {
						// Log in the default way
						defaultLogin(nick, pass, zone, ch);
					}
				} else {
					// The zone is full
					StringBuffer response = makeHeader("sys", 0, "logKO");
					
					// When isThereRoom is false, the client gets this logKO reply instead of being
					// logged in.
					response.append("<login e='").append("Sorry, this zone is full!").append("'/>");
					response.append(closeHeader());
		
					// Send the response to the client				
					LinkedList recipients = new LinkedList();
					recipients.add(ch);
					eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
				}
			}
		} catch (NullPointerException npe) {
			// Something went wrong with the xml or there was a server error
			npe.printStackTrace();
			// Only a NullPointerException, such as from a missing <login>, <nick> or <pword> node,
			// is caught here. Other exceptions go on to processEvent.
			SmartFoxServer.log.warning("SystemHandler: Invalid login request > " + npe);
		}
	}

	/**
	 * LOGOUT
	 */
	public void handleLogout(SocketChannel ch, boolean fireClientEvt, boolean fireInternalEvt) {
		// User exists?
		User requester = sfs.getUserByChannel(ch);

		// A channel with no user gets no logout reply.
		if (requester != null) {
			// The zone is read before logOutUser and used after it for the event check.
			Zone z = sfs.getZone(requester.getZone());
			
			// Attempt disconnection
			sfs.logOutUser(requester, fireInternalEvt);

			// fireClientEvt only controls this reply. fireInternalEvt was already passed on to
			// logOutUser.
			StringBuffer response = makeHeader("sys", 0, "logout").append(closeHeader());

			// Event disabled?
			if (!z.isEventDisabled(EVENT_LOGOUT) && fireClientEvt) {
				// Send the update to the socket channel
				// (only this user must receive this information)
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
			}
		}
	}

	/**
	 * API VERSION CHECK
	 */
	private void check_API_version(IXMLElement xml, SocketChannel ch) {
		// A request without a <ver> node gets no reply.
		xml = xml.getFirstChildNamed("ver");

		try {
			// The version must be matching, otherwise the client is trashed
			if (xml != null) {
				// A missing or non-numeric "v" throws, is logged below, and gets no reply. With
				// apiMinVersion 100, v='100' passes and v='99' is refused.
				int apiVersion = Integer.parseInt(xml.getAttribute("v", ""));

				StringBuffer response;

				if (apiVersion >= ConfigData.apiMinVersion) {
					response = makeHeader("sys", 0, "apiOK").append(closeHeader());
				} else {
					response = makeHeader("sys", 0, "apiKO").append(closeHeader());
					SmartFoxServer.log.warning("Client from ip: " + ch.socket().getInetAddress().toString()
							+ " was refused because API are obsolete.");
				}

				// Send the response to the client				
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
			}
		} catch (Exception e) {
			SmartFoxServer.log.warning("Client from ip: " + getUserIp(ch)
					+ " is trying to connect with an unrecognized API version");
		}
	}

	/**
	 * Default login
	 */
	public void defaultLogin(String nick, String pass, String zone, SocketChannel ch) {
		boolean success = false;
		// Callers must pass a zone that exists.
		Zone z = SmartFoxServer.getInstance().getZone(zone);
		StringBuffer response;

		// Check if the name is valid and then try to log in the user
		try {
			// An empty name is refused unless the zone allows empty names, in which case a guest
			// name replaces it.
			if (!z.getEmptyNames() && nick.equals("")) {
				// Disallow empty names
				throw new LoginException("You should provide a non empty user name!");
			} else if (nick.equals("")) {
				// Generate a guest name and allow the user to log in
				nick = sfs.getGuestName();
			}

			// canLogin will throw a LoginException in case of invalid data
			User me = sfs.canLogin(nick, pass, ch, zone);

			// The reply carries the final name, so a guest learns the name it was given.
			response = makeHeader("sys", 0, "logOK");
			response.append("<login n='").append(nick).append("' id='").append(me.getUserId()).append("' mod='")
					.append(me.isModerator() ? "1" : "0").append("'/>").append(closeHeader());

			// Flag the operation as succeded
			success = true;
		} catch (LoginException le) {
			// Username not valid, probably too long or already existing
			response = makeHeader("sys", 0, "logKO");
			// The LoginException message from canLogin becomes the client's error text.
			response.append("<login e='").append(le.getMessage()).append("'/>");
			response.append(closeHeader());
		}

		// Send the response to the client
		LinkedList recipients = new LinkedList();
		// One reply is always sent, logOK or logKO.
		recipients.add(ch);
		
		eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
	}

	// Request room list from outside
	public void requestRoomList(SocketChannel sc) {
		handleGetRoomList(sc);
	}

	/**
	 * Build and send room list to the requesting user
	 */
	private void handleGetRoomList(SocketChannel ch) {
		User u = sfs.getUserByChannel(ch);

		// Requests from users who are not logged in are only logged and get no reply.
		if (u != null) {
			Zone z = sfs.getZone(u.getZone());

			// Every room of the zone is listed, private ones included, marked with priv='1'.
			LinkedList rl = z.getRoomList();

			Iterator it = rl.iterator();
			StringBuffer response = makeHeader("sys", 0, "rmList");
			response.append("<rmList>");

			while (it.hasNext()) {
				Room r = (Room) it.next();

				response.append("<rm id='").append(r.getId());
				response.append("' priv='").append(r.isPrivate() ? "1" : "0");
				response.append("' temp='").append(r.isTemp() ? "1" : "0");
				response.append("' game='").append(r.isGame() ? "1" : "0");
				response.append("' ucnt='").append(r.getUserCount());

				// lmb appears only for limbo rooms, so a missing attribute means not limbo.
				if (r.isLimbo()) response.append("' lmb='1");

				// Is a game room?
				if (r.isGame()) {
					response.append("' scnt='").append(r.getSpectatorCount());
				}

				// scnt appears only for game rooms; maxu and maxs are always sent.
				response.append("' maxu='").append(r.getMaxUsers());
				response.append("' maxs='").append(r.getMaxSpectator());
				response.append("'>");

				// Room Name
				response.append("<n><![CDATA[").append(r.getName()).append("]]></n>");

				// Room Variables, only if the zone sends them with the room list
				if (z.getVarsOnRoomList()) {
					// The full variable list of every room is added to the reply.
					response.append(r.getXmlVarList());
				}

				response.append("</rm>");
			}

			response.append("</rmList>").append(closeHeader());

			// send the response to the client				
			LinkedList recipients = new LinkedList();
			recipients.add(ch);
			eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
		} else {
			SmartFoxServer.log.warning("Room list was requested by a non logged user! IP: " + getUserIp(ch));
		}
	}

	/**
	 * Request entering in a room with/without password
	 */
	private void handleJoinRequest(IXMLElement xml, int fromRoom, SocketChannel ch) {
		// Get the room node so we can extract the info
		xml = xml.getFirstChildNamed("room");
		// A missing <room> node is logged as a user who is not logged in.
		User u = sfs.getUserByChannel(ch);

		if ((u != null) && (xml != null)) {
			try {
				boolean isSpectator = false;

				// Gather request info
				int newRoom = Integer.parseInt(xml.getAttribute("id", ""));

				String spec = xml.getAttribute("spec", "");
				// Only "1" makes the user a spectator.
				if (spec.equals("1")) isSpectator = true;

				// "id", "leave" and "old" must all be integers. If one is missing, "Bad arguments"
				// is logged and the client gets no reply.
				int leaveRoom = Integer.parseInt(xml.getAttribute("leave", ""));
				int oldRoom = Integer.parseInt(xml.getAttribute("old", ""));
				String pword = xml.getAttribute("pwd", "");
				int oldRoomPlayerIndex = 0;

				// Old room variables
				Zone z = sfs.getZone(u.getZone());
				// The old room may not exist, for example on a first join. Then the player index
				// stays 0 and nothing is left.
				Room r = z.getRoom(oldRoom);
				
				// The index is read before the join, while the user still holds it in the old
				// room.
				if (r != null) {
					oldRoomPlayerIndex = u.getPlayerIndex(r);
				}

				// Process join request
				startJoinTransaction(u, r, z, newRoom, leaveRoom, oldRoomPlayerIndex, pword, isSpectator, true);
			} catch (NumberFormatException nfe) {
				SmartFoxServer.log.warning("Bad arguments in JoinRoom Request > " + u.getName());
			} catch (Exception e) {
				e.printStackTrace();
				SmartFoxServer.log.warning("Generic exception in JoinRoom Request > " + u.getName() + " - " + e);
			}
		} else {
			SmartFoxServer.log.warning("A non logged user is requesting a joinRoom " + getUserIp(ch));
		}
	}

	/**
	 * Start the transaction to complete the joining into a new room. The logic is: joining a new room + leave the previous room
	 */
	public boolean startJoinTransaction(User u, Room r, Zone z, int newRoom, int leaveRoom, int oldRoomPlayerIndex,
			String pword, boolean isSpectator, boolean broadcast) {
		// Join this room
		boolean success = joinRoom(newRoom, u.getChannel(), pword, isSpectator, broadcast);

		// The old room is left only after a successful join, so a refused join keeps the user
		// where he was. A "leave" of 0 or less keeps him in both rooms.
		if (success) {
			// Resign to previous room
			if (leaveRoom > 0 && r != null) {
				// Remove the user from the room and send the update
				r.removeUser(u, true, true);

				// Extensions hear of the exit before checkEmptyRoom may delete the room.
				broadcastUserRemoved(u, r, oldRoomPlayerIndex);
				checkEmptyRoom(r, u);
			}

			// Update the user count for the new room
			Room targetRoom = z.getRoom(newRoom);
			// The new room can be gone already, so the count update is guarded.
			if (targetRoom != null) {
				targetRoom.updateUserCount();
			}
		}

		return success;
	}

	/**
	 * Clean the room if it has no more users and its temp
	 */
	private void checkEmptyRoom(Room r, User u) {
		// Only temp rooms are removed, and only once no user is left.
		if (r.howManyUsers() < 1 && r.isTemp()) {
			// An empty non-game temp room survives while its creator's channel still has a user.
			// An empty game room is deleted anyway.
			if (!r.isGame()) {
				// Retrieve creator
				u = sfs.getUserByChannel(r.getCreator());

				// If this user left, we remove the room from the zone
				if (u == null) {
					SmartFoxServer.getInstance().getZone(r.getZone()).removeRoom(r, false);
					SmartFoxServer.log.info("Dynamic Room Deleted: " + r.getName());
				}
			} else {
				// This is a game room, delete it anyway
				SmartFoxServer.getInstance().getZone(r.getZone()).removeRoom(r, false);
				SmartFoxServer.log.info("Game Room Deleted: " + r.getName());
			}
		}
	}

	/**
	 * Join a room
	 */
	private boolean joinRoom(int roomId, SocketChannel ch, String password, boolean isSpectator, boolean broadcast) {
		StringBuffer response = new StringBuffer();
		boolean success = false;
		// Join the requesting user to the new room
		User u = sfs.getUserByChannel(ch);

		// Requests from users who are not logged in are only logged; no reply and no event.
		if (u != null) {
			Zone z = sfs.getZone(u.getZone());
			// The room id is looked up only in the user's own zone.
			Room r = z.getRoom(roomId);

			try {
				// Does this room exist?
				if (r != null) {
					// join this room
					r.join(u, password, isSpectator);
					
					// Join operation succes
					success = true;

					// With broadcast false, nothing is sent to the user or the room, but the
					// userJoin event below still fires.
					if (broadcast) {
						// Create a response message for the user
						response = makeHeader("sys", roomId, "joinOK");

						// Player id
						response.append("<pid id='").append(u.getPlayerIndex(r)).append("'/>");

						// Room Variable list
						response.append(r.getXmlVarList());

						// User list
						response.append("<uLs r='").append(roomId).append("'>");

						// Limbo rooms don't send their user list
						if (!r.isLimbo()) {
							// A limbo room sends an empty user list and no uER broadcast.
							response.append(r.getXmlUserList());
						}

						response.append("</uLs>");

						// Notify all room participants that a new user has joined
						if (!z.isEventDisabled(EVENT_USER_ENTER_ROOM) && !r.isLimbo()) {
							// Create the response message
							StringBuffer broadcastMsg = makeHeader("sys", roomId, "uER");

							// Add the user properties
							broadcastMsg.append("<u i ='").append(u.getUserId());
							broadcastMsg.append("' m='").append(u.isModerator() ? "1" : "0");

							// Is a game room?
							if (r.isGame()) {
								// Get the user player id
								int playerId = u.getPlayerIndex(r);
								// A player index of -1 marks a spectator: player 2 gives s='0'
								// p='2', and a spectator gives s='1' p='-1'.
								broadcastMsg.append("' s='").append(playerId == -1 ? "1" : "0");
								broadcastMsg.append("' p='").append(playerId);
							}
							
							// Closure tag
							broadcastMsg.append("'>");

							broadcastMsg.append("<n><![CDATA[").append(u.getName()).append("]]></n>");

							// Add User Variables
							broadcastMsg.append(u.getXmlVarList()).append("</u>");

							// Close root
							broadcastMsg.append(closeHeader());

							// Send the update message to everybody in the room except this user
							LinkedList allButMe = r.getChannellList();
							// The joining user is left out; he already has the user list in
							// joinOK.
							allButMe.remove(ch);

							// Send the message
							eventWriter.handleEvent(new ServerEvent(broadcastMsg.toString(), ch, allButMe));
						}
					}
				} else {
					// join failed (room doesn't exist?)
					SmartFoxServer.log.warning("User trying to join non existent room (" + roomId + ")! User: "
							+ u.getName() + ", IP: " + getUserIp(u.getChannel()));
					// A missing room is reported through the same JoinRoomException path as a
					// refused join.
					throw new JoinRoomException("Room does not exist or was just deleted (id=" + roomId + ")");
				}
			} catch (JoinRoomException jre) {
				// joinKO replaces the joinOK being built, so the client never gets both.
				if (broadcast) {
					// Configure a fail response for the client
					response = makeHeader("sys", 0, "joinKO");
					response.append("<error msg='").append(jre.getMessage()).append("' />");
				}

				// Write a description of this error into the log
				SmartFoxServer.log.info("Room Join Error: " + jre.getMessage() + ", User: " + u.getName() + ", IP: "
						+ u.getIpAddress());
			}

			// Send the response to the client if it's not an autojoin action
			if (broadcast) {
				// The closing tag is added only when broadcasting, the only case in which the
				// reply is sent.
				response.append(closeHeader());

				// Send the update message in private
				LinkedList recipients = new LinkedList();
				recipients.add(ch);
				
				// Event firing enabled?
				if (!z.isEventDisabled(EVENT_JOIN)) {
					// Disabling EVENT_JOIN suppresses both joinOK and joinKO.
					eventWriter.handleEvent(new ServerEvent(response.toString(), ch, recipients));
				}
			}

			// dispatch join event
			if (success) {
				InternalEventObject ioe = new InternalEventObject("userJoin");

				ioe.addParam("zone", u.getZone());
				ioe.addObject("user", u);
				ioe.addObject("room", r);

				ioe.addParam("uid", String.valueOf(u.getUserId()));
				// Both the Room object and its plain fields go to the extensions. The event
				// reaches the zone and the joined room's extension.
				ioe.addParam("roomName", r.getName());
				ioe.addParam("roomId", String.valueOf(r.getId()));
				ioe.addParam("roomIsGame", String.valueOf(r.isGame()));

				dispatchEvent(ioe, u.getZone(), r.getName());
			}
		} else {
			SmartFoxServer.log.warning("Non logged user trying to join a room. IP:" + getUserIp(ch));
		}

		return success;
	}

	/**
	 * Auto join a room. Used when a client performs a login it is automatically connected to the 1st room available
	 */
	private void autoJoinDefaultRoom(SocketChannel ch) {
		User u = sfs.getUserByChannel(ch);

		if (u != null) {
			// Get user zone and autoJoin room
			Zone z = sfs.getZone(u.getZone());
			// An id below 0 disables autojoin; then no join and no reply happen.
			int autoId = z.getAutoJoinRoom();

			// Autojoin enabled?
			if (autoId > -1) {
				// Join this room then refresh userlist
				joinRoom(autoId, ch, "", false, true);
			}
			
			// The count is refreshed whether or not the join succeeded.
			Room r = z.getRoom(autoId);
			if (r != null) {
				r.updateUserCount();
			}
		} else {
			SmartFoxServer.log.warning("Non logged user requested autojoin. IP: " + getUserIp(ch));
		}
	}

	/**
	 * User has left, notify everybody in the room
	 */
	private void notifyUserRemoval(IXMLElement xml, int roomId, SocketChannel ch) {
		// Only an administrator or a moderator may announce that a user has gone
		User sender = sfs.getUserByChannel(ch);
		// Only admins and moderators may announce a departure; anyone else is logged and ignored.
		if (sender == null || !(sender.isAdmin() || sender.isModerator())) {
			SmartFoxServer.log.warning("User removal notice from a user without rights. IP: " + getUserIp(ch));
			return;
		}

		// Get the "user" node
		xml = xml.getFirstChildNamed("user");

		// The user id comes from the <user> node, and the zone from its "z" attribute, not from
		// the sender's zone.
		try {
			// Get user id
			int uid = Integer.parseInt(xml.getAttribute("id", ""));

			// Get the room 2 update
			Zone z = sfs.getZone(xml.getAttribute("z", ""));
			// The room id is the request's "r".
			Room r = z.getRoom(roomId);

			// Room valid?
			if ((r != null && !r.isLimbo())) {
				// Event active?
				if (!z.isEventDisabled(EVENT_USER_LEAVE_ROOM) && r.howManyUsers() > 0) {
					// Send the update
					StringBuffer response = makeHeader("sys", roomId, "userGone");
					// add User Id into the response message
					response.append("<user id='" + uid + "' />").append(closeHeader());
	
					// Nothing is sent to an empty room or a limbo room. Otherwise the whole room
					// gets it, with no sender channel.
					LinkedList recipients = r.getChannellList();
					eventWriter.handleEvent(new ServerEvent(response.toString(), null, recipients));
				}
			}
		} catch (NumberFormatException nfe) {
			SmartFoxServer.log.warning("Error occurred while removing user, bad usrID = "
					+ xml.getAttribute("id", ""));
		}
	}

	/**
	 * User has left, notify everybody in the (new) room (this is for rooms automanaged by extensions)
	 */
	public void notifyUserRemoval(int uid, int roomId, String zoneName) {
		// Same as the client version, without the rights check, for callers inside the server.
		try {
			// Get the room 2 update
			Zone z = sfs.getZone(zoneName);
			Room r = z.getRoom(roomId);

			// Room valid?
			if ((r != null && !r.isLimbo())) {
				// Event active?
				if (!z.isEventDisabled(EVENT_USER_LEAVE_ROOM) && r.howManyUsers() > 0) {
					// Send the update
					StringBuffer response = makeHeader("sys", roomId, "userGone");
					// add User Id into the response message
					response.append("<user id='").append(uid)
							.append("' />").append(closeHeader());
	
					LinkedList recipients = r.getChannellList();
					eventWriter.handleEvent(new ServerEvent(response.toString(), null, recipients));
				}
			}
		} catch (NumberFormatException nfe) {
			SmartFoxServer.log.warning("Error occurred while removing user, bad usrID");
		}
	}

	/**
	 * When a room is removed notify all users inside the zone (that's the only way to repair all clients room lists)
	 */
	public void notifyRoomDeleted(Zone z, int roomId) {
		// Event disabled?
		if (!z.isEventDisabled(EVENT_ROOM_DELETED)) {
			// Create a message for the whole zone
			StringBuffer sb = new StringBuffer("<msg t='sys'><body action='roomDel'><rm id='");
			sb.append(roomId).append("'/></body></msg>");

			// Sent to every user in the zone so that all clients drop the room from their lists.
			// Built without makeHeader, so it has no "r" attribute.
			eventWriter.handleEvent(new ServerEvent(sb.toString(), null,  z.getAllUsersInZone()));
			
		}
	}

	/**
	 * PUBLIC MESSAGE sent from client
	 */
	private void handlePublicMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the message as plain text <txt> node
		xml = xml.getFirstChildNamed("txt");

		// A missing <txt> node throws, and processEvent logs it.
		String txtmsg = xml.getContent();
		User u = sfs.getUserByChannel(ch);
		// An empty message, null content, is treated like a request from a user who is not logged
		// in.
		if ((u != null) && (txtmsg != null)) {
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
			
			 // Silently ignore users in limbo
			if(r != null && r.isLimbo()) {
				// Limbo rooms ignore public messages without any reply.
				return;
			}

			// The sender must be inside the target room
			if (!u.isInRoom(roomId)) {
				// Checked before the filters, so messages to rooms the user has not joined never
				// touch the flood counters.
				return;
			}
			
			// Apply anti-flood filters
			if (ConfigData.ANTIFLOOD_ACTIVE) {
				// Both branches update the user's message time; applyFloodFilter does it at its
				// end.
				applyFloodFilter(txtmsg, u);
			} else {
				u.updateMessageTime();
			}

			// Apply bad word filter
			if (ConfigData.BADWORDS_ACTIVE) {
				txtmsg = applyBadWordFilter(txtmsg, u);
				// Message stroked out!
				if (txtmsg.equals("")) {
					// In mode 1 a message with bad words comes back empty and is dropped without
					// notice.
					return;
				}
			}

			if (r != null) {
				// With the internal event on, only the zone's extensions receive the message;
				// nothing goes to the room from here.
				if(z.isPubMsgInternalEventEnabled())
				{
					// Pass message to external handlers
					broadcastPublicMessage(z, r, u, txtmsg);
				} else {
					// dispatch public message
					dispatchPublicMessage(txtmsg, r, u);
				}
			} else {
				String uName = u != null ? u.getName() : "{ not available }";
				SmartFoxServer.log.warning("Public Message Request for non-existent room. User: " + uName + ", IP: "
						+ getUserIp(u.getChannel()));
			}
		} else {
			SmartFoxServer.log.warning("Non logged user trying to send public message. IP: " + getUserIp(ch));
		}
	}

	/**
	 * Dispatch public message
	 */
	public void dispatchPublicMessage(String msg, Room r, User u) {
		// Build the response
		StringBuffer response = makeHeader("sys", r.getId(), "pubMsg");

		// Sender id
		response.append("<user id='").append(u.getUserId()).append("' />");

		// Message text
		response.append("<txt><![CDATA[").append(Room.escapeCdata(msg)).append("]]></txt>").append(closeHeader());

		// Send the response
		eventWriter.handleEvent(new ServerEvent(response.toString(), u.getChannel(), r.getChannellList()));
	}

	/**
	 * PRIVATE MESSAGE sent from client
	 */
	private void handlePrivateMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the message as plain text <txt> node
		xml = xml.getFirstChildNamed("txt");

		// Get the recipient id
		int recipientId = Integer.parseInt(xml.getAttribute("rcp", "-1"));

		// A missing "rcp" becomes -1 and is refused. A non-numeric one throws, and processEvent
		// logs it as an invalid id.
		if (recipientId == -1) {
			SmartFoxServer.log.warning("Bad recipient ID for private message! IP: " + getUserIp(ch));
			return;
		}

		String txtmsg = xml.getContent();
		User u = sfs.getUserByChannel(ch);
		// rec is null when no user has that id.
		User rec = sfs.getUserById(new Integer(recipientId));

		if ((u != null) && (txtmsg != null)) {
			// Get the reference to the sender user zone
			Zone currZone = sfs.getZone(u.getZone());
			// Validate recipient 
			if (currZone.getBuddyManager() != null && currZone.getBuddyManager().isAdvancedMode()) {
				// In advanced buddy mode, validateRecipient may refuse the sender, for example
				// when the recipient has blocked him.
				boolean validRecipient = currZone.getBuddyManager().validateRecipient(u, rec);
				
				if (!validRecipient) {
					SmartFoxServer.log.info("Private message discarded. User: " + u.getName() + " is blocked in " + rec.getName() + " buddy list.");
					return;
				}
			}

			// Apply anti-flood filters
			if (ConfigData.ANTIFLOOD_ACTIVE) {
				applyFloodFilter(txtmsg, u);
			} else {
				u.updateMessageTime();
			}

			// Apply bad word filter
			if (ConfigData.BADWORDS_ACTIVE) {
				txtmsg = applyBadWordFilter(txtmsg, u);
				// Message stroked out!
				if (txtmsg.equals("")) {
					return;
				}
			}

			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);

			if (r != null) {
				// Check if the message goes to the internal event handlers
				if(z.isPrivMsgInternalEventEnabled())
				{
					// Pass message to external handlers
					broadcastPrivateMessage(z, r, u, rec, txtmsg);
				} else {
					// An unknown recipient with the alert on: the sender gets a notice from user
					// id -1 whose text starts with "-1|", and nothing else is sent.
					if(rec == null && ConfigData.PM_MISSING_RECIPIENT_ALERT) {
						// Build the response
						StringBuffer response = makeHeader("sys", roomId, "prvMsg");
	
						// Sender id
						response.append("<user id='-1' />");
	
						// Message text
						response.append("<txt><![CDATA[-1|Private message missing recipient with id:").append(recipientId).append("]]></txt>").append(closeHeader());
	
						// Send the response
						LinkedList ll = new LinkedList();
						// The notice has no sender channel and goes only to the sender.
						ll.add(u.getChannel());
						eventWriter.handleEvent(new ServerEvent(response.toString(), null, ll));
						return;
					}
					
					// dispatch private message
					dispatchPrivateMessage(r, u, rec, txtmsg);
				}
			} else {
				SmartFoxServer.log.warning("Private Message Request from non-existent room. User: " + u.getName() + ", IP: "
						+ getUserIp(u.getChannel()));
			}
		} else {
			SmartFoxServer.log.warning("Non logged user trying to send a private message. IP: " + getUserIp(ch));
		}
	}

	/**
	 * Dispatch private message
	 */
	public void dispatchPrivateMessage(Room r, User u, User rec, String msg) {
		// Build the response
		StringBuffer response = makeHeader("sys", r.getId(), "prvMsg");

		// Sender id
		response.append("<user id='").append(u.getUserId()).append("' />");

		// Message text
		response.append("<txt><![CDATA[").append(Room.escapeCdata(msg)).append("]]></txt>").append(closeHeader());

		// Send the response to recipient and sender
		SocketChannel senderChannel = u.getChannel();
		LinkedList ll = new LinkedList();
		// Without a recipient only the sender receives the message.
		if (rec != null) {
			ll.add(rec.getChannel());
		}
		// The sender always receives his own message back.
		ll.add(u.getChannel());
		eventWriter.handleEvent(new ServerEvent(response.toString(), senderChannel, ll));
	}

	/**
	 * MODERATOR MESSAGE sent from Administrator/Moderator
	 */
	private void handleModMessage(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the sender user
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		// Requests from users who are not logged in are dropped.
		if (u == null) return;
		Zone z = SmartFoxServer.getInstance().getZone(u.getZone());

		// Get the message as plain text <txt> node
		xml = xml.getFirstChildNamed("txt");

		// "t" selects the target: "z" the sender's zone, "r" (the default) a room, "u" a user. Any
		// other value sends nothing.
		String type = xml.getAttribute("t", "r");
		String id = xml.getAttribute("id", "");
		String message = xml.getContent();

		// Send the message, if we have one!
		if ((message != null) && (message.length() > 0)) {
			// A zone message ignores "id". Room and user messages need a numeric id, and the
			// sender's rights are checked inside sendAdminMessage.
			if (type.equals("z")) {
				// ADMIN to ZONE message
				sendAdminMessage(u, roomId, message, z, MESSAGE_TYPE_MOD);
			} else {
				try {
					// ADMIN to ROOM or USER message
					int theId = Integer.parseInt(id);

					if (type.equals("r")) {
						// The room must be in the sender's zone, but a user id is looked up across
						// the whole server.
						Room r = z.getRoom(theId);
						if (r != null) {
							sendAdminMessage(u, roomId, message, r, MESSAGE_TYPE_MOD);
						}
					} else if (type.equals("u")) {
						User recipient = SmartFoxServer.getInstance().getUserById(new Integer(theId));
						sendAdminMessage(u, roomId, message, recipient, MESSAGE_TYPE_MOD);
					}
				} catch (NumberFormatException nfe) {
					SmartFoxServer.log.warning("Mod Message failed: bad id");
				}
			}
		}
	}

	/**
	 * Admin message to a single user
	 */
	public void sendAdminMessage(User sender, int roomId, String message, User recipient, String msgType) {
		// Send the message
		if ((sender != null) && (recipient != null)) {
			// Check if the sender is an Admin or Moderator
			if (sender.isAdmin() || sender.isModerator()) {
				// Send the msg
				LinkedList ll = new LinkedList();
				// Only admins and moderators may send; anyone else is ignored without a reply.
				ll.add(recipient.getChannel());

				sendAdminMessageToList(sender, roomId, message, ll, msgType);
			}
		}
	}

	/**
	 * Admin notification to a single user (sys event)
	 */
	public void sendAdminMessage(String message, User recipient, String msgType) {
		// Send the message
		if (recipient != null) {
			LinkedList ll = new LinkedList();
			ll.add(recipient.getChannel());

			// Server notices, such as flood and swearing warnings, skip the rights check and carry
			// the recipient's own id as sender.
			sendAdminMessageToList(recipient, 0, message, ll, msgType);
		}
	}

	/**
	 * Admin message to all users in a room
	 */
	public void sendAdminMessage(User sender, int roomId, String message, Room recipient, String msgType) {
		// The sender must not be null here; this overload does not check.
		if (sender.isAdmin() || sender.isModerator()) {
			LinkedList ll = recipient.getChannellList();
			sendAdminMessageToList(sender, roomId, message, ll, msgType);
		}
	}

	/**
	 * Admin message to all users in a zone
	 */
	public void sendAdminMessage(User sender, int roomId, String message, Zone recipient, String msgType) {
		if (sender.isAdmin() || sender.isModerator()) {
			// Reaches every channel of the zone.
			LinkedList ll = recipient.getChannelList();
			sendAdminMessageToList(sender, roomId, message, ll, msgType);
		}
	}

	/**
	 * Admin message to all users connected on server
	 */
	public void sendAdminMessage(User sender, String message, String msgType) {
		if (sender.isAdmin() || sender.isModerator()) {
			// Reaches every user connected to the server.
			sendAdminMessageToList(sender, message, SmartFoxServer.getInstance().getGlobalUserList(), msgType);
		}
	}

	/**
	 * Admin message to a variable recipients list
	 */
	private void sendAdminMessageToList(User sender, String message, LinkedList recipients, String type) {
		sendAdminMessageToList(sender, 0, message, recipients, type);
	}

	private void sendAdminMessageToList(User sender, int roomId, String message, LinkedList recipients, String type) {
		// The action is the type plus "Msg": MESSAGE_TYPE_MOD gives modMsg, MESSAGE_TYPE_DMN gives
		// dmnMsg.
		StringBuffer response = makeHeader("sys", roomId, type + "Msg");

		// Sender id
		response.append("<user id='").append(sender.getUserId()).append("' />");

		// Message text
		response.append("<txt><![CDATA[").append(Room.escapeCdata(message)).append("]]></txt>").append(closeHeader());

		// Send the message
		eventWriter.handleEvent(new ServerEvent(response.toString(), sender != null ? sender.getChannel() : null, recipients));
	}

	/**
	 * PASS AN OBJECT to another room's participants
	 */
	private void handleASObject(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the sender user
		User u = sfs.getUserByChannel(ch);

		if (u != null) {
			// The sender must be inside the target room
			if (!u.isInRoom(roomId)) {
				return;
			}
	
			// Reached only by users who are inside the target room.
			u.updateMessageTime();
	
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);
	
			// Room valid?
			if (r != null) {
				// Create the message
				StringBuffer response = makeHeader("sys", roomId, "dataObj");
	
				// Sender id
				response.append("<user id='").append(u.getUserId()).append("' />");
	
				// DataObject Message
				response.append("<dataObj><![CDATA[").append(Room.escapeCdata(xml.getContent())).append("]]></dataObj>").append(closeHeader());
	
				// Send the message to everybody in the room except this user
				LinkedList allButMe = r.getChannellList();
				// Everyone in the room except the sender receives the object.
				allButMe.remove(ch);
	
				// Send the message
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, allButMe));
			} else {
				SmartFoxServer.log.warning("Object Message Request for non-existent room. IP: " + getUserIp(ch));
			}
		} else {
			SmartFoxServer.log.warning("Non logged user trying to send an object. IP: " + getUserIp(ch));
		}
	}

	/**
	 * PASS AN OBJECT to a group of participants
	 */
	private void handleASObjectToGroup(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the sender user
		User u = sfs.getUserByChannel(ch);

		if (u != null) {
			// The sender must be inside the target room
			if (!u.isInRoom(roomId)) {
				return;
			}

			u.updateMessageTime();

			// Deserialize the object to get the recipients
			String dataObj = xml.getContent();

			// Empty content sends nothing.
			if (dataObj != null) {
				ActionscriptObject aso = ASObjectSerializer.deserialize(dataObj);
				// "_$$_" holds the recipient ids separated by commas: "12,15,x" reaches users 12
				// and 15, and x is skipped.
				String[] toList = aso.getString("_$$_").split(",");
				
				// Remove the recipients node from the object
				aso.removeElement("_$$_");
				
				// Re-serialize the object
				dataObj = ASObjectSerializer.serialize(aso);

				// Create the recipients list 
				LinkedList ll = new LinkedList();

				// Populate the recipients list
				for (int i = 0; i < toList.length; i++) {
					try {
						// Ids that do not parse or that match no user are skipped. If none are
						// left, nothing is sent.
						Integer id = new Integer(toList[i]);
						User usr = SmartFoxServer.getInstance().getUserById(id);
						if (usr != null) {
							ll.add(usr.getChannel());
						}
					} catch (NumberFormatException nfe) {/* do nothing */
					}
				}

				// Send the message to the recipients
				if (ll.size() > 0) {
					// Create the message
					StringBuffer response = makeHeader("sys", roomId, "dataObj");

					// Sender id
					response.append("<user id='").append(u.getUserId()).append("' />");

					// DataObject Message
					response.append("<dataObj><![CDATA[").append(Room.escapeCdata(dataObj)).append("]]></dataObj>").append(closeHeader());

					// Send the message
					eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
				}
			}
		} else {
			SmartFoxServer.log.warning("Non logged user is trying to send an object. IP: " + getUserIp(ch));
		}
	}

	/**
	 * HANDLE USER VARIABLE UPDATES
	 */
	private void handleSetUserVariables(IXMLElement xml, int roomId, SocketChannel ch) {
		// Get the user vars
		xml = xml.getFirstChildNamed("vars");

		// Retrieve user zone
		User u = sfs.getUserByChannel(ch);

		if (u != null) {
			u.updateMessageTime();

			Zone z = sfs.getZone(u.getZone());
			
			// Nodes to loop
			StringBuffer userVariables = new StringBuffer("<vars>");
			// A missing <vars> node throws, and processEvent logs it.
			Enumeration varNodes = xml.enumerateChildren();
			
			// single variable detals
			IXMLElement varNode;
			String vName;
			String vType;
			String vValue;
			
			// Add all variables to user
			while (varNodes.hasMoreElements()) {
				varNode = (IXMLElement) varNodes.nextElement();

				// Get variable name, type and value
				vName = varNode.getAttribute("n", "");
				vType = varNode.getAttribute("t", "");
				vValue = varNode.getContent();

				// setUserVariable returns "" for an unchanged value, so only changes and deletions
				// go into the update.
				userVariables.append(setUserVariable(vName, vType, vValue, u));
			}

			userVariables.append("</vars>");
			
			// Set up the recipients list
			Set<SocketChannel> recipients =  new HashSet<SocketChannel>();
			
			// Build the update message
			StringBuffer message = makeHeader("sys", roomId, "uVarsUpdate");

			// Add user ID
			message.append("<user id='").append(u.getUserId()).append("' />");

			// List of the modified variables
			message.append(userVariables).append(closeHeader());
			
			// Get ActiveRooms IDS
			int[] roomIds = u.getRoomsConnected();
			// Collect the recipients of all joined rooms (the set avoids sending the update to the same person twice)
			for (int i = 0; i < roomIds.length; i++) {
				Room room = z.getRoom(roomIds[i]);

				if (room != null && !room.isLimbo()) {
					LinkedList allButMe = room.getChannellList();
					// The sender is left out. The set merges rooms shared with him, so nobody gets
					// the update twice. With no changes the update still goes out, with an empty
					// <vars>.
					allButMe.remove(u.getChannel());
					
					// Add the channels to the set
					recipients.addAll(allButMe);
				}
			}
			
			// Send the update message in the user room
			SmartFoxServer.log.fine("User " + u.getName() + " updates variables: " + userVariables);
			// The update is sent even when no variable changed.
			eventWriter.handleEvent(new ServerEvent(message.toString(), u.getChannel(), new LinkedList(recipients)));
		}
	}

	/**
	 * Update the buddy variables: syntax = <var n="varName"><![CDATA[value]]></var> For the moment we only allow String
	 * variables so no data type exists
	 */
	private void handleSetBuddyVars(IXMLElement xml, SocketChannel sc) {
		// Extract the node
		xml = xml.getFirstChildNamed("vars");

		// Get the sender user
		User u = sfs.getUserByChannel(sc);
		// -1 means no limit. It stays -1 when the sender is not logged in, and doSetBuddyVars then
		// does nothing.
		int limit = -1;
		
		if (u != null) {
			u.updateMessageTime();
			limit = sfs.getZone(u.getZone()).getBuddyManager().getMaxBuddyVars();
		}
		
		// Extract buddy var nodes
		Enumeration varNodes = xml.enumerateChildren();
		Map<String, String> vars = new HashMap<String, String>();
		int added = 0;
		
		while (varNodes.hasMoreElements()) {
			IXMLElement varNode = (IXMLElement) varNodes.nextElement();
			String name = varNode.getAttribute("n", "");

			// Only a name neither held nor already taken counts against the limit
			if (limit >= 0 && !u.buddyVariables.containsKey(name) && !vars.containsKey(name) && u.buddyVariables.size() + added++ >= limit) {
				SmartFoxServer.log.warning("Too many buddy variables for user: " + u.getName() + ", IP: " + getUserIp(u.getChannel()));
				// Variables before the one over the limit are still applied; the rest of the
				// request is dropped.
				break;
			}
			
			// A name repeated in the request keeps its last value.
			vars.put(name, varNode.getContent());
		}
		
		doSetBuddyVars(u, vars);
	}
	
	public void doSetBuddyVars(User u, Map<String, String> vars) {
		// Dispatch the buddy variable update
		if (u != null) {
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			
			// Zones without a buddy list ignore the update.
			if (z.hasBuddyList()) {
				u.updateMessageTime();
	
				// Make the update
				List<String> changedVars = z.getBuddyManager().setBuddyVariables(u, vars);
	
				// Broadcast this update
				if (changedVars.size() > 0) {
					// Set the buddylist changed flag for users who reload the buddyList offline or during a reconnection
					if (!u.buddyListChanged()) u.setBuddyListChanged();
					// Only the names that really changed are sent, to the clients registered for
					// this user's updates.
					LinkedList recipients = z.getBuddyManager().getClientsToUpdate(u.getName());
					sendBuddyListUpdate(recipients, u.getName(), u.getUserId(), true, changedVars);
				}
			}
		}
	}

	/**
	 * Set buddy active block status
	 */
	private void handleSetBuddyBlockStatus(IXMLElement xml, SocketChannel sc) {
		xml = xml.getFirstChildNamed("n");

		User u = sfs.getUserByChannel(sc);
		if (u != null && xml != null) {
			// Only x='1' blocks the buddy; anything else unblocks.
			boolean status = xml.getAttribute("x", "0").equals("1");
			String buddyName = xml.getContent();
			
			setBuddyBlockStatus(u, buddyName, status);
		}
	}
	
	public void setBuddyBlockStatus(User u, String buddyName, boolean isBlocked) {
		Zone z = sfs.getZone(u.getZone());
		z.getBuddyManager().setBuddyBlockStatus(u, buddyName, isBlocked);
		
		SmartFoxServer.log.fine("Buddy block status set -> " + isBlocked  + ", buddy: " + buddyName + ", user: " + u.getName());
	}

	/**
	 * Update the Room variables: syntax = <var n="varName" t="dataType"><![CDATA[value]]></var>
	 */
	private void handleSetRoomVariables(IXMLElement xml, int roomId, SocketChannel ch, boolean creatingRoom) {
		// Extract the node
		xml = xml.getFirstChildNamed("vars");
		
		// Only so='0' turns ownership off; a missing attribute keeps it on.
		String setOwnership = xml.getAttribute("so", "1");	// 1 = default on
		
		// Get the sender user
		User u = sfs.getUserByChannel(ch);

		if (u != null) {
			// The sender must be inside the target room
			if (!creatingRoom && !u.isInRoom(roomId)) {
				// While a room is being created its creator is not inside it yet, so the
				// membership check is skipped.
				return;
			}

			// Retrieve the room
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);

			// Silently ignore limbo rooms
			if (r != null && r.isLimbo()) {
				// Limbo rooms ignore room variables without a reply.
				return;
			}
				
			// Update last action time
			u.updateMessageTime();
			
			StringBuffer response = makeHeader("sys", roomId, "rVarsUpdate");
			
			// Extract all the variable nodes
			Enumeration varNodes = xml.enumerateChildren();
			IXMLElement varNode;
			int changeCount = 0;
			
			// String data
			String vName;
			String vType;
			String vValue;
			String changeResult = null;
			// boolean data
			boolean vPrivate;
			boolean vPersist;
			
			// Add all variables to the room
			response.append("<vars>");
			while (varNodes.hasMoreElements()) {
				varNode = (IXMLElement) varNodes.nextElement();

				// Get variable details
				vName = varNode.getAttribute("n", "");
				vType = varNode.getAttribute("t", "");
				vValue = varNode.getContent();
				// Only pr='1' makes a variable private.
				vPrivate = varNode.getAttribute("pr", "").equals("1");
				
				// The variable is persistent only if explicitly flagged
				vPersist = varNode.getAttribute("pe", "").equals("1");

				SmartFoxServer.log.finer("VAR: " + vName + ", T:" + vType + ", V:" + vValue + ", PR:" + vPrivate
						+ ", PE:" + vPersist);

				// Set the variable into the room
				changeResult = setRoomVariable(r, vName, vType, vValue, vPrivate, vPersist, u, (setOwnership.equals("0")) ? false : true);
				
				// Update notification counter
				if (changeResult != null) {
					// Only changed or deleted variables are counted and sent.
					changeCount++;
					response.append(changeResult);
				}
			}

			// Send the update in the room
			response.append("</vars>");
			response.append(closeHeader());

			// Update room only if changes have took place
			if (changeCount > 0) {
				// With no changes nothing is sent. Otherwise the whole room gets the update, the
				// sender included.
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, r.getChannellList()));
			}
		}
	}

	/**
	 * Set a Room variable. Return the <var> String if the value has changed or null cause no change has taken place
	 */
	public String setRoomVariable(Room r, String vn, String vt, String vv, boolean pr, boolean ps, User u, boolean setOwnership) {
		StringBuffer result = new StringBuffer("");
		
		// Type "x" deletes the variable
		if (vt.equals("x")) {
			// A deletion is reported only when deleteVariable says a variable was removed.
			if (r.deleteVariable(vn, u)) {
				result.append("<var n='").append(vn);
				result.append("' t='x' />");
			}
		} else {
			if (r.setVariable(vn, vt, vv, pr, ps, u, setOwnership)) {
				result.append(r.getXmlVariable(vn));
			}
		}

		// null means nothing changed, which lets the caller count changes.
		return (result.length() > 0 ? result.toString() : null);
	}
	
	/*
	 * Set user variable and generate return <var> string
	 */
	public String setUserVariable(String vn, String vt, String vv, User u) {
		StringBuffer result = new StringBuffer("");
		
		// Type "x" deletes the variable
		if (vt.equals("x")) {
			// Unlike room variables, a deletion is always reported, even for a name the user did
			// not hold.
			u.deleteVariable(vn);
			result.append("<var n='").append(Room.escapeXmlAttribute(vn));
			result.append("' t='x' />");
		} else {
			if (u.setVariable(vn, vv, vt)) {
				result.append("<var n='").append(Room.escapeXmlAttribute(vn));
				result.append("' t='").append(Room.escapeXmlAttribute(vt));
				result.append("'><![CDATA[").append(Room.escapeCdata(vv)).append("]]></var>");
			}
		}

		// Returns "" for no change, never null, so callers can append the result directly.
		return result.toString();
	}

	/**
	 * Create a new room
	 */
	private void handleCreateRoom(IXMLElement xml, int roomId, SocketChannel ch) throws CreateRoomException {
		// Error msg
		String errorMsg = "";

		// we have to extract the room fields
		xml = xml.getFirstChildNamed("room");

		// Any "tmp" except "0", a missing one included, makes the room temp. Only gam='1' makes it
		// a game room.
		String isTemp = xml.getAttribute("tmp", "");
		String isGame = xml.getAttribute("gam", "");
		String exit = xml.getAttribute("exit", "");
		String joinAsSpectator = xml.getAttribute("jas", "0");

		// <name>, <pwd> and <max> must be present; a missing one throws before any check.
		String roomName = xml.getFirstChildNamed("name").getContent();
		String password = xml.getFirstChildNamed("pwd").getContent();

		// max users / spectators
		String maxUsers = xml.getFirstChildNamed("max").getContent();
		
		// Should the client receive userCount updates?
		String uCnt = null;
		// <uCnt> is optional; without it the room keeps its default for user count updates.
		IXMLElement xmlUCnt = xml.getFirstChildNamed("uCnt");
		if (xmlUCnt != null) uCnt = xmlUCnt.getContent();
		
		// max spectators
		String maxSpectators = xml.getAttribute("spec", "");

		// Get user zone
		User u = sfs.getUserByChannel(ch);

		// Wake up time ctr
		if (u != null) {
			// Requests from users who are not logged in are ignored.
			u.updateMessageTime();

			// Get zone reference
			Zone z = sfs.getZone(u.getZone());

			// Clean up the room name
			roomName = SmartFoxLib.cleanUpString(roomName, z.roomNameAvoidChars, z.getMaxRoomNameLen());

			// check for invalid/used room name
			if (roomName.equals("")) {
				// Room name not valid
				errorMsg = "Bad or empty room name.";
			} else if (z.roomNameAlreadyExist(roomName)) {
				// The name was cleaned above, so these checks see the name as it will be stored.
				// The first failing check gives the error text.
				errorMsg = "Room name already taken = " + roomName;
			} else if (z.getRoomCount() >= Zone.MAX_ROOMS) {
				// Too many rooms
				errorMsg = "Too many rooms.";
			} else if (u.getRoomsCreatedCount() >= z.getMaxRoomsPerUser()) {
				// User has reached the max. amount of rooms that he can create
				errorMsg = "You have reached the max. amount of rooms that you can create at once.";
			}

			try {
				// One error per request; the client gets createRmKO.
				if(errorMsg.equals(""))
				{
					// No errors, we can create this user defined room
					int maxU, maxS;
	
					// The defaults apply only when parsing fails below.
					if (isGame.equals("1")) {
						maxU = 16;
						maxS = 0;
					} else {
						maxU = 40;
						maxS = 0;
					}
	
					// Try to cast the user defined values
					try {
						// Both values are parsed in one try. Max "20" with an empty "spec" keeps
						// 20 users and leaves 0 spectators.
						maxU = Integer.parseInt(maxUsers);
						maxS = Integer.parseInt(maxSpectators);
					} catch (NumberFormatException nfe) {
						// Bad values, continue with the defaults
					}
	
					// The room is private exactly when the password is not empty.
					boolean temp = isTemp.equals("0") ? false : true;
					boolean game = isGame.equals("1") ? true : false;
					
					// Create the new room
	
					Room rm = sfs.createRoom(z.getName(), roomName, maxU, maxS, temp, game, (password.length() > 0), password);
					// The creator is stored so that checkEmptyRoom keeps a non-game temp room
					// while he is still connected.
					rm.setCreator(ch);
	
					if (uCnt != null) {
						// Pass user count update preference
						rm.setUcountUpdates(uCnt.equals("1"));
					}
	
					// Add the room to the temp rooms list of the requesting user
					u.addCreatedRoom(rm);
	
					// Set Room vars
					handleSetRoomVariables(xml, rm.getId(), ch, true);
					
					// Room extension tag
					IXMLElement xtXml = xml.getFirstChildNamed("xt");
					
					// The <xt> node is optional. Without a name in "n", no extension is created.
					if(xtXml != null)
					{
						String xtName = xtXml.getAttribute("n", "");
						String xtScript = xtXml.getAttribute("s", "");
						
						// Set type: 1 = java, 2 = actionscript, 3 = python
						int type = 1;
						
						// The script suffix chooses the type. Only all-lower or all-upper ".as"
						// and ".py" count; ".Py" stays Java.
						if(xtScript.endsWith(".as") || xtScript.endsWith(".AS"))
						{
							type = 2;
						}
						else if(xtScript.endsWith(".py") || xtScript.endsWith(".PY"))
						{
							type = 3;
						}
						// Create the room extension				
						if(!xtName.equals(""))
						{
							// The extension exists before broadcastRoomAdded, so it can receive
							// the newRoom event.
							SmartFoxServer.getInstance().getExtensionHandler().createExtension(xtName, xtScript, type, u.getZone(), rm.getId());
						}
					}
		
					// Dispatch room added event
					broadcastRoomAdded(z, rm);
		
					// Room is created
					SmartFoxServer.log.info("Room [ " + roomName + " ] created!");
					
					// Event fired?
					if (!z.isEventDisabled(EVENT_ROOM_ADDED)) {
						// Now notify the room creation to all clients so they update their room lists
						eventWriter.handleEvent(new ServerEvent(getRoomUpdateXML(rm), ch, z.getAllUsersInZone()));
					}
						
					// Is this room a game room? (the requester auto-join to it)
					if (game) {
						// Create a join request XML message
						StringBuffer joinReq = new StringBuffer("<zz><room id='").append(rm.getId());
						// The password is escaped because this string is parsed as XML again.
						// "exit" and "jas" are copied as sent.
						joinReq.append("' pwd='").append(Room.escapeXmlAttribute(password));
						joinReq.append("' leave='").append(exit);
						joinReq.append("' old='").append(roomId);
						joinReq.append("' spec='").append(joinAsSpectator).append("' /></zz>");
	
						try {
							// The creator joins a new game room through a built join request, the
							// same path a client joinRoom takes. A missing "exit" fails there with
							// "Bad arguments", and no join happens.
							IXMLParser xmlParser = XMLParserFactory.createDefaultXMLParser();
							IXMLReader reader = StdXMLReader.stringReader(joinReq.toString());
							xmlParser.setReader(reader);
							IXMLElement xmlMsg = (IXMLElement) xmlParser.parse();
	
							// Process the join request for the new room
							handleJoinRequest(xmlMsg, roomId, ch);
						} catch (Exception e) {
							SmartFoxServer.log.warning("Problems creating a room: " + e);
						}
					}
				} else {
					// Validation errors are answered here. Errors from createRoom reach the catch
					// below.
					sendRoomCreationError(errorMsg, z, ch);
				}
			} catch (CreateRoomException cre) {
				sendRoomCreationError(cre.getMessage(), z, ch);
			}
		}
	}
	
	/**
	 * Return the room update XML message
	 */
	public String getRoomUpdateXML(Room rm) {
		StringBuffer sb = makeHeader("sys", 0, "roomAdd");
		sb.append("<rm id='").append(rm.getId());
		sb.append("' priv='").append(rm.isPrivate() ? "1" : "0");
		sb.append("' temp='").append(rm.isTemp() ? "1" : "0");
		sb.append("' game='").append(rm.isGame() ? "1" : "0");
		// These attribute names, max, spec and limbo, differ from the room list's maxu, maxs and
		// lmb.
		sb.append("' max='").append(rm.getMaxUsers());
		sb.append("' spec='").append(rm.getMaxSpectator());
		sb.append("' limbo='").append(rm.isLimbo() ? "1" : "0");
		sb.append("'>");
		sb.append("<name><![CDATA[").append(rm.getName()).append("]]></name>");
		sb.append(rm.getXmlVarList());
		sb.append("</rm>");
		sb.append(closeHeader());

		return sb.toString();
	}

	/**
	 * Room creation error
	 */
	private void sendRoomCreationError(String errorMsg, Zone z, SocketChannel ch) {
		// Event enabled?
		if (!z.isEventDisabled(EVENT_ROOM_ADDED)) {
			// Room name not valid, send an error back
			User u = sfs.getUserByChannel(ch);
			// With EVENT_ROOM_ADDED disabled, neither the warning nor the createRmKO reply is
			// produced.
			String uName = "";
			
			if (u != null) uName = u.getName();
			
			SmartFoxServer.log.warning("Error during Room creation: [Zone = " + z.getName() + "] " + errorMsg + " -- User: "
					+ uName + ", IP: " + ch.socket().getInetAddress());

			// Invalid/occupied, send an error message
			StringBuffer response = makeHeader("sys", 0, "createRmKO");
			response.append("<room e='").append(errorMsg).append("'/>");
			response.append(closeHeader());

			// Send the response to the client			
			LinkedList ll = new LinkedList();
			ll.add(ch);
			eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
		}
	}

	/**
	 * Leave a room the user was in
	 */
	private void handleLeaveRoom(IXMLElement xml, int fromRoom, SocketChannel ch) {
		xml = xml.getFirstChildNamed("rm");
		// A missing <rm> node throws. A non-numeric id is ignored without a reply.
		String rid = xml.getAttribute("id", "");

		try {
			int toLeave = Integer.parseInt(rid);
			User u = sfs.getUserByChannel(ch);

			leaveRoom(u, toLeave, fromRoom, true);
		} catch (NumberFormatException nfe) { // do nothing
		}
	}
	
	/**
	 * Leave a room (default mode, client performs the event handling)
	 */
	public void leaveRoom(User u, int roomId, int fromRoom, boolean broadcastEvent) {
		if (u != null) {
			// Room must not be last room
			if (u.getRoomsConnectedCount() > 1) {
				// A user cannot leave his last room; such a request is ignored without a reply.
				Zone z = sfs.getZone(u.getZone());
				Room r = z.getRoom(roomId);
				// The player index is read before removeUser, after which the user no longer has
				// one in this room.
				if (r != null) {

					// Store info about the room and the player index of current user
					int oldRoomPlayerIndex = u.getPlayerIndex(r);
					// Remove the user from the room
					r.removeUser(u, true, true);

					// Notify all room users that this user is gone
					broadcastUserRemoved(u, r, oldRoomPlayerIndex);
					// Extensions hear of the exit before checkEmptyRoom may delete the room.
					checkEmptyRoom(r, u);

					// send confirmation message to client
					if (!z.isEventDisabled(EVENT_ROOM_LEFT) && broadcastEvent) {
						// The reply carries the requester's room as "r" and the room left as the
						// <rm> id.
						StringBuffer response = makeHeader("sys", fromRoom, "leaveRoom");
						response.append("<rm id='").append(String.valueOf(roomId)).append("' />");
						response.append(closeHeader());

						LinkedList ll = new LinkedList();
						ll.add(u.getChannel());

						eventWriter.handleEvent(new ServerEvent(response.toString(), u.getChannel(), ll));
					}
				}
			}
		}
	}
	
	/**
	 * Leave a room (default mode, client performs the event handling)
	 */
  public void leaveRoom(User u, int roomId, boolean broadcastEvent)
  {
    // -1 stands for "no room" in the reply's "r" attribute.
    leaveRoom(u, roomId, -1, broadcastEvent);
  }

	/**
	 * Kick a user
	 */
	public void kickUser(SocketChannel ch) {
		// Disconnects at once, unlike the delayed KickUser task.
		SmartFoxServer.getInstance().lostConnection(ch);
	}

	/**
	 * Manage roundtrip request
	 */
	private void handleRoundTripRequest(int roomId, SocketChannel ch) {
		// Create the message
		StringBuffer response = makeHeader("sys", roomId, "roundTripRes").append(closeHeader());

		// Send the response back to the client
		LinkedList ll = new LinkedList();
		// Replies at once with the same room id, so the client can time the round trip.
		ll.add(ch);
		
		eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
	}

	/**
	 * From spectator to player and back on room
	 */
	private void handleSpectatorSwitch(int roomId, SocketChannel ch) {
		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		switchSpectator(u, roomId, true);
	}
	
	/**
	 * From spectator to player and back on room
	 */
	public void switchSpectator(User u, int roomId, boolean broadcastEvent) {
		if (u != null) {
			SocketChannel userChannel = u.getChannel();
			
			// Create the response for the requester and for the other room mates
			StringBuffer responseForRequester = makeHeader("sys", roomId, "swSpec");
			StringBuffer responseForRoomMates = makeHeader("sys", roomId, "swSpec");

			// Get the room instance
			Zone z = sfs.getZone(u.getZone());
			Room r = z.getRoom(roomId);

			// An unknown room id does nothing.
			if (r != null) {
				// Is the user a spectator?
				if (u.isSpectator()) {
					// Switch 2 player - player id is new or re-cycled
					int res = r.switchSpectator(u);
					// Only a spectator is switched, to player; a player gets no reply.
					responseForRequester.append("<pid id='").append(res).append("' />").append(closeHeader());
					responseForRoomMates.append("<pid id='").append(res).append("' u='").append(u.getUserId()).append("'/>").append(closeHeader());

					// ============================================================================
					// Send messages
					// ============================================================================
					LinkedList userResponse = new LinkedList(); // UserList holding only u channel 
					userResponse.add(userChannel);
					
					LinkedList otherChannels = r.getChannellList();
					// The requester is left out of the room mates' list because he gets his own
					// message.
					otherChannels.remove(userChannel); // Remove u channel
	
					if (!z.isEventDisabled(EVENT_SPECTATOR_SWITCHED) && broadcastEvent) {
						// Establish whether u has gone spec or not
						eventWriter.handleEvent(new ServerEvent(responseForRequester.toString(), u.getChannel(), userResponse));
		
						// The requester always gets res, but the room mates only hear of a result
						// above 0.
						if (res > 0) {
							eventWriter.handleEvent(new ServerEvent(responseForRoomMates.toString(), u.getChannel(), otherChannels));
						}
					}
					
					// Extension notification
					broadcastSpectatorSwitched(u, res, r);
				}
			}
		}
	}

	/**
	 * Load the buddy list of the requester and send it back
	 */
	private void handleLoadBuddyList(SocketChannel ch) {
		// Create the response
		StringBuffer response = makeHeader("sys", -1, "bList");

		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		if (u != null) {
			Zone z = SmartFoxServer.getInstance().getZone(u.getZone());
			if (z != null) {
				// If the zone doesn't have buddylist good bye
				if (!z.hasBuddyList()) {
					// Without an active buddy list the client gets no reply, only a log entry.
					SmartFoxServer.log.warning("Can't load buddy list for user: " + u.getName()
							+ " -- Zone: " + z.getName() + " doesn't have an active buddy list system.");
					return;
				}
				
				try {
					// A BuddyListException replaces the whole list with an <err> node.
					LoadableBuddyList bList = z.loadBuddyList(u.getName());
					LoadableBuddyItem b = null;
	
					// Add buddyVariables
					response.append( getXmlBuddyVariables("mv", bList.variables) );
	
					response.append("<bList>");
	
					// Append each item to the XML buffer
					synchronized (bList.buddies) {
						// The list is locked while it is iterated, so other threads cannot change
						// it meanwhile.
						Iterator<LoadableBuddyItem> i = bList.buddies.iterator();
						while (i.hasNext()) {
							b = i.next();
							
							// Add buddy status, id and "is ignored" flag
							response.append("<b s='").append(b.isActive() ? "1" : "0");
							response.append("' i='").append(b.getUserId());
							response.append("' x='").append(b.isIgnored() ? "1" : "0");
							response.append("'>");
							
							// Add name
							response.append("<n><![CDATA[").append(b.getName()).append("]]></n>");
							
							// Add buddy variables (if any)
							User user = SmartFoxServer.getInstance().getUserById(b.getUserId());
							// Online buddies send their current variables. Offline ones fall back
							// to the variables the manager kept for them.
							if (user != null) {
								if (user.buddyVariables.size() > 0) {
									response.append(getBuddyVariables(user));
								}
							} else {
								Map<String, String> vars = z.getBuddyManager().getOfflineBuddyVariables(b.getName());
								if (vars != null) {
									response.append(getXmlBuddyVariables("vs", vars));
								}
							}
							
							response.append("</b>");
						}
					}
	
					// Close Root
					response.append("</bList>");
				} catch (BuddyListException ble) {
					SmartFoxServer.log.warning(ble.toString());
					// The error reply still gets the closing tag and is sent.
					response.append("<err>Unable to load the Buddy List!</err>");
				}
	
				response.append(closeHeader());
	
				// Send the response back to the client
				LinkedList ll = new LinkedList();
				ll.add(ch);
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
			}
		}
	}

	/**
	 * AddBuddy request
	 */
	private void handleAddBuddy(IXMLElement node, SocketChannel ch) {
		IXMLElement buddyNode = node.getFirstChildNamed("n");
		// A missing <n> node throws before the checks below.
		String buddyName = buddyNode.getContent();

		// Get the sender user
		User sender = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		// Avoid empty buddy names
		if (sender == null || buddyName == null || buddyName.equals("")) {
			// Requests from users who are not logged in and empty names are ignored.
			return;
		}

		// Add the buddy
		doAddBuddy(buddyName, sender);
	}
	
	/**
	 * Remove buddy request
	 */
	private void handleRemoveBuddy(IXMLElement node, SocketChannel ch) {
		IXMLElement buddyNode = node.getFirstChildNamed("n");
		String buddyName = buddyNode.getContent();

		// Get the sender user
		User sender = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		// Avoid empty buddy names
		if (sender == null || buddyName == null || buddyName.equals("")) {
			return;
		}

		// Remove buddy
		doRemoveBuddy(buddyName, sender);
	}
	
	/**
	 * Request to clear buddylist
	 */
	private void handleClearBuddyList(SocketChannel ch) {
		// Get the sender user
		User sender = SmartFoxServer.getInstance().getUserByChannel(ch);
		
		if (sender != null) {
			doClearBuddyList(sender);
		}
	}
	
	/**
	 * Handle add buddy permission status response: the original requester receives a notification to the client
	 */
	private void handleBuddyPermission(IXMLElement node, SocketChannel ch) {
		User sender = SmartFoxServer.getInstance().getUserByChannel(ch);
		IXMLElement textMsg = node.getFirstChildNamed("txt");
		
		node = node.getFirstChildNamed("n");
		
		// A request without an <n> node or from a user who is not logged in is ignored.
		if (node == null || sender == null) return;
		
		// Get grant/reject status
		String response = node.getAttribute("res", "r");
		String target = node.getContent();
		String message = null;
		
		if (textMsg != null) {
			message = textMsg.getContent();
		}
		
		// Retrieve the Zone
		Zone zone = SmartFoxServer.getInstance().getZone(sender.getZone());
			
		// Set the permission status in the BuddyPermissionRequests Map, and notify the requester immediately
		PermissionStatus status = response.equals("g") ? PermissionStatus.GRANTED : PermissionStatus.REJECTED; 
		// Only res='g' grants. Any other value, a missing one included, rejects.
		boolean ok = zone.getBuddyManager().setPermissionStatus(target, sender.getName(), status);

		// Add buddies and notify the clients
		if (ok && zone.getUserByName(target) != null) {
			// The grant adds the granting user to the requester's list, bypassing the check so
			// that no new permission request starts.
			doAddBuddy(sender.getName(), zone.getUserByName(target), true);
			// With mutual add, the requester also goes onto the granting user's list.
			if (zone.getBuddyManager().isMutualAddBuddy()) doAddBuddy(target, sender, true);
		} else {
			SmartFoxServer.log.info("AddBuddy permission request rejected. Sender: " + sender.getName() + ", Target: " + target + ", status = " + response.toUpperCase());
		}
	}
	
	/**
	 * Add buddy to buddy list
	 */
	private void doAddBuddy(String buddyName, User sender, boolean bypassSecurityCheck) {
		Zone z = SmartFoxServer.getInstance().getZone(sender.getZone());
		
		// If the zone doesn't have buddylist good bye
		if (!z.hasBuddyList()) {
			SmartFoxServer.log.warning("Zone: " + z.getName() + " doesn't have an active buddy list system."
					+ "User: " + (sender == null ? "NULL" : sender.getName()) + " can't add any buddy.");
			return;
		}
		
		// In advanced mode with add permission, no buddy is added here; the target is asked first.
		boolean isAdvanced = z.getBuddyManager().isAdvancedMode();
		boolean usePermission = z.getBuddyManager().isAddBuddyPermission();
		SmartFoxServer.log.fine("isAdvancedMode: " + isAdvanced + ", usePermission: " + usePermission);
		
		if (!bypassSecurityCheck && isAdvanced && usePermission) {
			// Check if buddy name is valid
			try {
				// Throws BuddyListException for a request it refuses; that refusal is only logged.
				z.getBuddyManager().checkValidAddRequest(sender, buddyName);
				
				// Ask the target user for permission
				askAddBuddyPermission(sender, z.getUserByName(buddyName), z.getBuddyManager());
			} catch (BuddyListException error) {
				SmartFoxServer.log.info("Add buddy request rejected. Sender: " + sender.getName() + ", Target: " + buddyName + ", Reason: " + error.getMessage());
			}
			
		} else {
			// Add the user to the buddyList
			try {
				// Add the new buddy
				z.addBuddy(sender.getName(), buddyName);
				
				// Broadcast the change to the user who initiated it
				User b = SmartFoxServer.getInstance().getUserByChannel(z.getChannelFromName(buddyName));
				
				// The changed flag is set before the reply is built.
				if (!sender.buddyListChanged()) sender.setBuddyListChanged();
				
				// Prepare the response			
				StringBuffer response = makeHeader("sys", -1, "bAdd");
				// An online buddy gives s='1' and his id; an offline one gives s='0' and i='-1'.
				response.append("<b s='").append(b != null ? "1" : "0");
				response.append("' i='").append(b != null ? b.getUserId() : -1);
				response.append("'><n><![CDATA[").append(buddyName).append("]]></n>");
				
				// Add buddy variables
				if (b != null && b.buddyVariables.size() > 0) {
					response.append(getBuddyVariables(b));
					
				} else  {// try looking into the buddylist manager to see if that buddy has ever been online with variables
					// Also used for an online buddy without variables.
					Map<String, String> vars = z.getBuddyManager().getOfflineBuddyVariables(buddyName);
					if (vars != null) {
						response.append(getXmlBuddyVariables("vs", vars));
					}
				}
	
				response.append("</b>");
				response.append(closeHeader());
			
				// Send notification
				LinkedList ll = new LinkedList();
				ll.add(sender.getChannel());
				eventWriter.handleEvent(new ServerEvent(response.toString(), sender.getChannel(), ll));
			} catch (BuddyListException ble) {
				// Every BuddyListException from addBuddy is answered with this same list-full
				// message.
				StringBuffer response = makeHeader("sys", -1, "bUpd");
				response.append("<err>Your buddy list is full!</err>");
				response.append(closeHeader());
				
				// Send notification
				LinkedList ll = new LinkedList();
				ll.add(sender.getChannel());
				eventWriter.handleEvent(new ServerEvent(response.toString(), sender.getChannel(), ll));
			}
		}
	}
	
	public void doAddBuddy(String buddyName, User sender) {
		doAddBuddy(buddyName, sender, false);
	}
	
	
	public void doRemoveBuddy(String buddyName, User sender) {
		Zone z = SmartFoxServer.getInstance().getZone(sender.getZone());
		// The sender gets no reply from here.
		z.removeBuddy(sender.getName(), buddyName);
		
		if (!sender.buddyListChanged()) sender.setBuddyListChanged();
		
		// Do the opposite removal on buddy's buddylist
		if (z.getBuddyManager().isMutualRemoveBuddy() && z.getBuddyManager().isAddBuddyPermission())  {
			// The reverse removal happens only when both mutual removal and add permission are on.
			z.removeBuddy(buddyName, sender.getName());
			User removedBuddyUser = z.getUserByName(buddyName);
			
			// An online buddy is told at once. An offline buddy gets no changed flag from here.
			if (removedBuddyUser != null) {
				if (!removedBuddyUser.buddyListChanged()) removedBuddyUser.setBuddyListChanged();
				
				// Send the remove message
				LinkedList ll = new LinkedList();
				ll.add(removedBuddyUser.getChannel());
				sendBuddyRemovedUpdate(ll, sender.getName());
			}
		}
	}
	
	public void doClearBuddyList(User sender) {
		Zone z = SmartFoxServer.getInstance().getZone(sender.getZone());
		// No reply is sent from here; sendBuddyListCleared does that.
		z.clearBuddyList(sender.getName());
		
		if (!sender.buddyListChanged()) sender.setBuddyListChanged();
	}
	
	
	/**
	 * Ask user for permission to add himself to another user buddylist
	 */
	private void askAddBuddyPermission(User requester, User target, BuddyListManager bManager) {
		askAddBuddyPermission(requester, target, null, bManager);
	}
	
	/**
	 * Ask user for permission to add himself to another user buddylist. This method allows to send an optional message
	 */
	public void askAddBuddyPermission(User requester, User target, String extraMessage, BuddyListManager bManager) {
		// Register a permission request 
		bManager.addPermissionRequest(requester.getName(), target.getName());
		
		// Ask the target the permission to add
		StringBuffer response = makeHeader("sys", -1, "bPrm");
		response.append("<n><![CDATA[").append(requester.getName()).append("]]></n>");
		
		// Add the extra message tag if available
		if (extraMessage != null) {
			response.append("<txt><![CDATA[").append(Room.escapeCdata(extraMessage)).append("]]></txt>");
		}
		
		response.append(closeHeader());
		
		LinkedList ll = new LinkedList();
		ll.add(target.getChannel());
		
		// Send the request
		SmartFoxServer.log.info("Asking buddy permission. Sender: " + requester.getName() + ", Target:" + target);
		// The request was registered with the manager before this send, so the target's bPrm
		// answer can find it.
		eventWriter.handleEvent(new ServerEvent(response.toString(), requester.getChannel(), ll));
	}
	
	private void handleGetBuddyRoom(IXMLElement node, SocketChannel ch) {
		node = node.getFirstChildNamed("b");
		
		// A non-numeric id throws, and processEvent logs it as an invalid room id.
		String buddyId = node.getAttribute("id", "");
		if (buddyId == null || buddyId.equals("")) return;

		User u = SmartFoxServer.getInstance().getUserByChannel(ch);
		// Both users must be online; otherwise no reply is sent.
		User b = SmartFoxServer.getInstance().getUserById(new Integer(buddyId));
		
		if (u != null && b != null) {
			
			int[] roomIds = b.getRoomsConnected();
			StringBuffer response = makeHeader("sys", -1, "roomB");
			
			// Generate the room ids
			response.append("<br r='");
			for (int i = 0; i < roomIds.length; i++) {
				response.append(roomIds[i]).append(",");
			}
			// remove last comma
			if (roomIds.length > 0) {
				// Removes the trailing comma: rooms 3 and 7 give r='3,7', and no rooms give r=''.
				response = response.deleteCharAt(response.length() - 1);
			}
			
			response.append("' />");
			response.append(closeHeader());
			
			LinkedList ll = new LinkedList();
			ll.add(ch);
			eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
		}
	}

	/**
	 * Create random key for xml encryption
	 * @param senderChannel
	 */
	private void handleRandomKeyRequest(SocketChannel senderChannel) {
		SelectionKey sk = senderChannel.keyFor(SmartFoxServer.getInstance().getReadSelector());
		// Not gated by login, because the key is needed before login.
		Attachment att = (Attachment) sk.attachment();
		
		// A key is generated only once per connection
		if (att.getSecretKey() == null) {
			// Generate a new key
			String key = SecretKeyGenerator.instance().getKey();
			// Only the first request gets a key. Later requests on the same connection get no
			// reply.
			att.setSecretKey(key);
			StringBuffer response = makeHeader("sys", -1, "rndK");
			response.append("<k>").append(key).append("</k>");
			response.append(closeHeader());

			LinkedList ll = new LinkedList();
			ll.add(senderChannel);
			
			// Send the random key to the client
			eventWriter.handleEvent(new ServerEvent(response.toString(), senderChannel, ll));
		}
	}

	/**
	 * Send user count info for a listed of Zone-Names. The client will receive an incoming string of numeric info data about the user count 
	 * in the requested zones
	 * @param node
	 * @param ch
	 */
	private void handleZoneInfo(IXMLElement node, SocketChannel ch) {
		// When disabled, no reply is sent.
		if (!ConfigData.ALLOW_ZONE_INFO) return;
		
		String request = node.getContent();
		StringBuffer response = new StringBuffer("<zInfo>");

		if (request != null && request.length() > 0) {
			// Unknown zone names are skipped, so positions can shift: "a,x,b" with x unknown gives
			// "12,7".
			String[] requestedZones = request.split(",");
			Zone z = null;
			
			if (requestedZones.length > 0) {
				for (int i = 0; i < requestedZones.length; i++) {
					z = sfs.getZone(requestedZones[i]);
					if (z != null) {
						response.append(z.getUserCount()).append(",");
					}
				}
				
				// Remove the last comma! it's not needed :)
				if (response.charAt(response.length() - 1) == ',')  response.deleteCharAt(response.length() - 1);
				
				// The reply is a bare <zInfo>, without the msg/body wrapper. When no zone matched,
				// it is empty and nothing is removed.
				response.append("</zInfo>");
				LinkedList ll = new LinkedList();
				ll.add(ch);
				eventWriter.handleEvent(new ServerEvent(response.toString(), ch, ll));
			}
		}
	}
	
	/**
	 * Send a buddy status update, optionally with its buddy variables
	 */
	public void sendBuddyListUpdate(LinkedList channelList, String buddyName, int uid, boolean isOnline, boolean sendVars) {
		StringBuffer response = prepareBuddyListUpdateHeader(buddyName, uid, isOnline);
		
		// With sendVars, all of the buddy's variables are added, if he is online and has any.
		if (sendVars) {
			// Get buddy variables
			User u = SmartFoxServer.getInstance().getUserById(uid);
			if (u != null &&  u.buddyVariables.size() > 0) {
				response.append(getBuddyVariables(u));
			}	
		}
				
		// Finish the msg
		response.append("</b>");
		response.append(closeHeader());
		
		// Send the response
		eventWriter.handleEvent(new ServerEvent(response.toString(), null, channelList));
	}
	
	/**
	 * Broadcast that a buddy has changed its variables
	 */
	public void sendBuddyListUpdate(LinkedList channelList, String buddyName, int uid, boolean isOnline, List<String> changedVars) {
		StringBuffer response = prepareBuddyListUpdateHeader(buddyName, uid, isOnline);
		
		// Get buddy variables
		User u = SmartFoxServer.getInstance().getUserById(uid);
		if (u != null &&  u.buddyVariables.size() > 0) {
			// Only the changed variables are sent; an empty or null list sends all of them.
			response.append(getBuddyVariables(u, changedVars));
		}	
		
		// Finish the msg
		response.append("</b>");
		response.append(closeHeader());
		
		// Send the response
		eventWriter.handleEvent(new ServerEvent(response.toString(), null, channelList));
	}
	
	
	public void sendBuddyRemovedUpdate(LinkedList channelList, String buddyName) {
		StringBuffer response = makeHeader("sys", -1, "remB");
		response.append("<n><![CDATA[").append(buddyName).append("]]></n>");
		response.append(closeHeader());
		
		// Send the response
		eventWriter.handleEvent(new ServerEvent(response.toString(), null, channelList));
	}
	
	private StringBuffer prepareBuddyListUpdateHeader(String buddyName, int uid, boolean isOnline) {
		// Create the update msg
		StringBuffer response = makeHeader("sys", -1, "bUpd");
		response.append("<b s='").append(isOnline ? "1" : "0");
		response.append("' i='").append(uid).append("'>"); 
		response.append("<n><![CDATA[").append(buddyName).append("]]></n>");

		return response;
	}
	
	/**
	 * Buddy has been removed
	 */
	public void sendBuddyRemovedUpdate(String buddyName, User recipient) {
		StringBuffer response = makeHeader("sys", -1, "remB");
		response.append("<n><![CDATA[").append(buddyName).append("]]></n>");
		response.append(closeHeader());
		
		// Send the response
		LinkedList recipients = new LinkedList();
		recipients.add(recipient.getChannel());
		eventWriter.handleEvent(new ServerEvent(response.toString(), null, recipients));
	}
	
	/**
	 * Confirm buddy list cleared
	 */
	public void sendBuddyListCleared(User recipient) {
		StringBuffer response = makeHeader("sys", -1, "bClr").append(closeHeader());
		
		// Send the response
		LinkedList recipients = new LinkedList();
		recipients.add(recipient.getChannel());
		eventWriter.handleEvent(new ServerEvent(response.toString(), null, recipients));
	}
	
	/**
	 * Build the buddy variable xml fragment. If a list of updated variables is passed, only those are included in the  xml output 
	 */
	private String getBuddyVariables(User user) {	
		return getBuddyVariables(user, null);
	} 
	
	/**
	 * Build the buddy variable xml fragment. If a list of updated variables is passed, only those are included in the  xml output 
	 */
	private String getBuddyVariables(User user, List<String> changedVars) {
		// The map is locked while it is iterated.
		synchronized (user.buddyVariables) {
			return getBuddyVariables(user.buddyVariables, changedVars);
		}
	}
	
	public String getBuddyVariables(Map<String, String> variables, List<String> changedVars) {
		StringBuilder xml = new StringBuilder("<vs>");
		
		Set vars = variables.entrySet();
		// A null or empty list means every variable is included.
		boolean useChangedVars = (changedVars != null && changedVars.size() > 0); 
		boolean isFound = false;

		Iterator i = vars.iterator();
		while (i.hasNext()) {
			Map.Entry varEntry = (Map.Entry) i.next();
			String key = (String) varEntry.getKey();
			
			// Is the variable in the list of updated ones?
			if (useChangedVars) isFound = changedVars.contains(key);
			
			// Add the variable to the buffer
			if (!useChangedVars || isFound) {
				xml.append("<v n='").append(key);
				xml.append("'><![CDATA[").append(varEntry.getValue()).append("]]></v>");
			}
		}

		xml.append("</vs>");
		return xml.toString();
	} 
	
	private String getXmlBuddyVariables(String enclosingTagName, Map<String, String> variables) {
		if (variables == null || variables.size() == 0) {
			// An empty map gives "", not an empty tag, so callers can append the result directly.
			return "";
		}
		
		StringBuilder xml = new StringBuilder("<").append(enclosingTagName).append(">");
		Iterator<Map.Entry<String, String>> iter = variables.entrySet().iterator();
		Map.Entry<String, String> entry = null;

		while(iter.hasNext()) {
			entry = iter.next();
			xml.append("<v n='").append(entry.getKey()).append("'>");
			xml.append("<![CDATA[").append(entry.getValue()).append("]]></v>");
		}

		xml.append("</").append(enclosingTagName).append(">");
		return xml.toString();
	}

	/**
	 * Composes the header for each message: makeHeader("sys", 0, "logOK") will output:
	 * <msg t='sys'><body action='logOK' r='0'>
	 */
	public StringBuffer makeHeader(String type, int room, String action) {
		StringBuffer sb = new StringBuffer();
		sb.append("<msg t='").append(type);
		sb.append("'><body action='").append(action);
		sb.append("' r='").append(room).append("'>");
		return sb;
	}

	/**
	 * Returns the close tag for the xml responses
	 */
	public String closeHeader() {
		return "</body></msg>";
	}

	/**
	 * Dispatch user removed event. we pass user before leaving the room
	 */
	private void broadcastUserRemoved(User u, Room r, int oldPlayerIndex) {
		// Called after removeUser, with the player index the user held before leaving.
		InternalEventObject ioe = new InternalEventObject("userExit");

		// Add parameters
		ioe.addParam("zone", u.getZone());
		ioe.addParam("uid", String.valueOf(u.getUserId()));
		ioe.addParam("oldPlayerIndex", String.valueOf(oldPlayerIndex));
		ioe.addObject("room", r);
		ioe.addObject("user", u);

		ioe.addParam("roomId", String.valueOf(r.getId()));
		ioe.addParam("roomName", r.getName());
		ioe.addParam("roomIsGame", String.valueOf(r.isGame()));

		// Dispatch user exit event
		dispatchEvent(ioe, u.getZone(), r.getName());
	}

	/**
	 * Dispatch user lost event we pass user before leaving the room
	 */
	public void broadcastUserLost(User u, int[] roomIds, int[] playerIndexes) {
		InternalEventObject ioe = new InternalEventObject("userLost");

		// Add parameters
		ioe.addParam("zone", u.getZone());

		ioe.addParam("uid", String.valueOf(u.getUserId()));

		// The extensions of every room in roomIds receive the event as well.
		ioe.addObject("roomIds", roomIds);
		ioe.addObject("playerIndexes", playerIndexes);
		ioe.addObject("user", u);

		ioe.addParam("isPlaying", String.valueOf(u.isBusyForPlay()));

		// Dispatch user lost event
		// We send null as room so the event will be dispatched to all admin listeners
		dispatchEvent(ioe, u.getZone(), null, roomIds);
	}

	/**
	 * User has logged out
	 */
	public void broadCastUserLogout(User u, String zone, int[] roomIds, int[] playerIndexes) {
		InternalEventObject event = new InternalEventObject("logOut");

		// Add parameters
		event.addParam("zone", zone);
		event.addParam("uid", String.valueOf(u.getUserId()));

		event.addObject("roomIds", roomIds);
		event.addObject("playerIndexes", playerIndexes);
		// The channel goes with the event because the user is already logged out when extensions
		// handle it.
		event.addObject("chan", u.getChannel());
		event.addObject("user", u);

		// Dispatch user left event
		// We send null as room so the event will be dispatched to all admin listeners
		dispatchEvent(event, zone, null, roomIds);
	}

	/**
	 * Dispatch room deleted
	 */
	public void broadcastRoomDestroyed(int roomId, String zone) {
		InternalEventObject ioe = new InternalEventObject("roomLost");

		// Add parameters
		ioe.addParam("zone", zone);
		ioe.addParam("roomId", String.valueOf(roomId));

		// Only zone-level extensions are told; the lost room's own extension is not.
		dispatchEvent(ioe, zone, null);
	}

	/**
	 * Spectator switched from and to
	 */
	private void broadcastSpectatorSwitched(User u, int res, Room r) {
		InternalEventObject ioe = new InternalEventObject("spectatorSwitched");

		// Add parameters
		ioe.addObject("user", u);
		ioe.addParam("playerIndex", String.valueOf(res));

		dispatchEvent(ioe, u.getZone(), r.getName());
	}

	/**
	 * Notify new room added
	 */
	public void broadcastRoomAdded(Zone z, Room r) {
		InternalEventObject ioe = new InternalEventObject("newRoom");

		// Add parameters
		ioe.addParam("name", r.getName());
		// "name" and "roomName" both hold the room name.
		ioe.addParam("zone", z.getName());

		ioe.addParam("roomName", r.getName());
		ioe.addParam("roomId", String.valueOf(r.getId()));
		ioe.addParam("game", String.valueOf(r.isGame()));

		ioe.addObject("room", r);

		dispatchEvent(ioe, z.getName(), null);
	}

	/**
	 * Notify public message
	 */
	private void broadcastPublicMessage(Zone z, Room r, User u, String msg) {
		InternalEventObject ieo = new InternalEventObject("pubMsg");
		ieo.addParam("msg", msg);
		ieo.addObject("user", u);
		ieo.addObject("room", r);

		// Public messages reach zone-level extensions only.
		dispatchEvent(ieo, z.getName(), null);
	}

	/**
	 * Notify private message
	 */
	private void broadcastPrivateMessage(Zone z, Room r, User sender, User recipient, String msg) {
		InternalEventObject ieo = new InternalEventObject("privMsg");
		ieo.addParam("msg", msg);
		ieo.addObject("room", r);
		ieo.addObject("sender", sender);
		ieo.addObject("recipient", recipient);

		// Private messages reach the room's extension as well as the zone's.
		dispatchEvent(ieo, z.getName(), r.getName());
	}

	public void broadcastFileUploaded(String uid, HashMap files) {
		// A non-numeric uid throws to the caller.
		User u = SmartFoxServer.getInstance().getUserById(new Integer(uid));

		if (u != null) {
			InternalEventObject ieo = new InternalEventObject("fileUpload");
			ieo.addObject("user", u);
			ieo.addObject("files", files);

			dispatchEvent(ieo, u.getZone(), null);
		}
	}
	
	//-------------------------------------------------------------
	// ANTI FLOOD UTILS
	//-------------------------------------------------------------

	/**
	 * Apply anti-flood filters
	 */
	private void applyFloodFilter(String txtmsg, User u) {
		// If the user is being kicked don't apply anyway
		if (!u.isBeingKicked) {
			// The boundary counts as too close: last message at 10000 and a minimum of 1000 means
			// 11000 counts, 11001 does not.
			if (System.currentTimeMillis() <= (u.getLastMessageTime() + ConfigData.ANTIFLOOD_MIN_MSG_TIME)) {
				// Msgs too close
				u.floodCounter++;

				// Warning sent
				if (u.floodCounter >= ConfigData.ANTIFLOOD_TOLERANCE) {
					// Reaching the tolerance turns the count into one warning and starts the count
					// again.
					u.floodWarningsCounter++;
					u.floodCounter = 0;

					// Send a warning message
					this.sendAdminMessage(ConfigData.ANTIFLOOD_WARNING_MSG, u, MESSAGE_TYPE_DMN);
				}
			} else {
				// Messages sent with a valid timing, reset counter
				u.floodCounter = 0;
			}

			// REPEATED MSG FILTER
			if (txtmsg.equals(u.lastMessage)) {
				// Counts repeats after the first copy. It is reset only by a different message.
				u.repeatedMsgCounter++;

				if (u.repeatedMsgCounter >= ConfigData.ANTIFLOOD_MAX_REPEATED) {
					u.floodWarningsCounter++;
					u.repeatedMsgCounter = 0;

					// Send a warning message
					this.sendAdminMessage(ConfigData.ANTIFLOOD_WARNING_MSG, u, MESSAGE_TYPE_DMN);
				}
			} else {
				// Different message, can update lastMsg var
				u.repeatedMsgCounter = 0;
				// lastMessage changes only when the text differs.
				u.lastMessage = txtmsg;
			}

			// Kick the user if he reached the warnings threshold
			if (u.floodWarningsCounter >= ConfigData.ANTIFLOOD_WARNINGS) {
				// Timing and repeat warnings add up. One of each reaches the default threshold of
				// 2.
				SmartFoxServer.log.warning("User: " + u.getName() + " (" + u.getIpAddress()
						+ ") is being kicked. Reason: flooding.");
				
				// Set at once, so messages sent before the disconnect are not filtered or kicked
				// again.
				u.isBeingKicked = true;

				// Send the flood kick message
				this.sendAdminMessage(ConfigData.ANTIFLOOD_KICK_MSG, u, MESSAGE_TYPE_DMN);
				
				SmartFoxServer.getInstance().addKickedUser(u, 1);
				
				// Wait 6 seconds to give the user a fair chance to get the message
		        AdminExtension dmn = SmartFoxServer.getInstance().getExtensionHandler().getAdminExtension();
		        // The channel is captured now. The disconnect runs later on the admin extension's
		        // timer, after the kick message is queued.
		        dmn.addAdminTask(new KickUser(u.getChannel(), System.currentTimeMillis() + AdminExtension.KICK_DELAY, false));
			}
		}

		// Update last message time for the next check
		u.updateMessageTime();
	}

	// ----------------------------------------------------------------------
	//  Badwords Filter function
	// ----------------------------------------------------------------------
	private String applyBadWordFilter(String inStr, User u) {
		String outStr = null;

		// A null user is only filtered, never warned, counted or kicked.
		boolean userExist = (u != null);

		if (ConfigData.BADWORDS_FILTER_MODE == 0)
		{
			// Mode 0 replaces words and warns only when the text actually changed.
			outStr = BadWordsFilter.getInstance().filterWords(inStr);

			if (ConfigData.BADWORDS_WARNINGS && userExist && !outStr.equals(inStr))
			{
				u.badwordsWarningCounter++;
				// send a warning to the swearer
				this.sendAdminMessage(ConfigData.BADWORDS_WARNING_MSG, u, MESSAGE_TYPE_DMN);
			}

		}
		else if (ConfigData.BADWORDS_FILTER_MODE == 1)
		{
			// Check if the txtmsg has badwords
			if (BadWordsFilter.getInstance().containsBadWords(inStr))
			{
				// Mode 1 empties the whole message; the callers then drop it.
				outStr = "";

				if (ConfigData.BADWORDS_WARNINGS && userExist)
				{
					u.badwordsWarningCounter++;
					// send a warning to the swearer
					this.sendAdminMessage(ConfigData.BADWORDS_WARNING_MSG, u, MESSAGE_TYPE_DMN);
				}
			}
			else
			{
				outStr = inStr;
			}
		}

		// If this user is not being kicked, check for too many warnings
		if (userExist && !u.isBeingKicked)
		{
			// The warning count is never lowered here, so three warnings anywhere in the session
			// kick, with the default of 3.
			if (u.badwordsWarningCounter >= ConfigData.BADWORDS_WARNINGS_BEFORE_KICK)
			{
		    SmartFoxServer.log.warning("User: " + u.getName() + " (" + u.getIpAddress() + ") is being kicked. Reason: swearing.");
		    u.isBeingKicked = true;

				// Send the kick message to the user
				this.sendAdminMessage(ConfigData.BADWORDS_KICK_MSG, u, MESSAGE_TYPE_DMN);

				// Flag the user as kicked and disconnect him after a short delay
		    SmartFoxServer.getInstance().addKickedUser(u, 2);
        AdminExtension dmn = SmartFoxServer.getInstance().getExtensionHandler().getAdminExtension();
        // Same delayed disconnect as the flood kick, so the kick message can be sent first.
        dmn.addAdminTask(new KickUser(u.getChannel(), System.currentTimeMillis() + AdminExtension.KICK_DELAY, false));
			}
		}

		return outStr;
	}
	
	private String getUserIp(SocketChannel sc) {
		// A null or closed channel gives the placeholder, so log lines built with it never fail
		// here.
		if (sc != null && sc.isOpen()) {
			return sc.socket().getInetAddress().getHostAddress();
		} else {
			return "{ not available }";
		}
	}
}
