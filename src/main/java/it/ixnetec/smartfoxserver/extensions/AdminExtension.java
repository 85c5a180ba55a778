/*
 * Runs the administration side of the server: it logs an administrator into the "$dmn" zone,
 * forwards server events to that administrator, and carries out admin and moderator commands. The
 * commands read server state, edit the config and extension files, kick or ban users, and restart
 * or halt the server. Two fields hold shared state: currentAdminId, set at login and read by
 * getAllAdmins, and currentRoom, the room whose join, exit and loss events get forwarded. A Timer
 * created in init runs an AdminTaskExecutor every two seconds, so init must run before any kick,
 * ban or addAdminTask call. Each reply is an ActionscriptObject tagged with "_cmd" and sent
 * through sendResponse to a list of socket channels.
 */
package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.admin.AbstractAdminTask;
import it.ixnetec.smartfoxserver.admin.AdminTaskExecutor;
import it.ixnetec.smartfoxserver.admin.BanUserTask;
import it.ixnetec.smartfoxserver.admin.HaltTask;
import it.ixnetec.smartfoxserver.admin.KickUser;
import it.ixnetec.smartfoxserver.admin.KickedUserCleanerTask;
import it.ixnetec.smartfoxserver.admin.RestartTask;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.controllers.SystemHandler;
import it.ixnetec.smartfoxserver.crypto.MD5;
import it.ixnetec.smartfoxserver.data.BannedUser;
import it.ixnetec.smartfoxserver.data.Moderator;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.RoomVariable;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.UserVariable;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.exceptions.LoginException;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.ConfigReader;
import it.ixnetec.smartfoxserver.lib.Password;
import it.ixnetec.smartfoxserver.lib.SmartFoxLib;
import it.ixnetec.smartfoxserver.util.Attachment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

/**
 * Only one administrator is tracked at a time, so every event forward and trace reaches at most
 * one channel.
 */
public class AdminExtension extends AbstractExtension {
	/**
	 * Fetched once in the constructor; used to send admin messages and to report the system
	 * handler's queue size.
	 */
	private SystemHandler sh;
	/**
	 * Created in init and cancelled by destroy, by a restart request and by a halt request.
	 */
	private Timer timer;
	/**
	 * Queue of delayed admin tasks (kicks, bans, the kicked-user cleaner), driven by the timer.
	 */
	private AdminTaskExecutor taskExecutor;

	/**
	 * Durations in milliseconds; getUptime divides by them, and the kick log message divides
	 * KICK_DELAY by ONE_SECOND.
	 */
	public static final int ONE_DAY = 86400000;
	public static final int ONE_HOUR = 3600000;
	public static final int ONE_MINUTE = 60000;
	public static final int ONE_SECOND = 1000;

	private static final String KEY_TOKEN = "###";
	/**
	 * Used both as the first delay and as the period when the executor is scheduled.
	 */
	public static final long EXECUTOR_INTERVAL = 2000L;

	/**
	 * Gap between warning a user and the scheduled kick or ban, logged as 6000 / 1000 = 6 seconds.
	 */
	public static final long KICK_DELAY = 6000;
	/**
	 * First due time of the kicked-user cleaner, one minute after init.
	 */
	public static final long KICK_CLEAN_DELAY = 60000;

	private LinkedList adminList;
	private Password password;
	/**
	 * Id of the room being traced; -1 means none, and no real room id matches it, so nothing is
	 * forwarded.
	 */
	private int currentRoom;
	/**
	 * Null until the first admin login; each new login replaces it, so only the latest admin gets
	 * events.
	 */
	private Integer currentAdminId = null;

	/**
	 * Only sets up references; the timer and executor do not exist until init.
	 */
	public AdminExtension() {
		currentRoom = -1;

		sh = SmartFoxServer.getInstance().getSysHandler();

		adminList = new LinkedList();
		password = Password.getInstance();
	}

	/**
	 * Must run before kickUser, banishUser or addAdminTask, since those use taskExecutor.
	 */
	public void init() {
		// A cancelled Timer cannot be used again, so each init (after a destroy, a reload or a
		// restart) starts a new executor and timer.
		taskExecutor = new AdminTaskExecutor();

		timer = new Timer();
		// Timer.schedule with a period runs with fixed delay, so each run starts two seconds after
		// the previous one started, drifting if a run is late.
		timer.schedule(taskExecutor, EXECUTOR_INTERVAL, EXECUTOR_INTERVAL);

		// Schedule the cleaner for kicked users
		addAdminTask(new KickedUserCleanerTask(System.currentTimeMillis() + KICK_CLEAN_DELAY, true));
	}

	/**
	 * timer is null before init, so calling destroy first throws NullPointerException.
	 */
	public void destroy() {
		// Cancelling the timer stops the executor; the tasks still queued are dropped.
		timer.cancel();
	}

	/**
	 * Dispatches on the event name; only the login branch checks the zone, and every other branch
	 * forwards to whatever getAllAdmins returns.
	 */
	public void handleInternalEvent(InternalEventObject ieo) {
		String evt = ieo.getEventName();
		String evtZone = (String) ieo.getParam("zone");

		// Manage Administrator login request
		if (evt.equals("loginRequest") && evtZone.equals("$dmn")) {
			String nick = (String) ieo.getParam("nick");
			String pass = (String) ieo.getParam("pass");
			SocketChannel chan = (SocketChannel) ieo.getObject("chan");
			// InetAddress.toString gives "host/address", and for an unresolved peer the host part
			// is empty, so dropping the first character leaves the literal address.
			String ipAdr = chan.socket().getInetAddress().toString().substring(1);
			boolean forceDisconnect = false;

			// Admin force-login request
			if (nick.startsWith("$_$")) {
				// Removes the three-character marker so the remaining name is checked against the
				// admin login, and flags the old session for disconnection.
				nick = nick.substring(3);
				forceDisconnect = true;
			}

			// The channel's key on the read selector carries the per-connection Attachment, which
			// holds the secret key sent to this client.
			SelectionKey sk = chan.keyFor(SmartFoxServer.getInstance().getReadSelector());
			Attachment at = (Attachment) sk.attachment();

			String key = at.getSecretKey();
			// The client must send MD5(secretKey + adminPassword), not the password itself; with
			// key "abc" and password "pw", pass must equal the hash of "abcpw".
			String md5Hash = MD5.instance().getHash(key + SmartFoxServer.getInstance().getAdminPassword());

			try {
				// The address check comes first, so a disallowed IP gets this error even with
				// correct credentials.
				if (!SmartFoxServer.getInstance().getAdminAddress(ipAdr))
					throw new LoginException("Your IP addr. is not allowed to connect as admin.");

				// Both the login name and the keyed hash must match; any mismatch falls through to
				// the failure reply.
				if (nick.equals(SmartFoxServer.getInstance().getAdminLogin()) && pass.equals(md5Hash)) {
					// Drops the previous admin before canLogin, so the old session is gone before
					// the new user is created.
					if (forceDisconnect)
						disconnectCurrentAdmin();

					// The configured admin password is passed in place of the client's hash; a
					// LoginException from canLogin reaches the same failure reply below.
					User u = SmartFoxServer.getInstance().canLogin(nick, SmartFoxServer.getInstance().getAdminPassword(), chan, "$dmn");
					u.setAsAdmin();
					// Later events and traces go to this user via getAllAdmins.
					currentAdminId = new Integer(u.getUserId());

					ActionscriptObject res = new ActionscriptObject();

					res.put("_cmd", "logOK");
					res.put("name", u.getName());
					res.putNumber("id", u.getUserId());
					res.put("ver", SmartFoxServer.getInstance().getVersion());
					res.putNumber("type", SmartFoxServer.getInstance().getType());

					LinkedList recipients = new LinkedList();
					recipients.add(chan);

					// Room -1 with no sender; the only recipient is the logging-in channel,
					// because the new user is not yet known to the admin side.
					sendResponse(res, -1, null, recipients);
				} else
					throw new LoginException("Invalid name or password, try again!");
			} catch (LoginException le) {
				// The exception's message becomes the error text shown to the client.
				ActionscriptObject res = new ActionscriptObject();

				res.put("_cmd", "logKO");
				res.put("err", le.getLocalizedMessage());

				LinkedList recipients = new LinkedList();
				recipients.add(chan);

				sendResponse(res, -1, null, recipients);
			}
		} else if (evt.equals("userJoin")) {
			// roomId arrives as a string; a non-numeric value throws NumberFormatException. Joins
			// are only forwarded for the traced room.
			int rid = Integer.parseInt((String) ieo.getParam("roomId"));

			if (rid == currentRoom) {
				ActionscriptObject res = new ActionscriptObject();
				// Used to look up the user's display name, which the event itself does not carry.
				Integer uid = new Integer((String) ieo.getParam("uid"));

				res.put("_cmd", "userJoin");
				res.put("uid", ieo.getParam("uid"));
				res.put("uName", SmartFoxServer.getInstance().getUserById(uid).getName());
				res.put("rid", ieo.getParam("roomName"));
				res.put("zone", ieo.getParam("zone"));

				LinkedList recipients = getAllAdmins();
				sendResponse(res, -1, null, recipients);
			}
		} else if (evt.equals("userExit")) {
			// Same filter as a join; the exit message carries the room name from the event but no
			// user name.
			int rid = Integer.parseInt((String) ieo.getParam("roomId"));

			if (rid == currentRoom) {
				ActionscriptObject res = new ActionscriptObject();
				Integer uid = new Integer((String) ieo.getParam("uid"));

				res.put("_cmd", "userExit");
				res.put("uid", ieo.getParam("uid"));
				res.put("rid", ieo.getParam("roomName"));
				res.put("zone", ieo.getParam("zone"));

				LinkedList recipients = getAllAdmins();
				sendResponse(res, -1, null, recipients);
			}
		} else if (evt.equals("userLost") || evt.equals("logOut")) {
			// A lost or logged-out user can have been in several rooms, so the array is scanned
			// until the traced room is found.
			int[] rids = (int[]) ieo.getObject("roomIds");
			boolean found = false;

			for (int r = 0; r < rids.length; r++) {
				if (rids[r] == currentRoom) {
					found = true;
					break;
				}
			}

			if (found) {
				Zone zn = SmartFoxServer.getInstance().getZone(ieo.getParam("zone"));
				// The event carries no room name, so it is read from the zone.
				Room rm = zn.getRoom(currentRoom);

				// This might happen when an admin destroys the room he's
				// listening tracing
				if (rm == null)
					return;

				ActionscriptObject res = new ActionscriptObject();
				Integer uid = new Integer((String) ieo.getParam("uid"));

				// Lost connections and logouts both reach the admin as "userLost".
				res.put("_cmd", "userLost");
				res.put("uid", ieo.getParam("uid"));
				res.put("rid", rm.getName());
				res.put("zone", ieo.getParam("zone"));

				LinkedList recipients = getAllAdmins();
				sendResponse(res, -1, null, recipients);
			}
		} else if (evt.equals("newRoom")) {
			// Room creation and removal are forwarded whichever room is traced, so the admin's
			// zone tree stays current.
			ActionscriptObject res = new ActionscriptObject();

			res.put("_cmd", "newRoom");
			res.put("z", ieo.getParam("zone"));
			res.put("id", ieo.getParam("roomId"));
			res.put("rn", ieo.getParam("roomName"));

			LinkedList recipients = getAllAdmins();
			sendResponse(res, -1, null, recipients);
		} else if (evt.equals("roomLost")) {
			ActionscriptObject res = new ActionscriptObject();

			res.put("_cmd", "roomLost");
			res.put("z", ieo.getParam("zone"));
			res.put("id", ieo.getParam("roomId"));

			LinkedList recipients = getAllAdmins();
			sendResponse(res, -1, null, recipients);
		}
	}

	public void handleRequest(String cmd, String[] params, User user, int fromRoom) {
	}

	/**
	 * Dispatches admin and moderator commands; requests from other users are
	 * only logged
	 */
	public void handleRequest(String cmd, ActionscriptObject ao, User user, int fromRoom) {
		// Admin is checked first, so a user flagged as both admin and moderator gets the full
		// command set. Unknown commands are ignored without a reply.
		if (user.isAdmin()) {
			if (cmd.equals("zoneInfo"))
				sendZoneInfo(user);
			else if (cmd.equals("roomInfo"))
				sendRoomInfo(ao, user);
			else if (cmd.equals("userInfo"))
				sendUserInfo(ao, user);
			else if (cmd.equals("zInfo"))
				sendSpecificZoneInfo(ao, user);
			else if (cmd.equals("kick"))
				kickUser(ao, user);
			else if (cmd.equals("dmnMsg"))
				sendAdminMessage(ao, user);
			else if (cmd.equals("ban"))
				banishUser(ao, user);
			else if (cmd.equals("status"))
				sendServerStatus(user);
			else if (cmd.equals("getCfg"))
				sendConfigFile(user);
			else if (cmd.equals("putCfg"))
				storeConfigFile(ao, user);
			else if (cmd.equals("restart"))
				sendRestartSignal(ao, user);
			else if (cmd.equals("halt"))
				sendHaltSignal(ao, user);
			else if (cmd.equals("getBan"))
				sendBannedLists(user);
			else if (cmd.equals("remBan"))
				removeBannedItem(ao, user);
			else if (cmd.equals("getLog"))
				sendLogsTail(ao, user);
			else if (cmd.equals("zStop"))
				stopZone(ao, user);
			else if (cmd.equals("zReload"))
				reloadZones(ao, user);
			else if (cmd.equals("zToggle"))
				toggleZoneStatus(ao, user);
			else if (cmd.equals("reloadExt"))
				reloadExtension(ao, user);
			else if (cmd.equals("toggleExt"))
				toggleExtensionStatus(ao, user);
			else if (cmd.equals("getXt"))
				sendExtensionsList(user);
			else if (cmd.equals("loadXt"))
				loadExtensionFile(ao, user);
			else if (cmd.equals("saveXt"))
				saveExtensionFile(ao, user);
			else if (cmd.equals("roomDst"))
				destroyRoom(ao, user);
		} else if (user.isModerator()) {
			// Moderators are limited to kicking and banning.
			if (cmd.equals("kick"))
				kickUser(ao, user);
			else if (cmd.equals("ban"))
				banishUser(ao, user);
		} else {
			// The request is dropped; only a warning with the command, name and IP is logged.
			SmartFoxServer.log.warning("A non-Admin user has sent an Admin request. Req: " + cmd
				+ ", User: " + user.getName() + ", IP: " + user.getIpAddress());
		}
	}

	/**
	 * Builds a snapshot of uptime, traffic counters, queue sizes, memory and server totals, all as
	 * strings, and sends it only to the requester.
	 */
	private void sendServerStatus(User who) {
		ActionscriptObject response = new ActionscriptObject();
		Runtime rt = Runtime.getRuntime();

		response.put("_cmd", "status");

		response.put("upTime", getUptime());
		response.put("dataIn", String.valueOf(SmartFoxServer.dataIN));
		response.put("dataOut", String.valueOf(SmartFoxServer.dataOUT));

		// Max servable qued messages
		int load = SmartFoxServer.getInstance().getGlobalUserCount() * ConfigData.MAX_CHANNEL_QUEUE;
		// Messages waiting in all outgoing channel queues.
		int outGoingMessagesQSize = SmartFoxServer.getInstance().getGlobalQueueSize();

		// Loaded %
		load = (outGoingMessagesQSize * 100) / load;

		response.put("load", String.valueOf(load));

		// Memory calculation
		response.put("vmMax", String.valueOf(rt.maxMemory()));
		// The heap the JVM has allocated, less its free part
		response.put("vmUsed", String.valueOf(rt.totalMemory() - rt.freeMemory()));

		// Messages Queues
		response.put("omq", String.valueOf(outGoingMessagesQSize));
		// shq and ehq are the backlogs of the system handler and the extension handler.
		response.put("shq", String.valueOf(sh.getQueueSize()));
		response.put("ehq", String.valueOf(SmartFoxServer.getInstance().getExtensionHandler().getQueueSize()));

		// Server info
		response.put("s_zones", String.valueOf(SmartFoxServer.getInstance().getZoneNumber()));
		response.put("s_rooms", String.valueOf(SmartFoxServer.getInstance().getRoomNumber()));
		response.put("s_users", String.valueOf(SmartFoxServer.getInstance().getGlobalUserCount()));
		// Counts ban entries, so an entry banning both a name and an IP counts once.
		response.put("s_banned", String.valueOf(SmartFoxServer.getInstance().getBanList().size()));
		response.put("s_max", String.valueOf(SmartFoxServer.maxSimultanousConnections));
		response.put("s_dropIn", String.valueOf(SmartFoxServer.inComingDroppedMessages));
		response.put("s_dropOut", String.valueOf(SmartFoxServer.outGoingDroppedMessages));
		response.put("s_sockets", String.valueOf(SmartFoxServer.getInstance().getChannels().size()));
		response.put("s_threads", String.valueOf(Thread.activeCount()));
		response.put("s_restarts", String.valueOf(SmartFoxServer.restartCount));

		// Same reply pattern as the other query commands: a single-channel recipient list holding
		// the requester's socket.
		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	/**
	 * Splits the ban list into two maps, IP to ban time and name to ban time, each formatted as
	 * "MM/dd/yyyy, HH:mm:ss".
	 */
	private void sendBannedLists(User who) {
		LinkedList bannedUser = SmartFoxServer.getInstance().getBanList();
		ActionscriptObject response = new ActionscriptObject();
		ActionscriptObject names = new ActionscriptObject();
		ActionscriptObject addresses = new ActionscriptObject();

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, HH:mm:ss");

		// Iterates while holding the list's monitor, so code that also synchronizes on this list
		// cannot change it mid-loop.
		synchronized (bannedUser) {
			Iterator i = bannedUser.iterator();

			while (i.hasNext()) {
				BannedUser bu = (BannedUser) i.next();

				String ip = bu.getIp();
				String name = bu.getName();

				// An entry may fill in only one of name and IP, with the other null or empty, and
				// then appears in only that map. Repeated keys overwrite, so the last entry wins.
				if (ip != null && !ip.equals(""))
					addresses.put(ip, sdf.format(new Date(bu.getBanDate())));

				if (name != null && !name.equals(""))
					names.put(name, sdf.format(new Date(bu.getBanDate())));
			}
		}

		response.put("_cmd", "getBan");
		response.put("ips", addresses);
		response.put("names", names);

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	/**
	 * Reads config.xml through the class path; on an IOException only a warning is logged and the
	 * client gets no reply.
	 */
	private void sendConfigFile(User who) {
		ActionscriptObject response = new ActionscriptObject();
		response.put("_cmd", "getCfg");

		try {
			byte[] fileData = SmartFoxLib.readFileInClassPath("config.xml");
			response.put("cfg", SmartFoxLib.fixLineFeeds(fileData));

			LinkedList ll = new LinkedList();
			ll.add(who.getChannel());

			sendResponse(response, -1, who, ll);
		} catch (IOException ioe) {
			SmartFoxServer.log.warning("Could not read config.xml file!");
		}
	}

	/**
	 * Writes the text received in "cfg" over config.xml, optionally moving the current file into a
	 * backup folder first, and always answers with a success or error message.
	 */
	private void storeConfigFile(ActionscriptObject ao, User who) {
		ActionscriptObject response = new ActionscriptObject();
		response.put("_cmd", "putCfg");

		// With backup on, the new file is written only if the old one was moved away; a failed
		// move leaves the old config in place.
		boolean backup = ao.getBool("backup");
		String data = ao.getString("cfg");
		boolean success = false;

		try {
			if (data != null) {
				if (backup) {
					// check/create backup folder
					boolean dirExist;
					boolean renameOk;

					// Relative to the working directory, like the config.xml paths used here.
					File backupDir = new File("./confBackup");

					if (!backupDir.isDirectory())
						dirExist = backupDir.mkdir();
					else
						dirExist = true;

					if (dirExist) {
						File source = new File("config.xml");

						Date d = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

						// The timestamp runs year to second as 14 digits, so backups sort by time
						// and two saves within one second map to the same name.
						String fname = "confBackup/backup_" + sdf.format(d) + ".xml";

						File target = new File(fname);

						// rename file
						renameOk = source.renameTo(target);

						// Write new file
						if (renameOk) {
							writeConfigFile(data);
							success = true;
						} else
							SmartFoxServer.log.warning("Could not rename old config file!");
					} else
						SmartFoxServer.log.warning("Could not find/create the config backup folder!");
				} else {
					writeConfigFile(data);
					success = true;
				}
			}
		} catch (IOException e) {
			SmartFoxServer.log.warning("I/O Exception while saving config file: " + e);
			e.printStackTrace();
		}

		// A null "cfg" value leaves success false, so the client still gets the error text.
		if (success)
			response.put("res", "Configuration saved succesfully");
		else
			response.put("res", "An error occurred while saving the config file.\nCheck your server logs!");

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	private void writeConfigFile(String data) throws IOException {
		FileWriter fw = new FileWriter("config.xml");
		fw.write(data.toCharArray());
		fw.close();
	}

	/**
	 * Sends the last n lines of the newest ".txt" file in "logs/" as an object indexed 0 to n-1.
	 */
	private void sendLogsTail(ActionscriptObject ao, User who) {
		// Log file directory
		final String LOG_FOLDER = "logs/";

		// No. of lines to send back
		int lines = (int) ao.getNumber("n");

		try {
			// Caps the request: 1000 becomes 500, -5 becomes 30, and 0 stays 0, which sends an
			// empty "logs" object.
			if (lines > 500)
				lines = 500;
			else if (lines < 0)
				lines = 30;

			ActionscriptObject response = new ActionscriptObject();
			LinkedList logLines = new LinkedList();

			// Create filename filter
			File currDir = new File(LOG_FOLDER);
			FilenameFilter filter = new TxtFileFilter("txt");
			// listFiles returns null when the folder is missing or unreadable; the loop then
			// throws, the generic catch logs it, and no reply is sent.
			File[] entries = currDir.listFiles(filter);

			long fileDate = 0;
			String mostRecent = null;

			// Keeps the file with the greatest modification time; with equal times the first one
			// listed wins.
			for (int f = 0; f < entries.length; f++) {
				File logFile = entries[f];

				if (logFile.lastModified() > fileDate) {
					fileDate = logFile.lastModified();
					mostRecent = logFile.getName();
				}
			}

			// Read the most recent file
			if (mostRecent != null) {
				FileReader fr = new FileReader(new File(LOG_FOLDER + mostRecent));
				BufferedReader br = new BufferedReader(fr);

				while (true) {
					String s = br.readLine();

					// At end of file the window is packed into keys 0, 1, 2 and so on, oldest
					// first.
					if (s == null) {
						// Pack lines and break out
						ActionscriptObject txtData = new ActionscriptObject();
						int c = 0;

						Iterator i = logLines.iterator();

						while (i.hasNext()) {
							txtData.put(c++, i.next());
						}

						response.put("logs", txtData);
						break;
					}

					logLines.addLast(s);

					if (logLines.size() > lines)
						logLines.removeFirst();
				}
				br.close();
			}

			// Sent even when no log file was found; the reply then has no "logs" key.
			response.put("_cmd", "getLog");

			LinkedList ll = new LinkedList();
			ll.add(who.getChannel());

			sendResponse(response, -1, who, ll);
		} catch (NumberFormatException nfe) {
			SmartFoxServer.log.warning("Bad number of log lines requested");
		} catch (Exception e) {
			SmartFoxServer.log.warning(e.toString());
		}
	}

	/**
	 * Cancelling the timer drops queued kicks and bans before the restart. The RestartTask is only
	 * constructed here and is neither stored nor added to the executor.
	 */
	private void sendRestartSignal(ActionscriptObject ao, User who) {
		SmartFoxServer.log.info("Server Restart was requested by administrator.");

		String msg = ao.getString("msg");

		timer.cancel();

		if (msg == null)
			msg = "Server is going to be restarted in 10 seconds...";

		sh.sendAdminMessage(who, msg, "dmn");

		new RestartTask(who);
	}

	/**
	 * Same order as a restart: stop the task timer, notify, then construct a HaltTask.
	 */
	private void sendHaltSignal(ActionscriptObject ao, User who) {
		String msg = ao.getString("msg");

		timer.cancel();

		if (msg == null)
			msg = "Server is going to be halted in 10 seconds...";

		SmartFoxServer.log.info("Server Halt was requested by administrator.");
		sh.sendAdminMessage(who, msg, "dmn");

		new HaltTask(who);
	}

	// ====================================================================

	private void removeBannedItem(ActionscriptObject ao, User who) {
		ActionscriptObject response = new ActionscriptObject();
		response.put("_cmd", "remBan");

		String itemId = ao.getString("id");
		String type = ao.getString("t");

		if (itemId != null && type != null) {
			BannedUser bu = null;

			if (type.equals("a"))
				bu = new BannedUser("", itemId);
			else if (type.equals("n"))
				bu = new BannedUser(itemId, "");

			if (bu == null)
				return;

			// The reply echoes id and type so the client can drop that row.
			SmartFoxServer.getInstance().removeBannedUser(bu);

			response.put("id", itemId);
			response.put("t", type);

			LinkedList ll = new LinkedList();
			ll.add(who.getChannel());

			sendResponse(response, -1, who, ll);
		}
	}

	/**
	 * Formats elapsed time since start as "DDDD:HH:MM". For 90,061,000 ms: 1 day leaves 3,661,000,
	 * 1 hour leaves 61,000, 1 minute, giving "0001:01:01".
	 */
	private String getUptime() {
		StringBuffer result = new StringBuffer();
		long now = System.currentTimeMillis();
		long start = SmartFoxServer.getInstance().getServerStartTime();

		long days = 0;
		long hours = 0;
		long minutes = 0;

		long temp = 0;
		long elapsed = now - start;

		// Long division already truncates, so Math.floor does not change the value.
		days = (long) Math.floor(elapsed / AdminExtension.ONE_DAY);

		temp = AdminExtension.ONE_DAY * days;
		elapsed -= temp;
		hours = (long) Math.floor(elapsed / AdminExtension.ONE_HOUR);

		temp = AdminExtension.ONE_HOUR * hours;
		elapsed -= temp;
		minutes = (long) Math.floor(elapsed / AdminExtension.ONE_MINUTE);

		String s_days = String.valueOf(days);

		// Left-pads days to four digits; a five-digit count gets no padding and is shown as is.
		for (int i = 0; i < (4 - s_days.length()); i++) {
			result.append("0");
		}

		result.append(s_days);
		result.append(":");

		if (hours < 10)
			result.append("0");

		result.append(hours);
		result.append(":");

		if (minutes < 10)
			result.append("0");

		result.append(minutes);

		return result.toString();
	}

	// ====================================================================

	private String getDataSize(long size, int decimalPlaces) {
		int thousands = 0;
		double dsize = size;

		do {
			dsize = dsize / 1000.0;
			thousands++;
		} while (dsize > 1000);

		String magnitude = null;

		switch (thousands) {
		case 1:
			magnitude = "Kb";
			break;

		case 2:
			magnitude = "Mb";
			break;

		case 3:
			magnitude = "Gb";
			break;

		case 4:
			magnitude = "Tb";
			break;

		case 5:
			magnitude = "Pb";
			break;
		}

		String finalSize = String.valueOf(dsize);

		if (((int) dsize) != dsize)
			finalSize = finalSize.substring(0, finalSize.indexOf(".") + 1 + decimalPlaces);

		return finalSize + " " + magnitude;
	}

	private String getDataSize(int size, int decimalPlaces) {
		return getDataSize((long) size, decimalPlaces);
	}

	private void _sendZoneInfo(User who) {
		LinkedList zoneList = SmartFoxServer.getInstance().getAllZones();
		ActionscriptObject response = new ActionscriptObject();
		ActionscriptObject zoneObj = new ActionscriptObject();

		response.put("_cmd", "zoneList");
		response.put("zones", zoneObj);

		Iterator i = zoneList.iterator();

		// Loop zones
		while (i.hasNext()) {
			Zone z = (Zone) i.next();

			ActionscriptObject rList = new ActionscriptObject();
			zoneObj.put(z.getName(), rList);

			LinkedList roomList = z.getRoomList();
			int roomCount = 0;

			// Loop rooms
			Iterator roomIt = roomList.iterator();
			while (roomIt.hasNext()) {
				Room r = (Room) roomIt.next();
				rList.put(roomCount++, r.getName());

			}

		}

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	private void sendUserInfo(ActionscriptObject ao, User who) {
		String id = ao.getString("id");

		if (id == null || id.equals(""))
			return;

		User u = SmartFoxServer.getInstance().getUserById(new Integer(id));

		if (u == null)
			return;

		ActionscriptObject response = new ActionscriptObject();
		response.put("_cmd", "userInfo");

		response.put("id", String.valueOf(u.getUserId()));
		response.put("name", u.getName());
		// getHostAddress gives the bare address, unlike the slash-stripping used at login and ban
		// time.
		response.put("ip", u.getChannel().socket().getInetAddress().getHostAddress());

		// Login date
		Date d = new Date(u.getLoginTime());
		// Short date and time style in the default locale.
		DateFormat df = DateFormat.getInstance();
		response.put("time", df.format(d));

		response.put("mod", String.valueOf(u.isModerator()));
		response.put("admin", String.valueOf(u.isAdmin()));
		response.put("pid", String.valueOf(u.playerIndex));

		// User variables!
		ActionscriptObject vars = new ActionscriptObject();
		response.put("vars", vars);

		// Each variable is keyed by its name and carries name, value and type.
		LinkedList varNameList = u.getVariableNames();
		Iterator i = varNameList.iterator();

		while (i.hasNext()) {
			String varName = (String) i.next();
			UserVariable uv = u.getVariable(varName);

			ActionscriptObject var = new ActionscriptObject();
			var.put("name", varName);
			var.put("value", uv.getValue());
			var.put("type", String.valueOf(uv.getType()));

			vars.put(varName, var);
		}

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	/**
	 * Sends the details of the requested room and starts tracing it
	 */
	private void sendRoomInfo(ActionscriptObject ao, User who) {
		// "r" must be a string, since it is cast before parsing; reloadExtension and
		// toggleExtensionStatus build their requests that way for this reason.
		int roomRequested = Integer.parseInt((String) ao.get("r"));
		String zoneRequested = ao.getString("z");

		// Check for valid request
		if (roomRequested > -1 && zoneRequested != null && !zoneRequested.equals("")) {
			Zone z = SmartFoxServer.getInstance().getZone(zoneRequested);

			// Update room tracing to this room
			currentRoom = roomRequested;

			// An unknown zone or room sends nothing, but the trace has already moved to the
			// requested id.
			if (z != null) {
				Room r = z.getRoom(roomRequested);

				// Check that room exists
				if (r != null) {
					ActionscriptObject response = new ActionscriptObject();
					response.put("_cmd", "roomInfo");

					response.put("id", String.valueOf(r.getId()));
					response.put("name", r.getName());

					response.put("isGame", String.valueOf(r.isGame()));
					response.put("isTemp", String.valueOf(r.isTemp()));
					response.put("isPriv", String.valueOf(r.isPrivate()));

					response.put("pwd", r.getPassword());
					response.put("users", String.valueOf(r.howManyUsers()));
					response.put("maxusers", String.valueOf(r.getMaxUsers()));
					response.put("ucount", String.valueOf(r.getUcountUpdates()));

					response.put("isLimbo", String.valueOf(r.isLimbo()));
					// True when this room is the zone's auto-join room.
					response.put("isAj", String.valueOf(r.getId() == z.getAutoJoinRoom()));

					// Spectator figures apply only to game rooms; other rooms report 0 and 0.
					int spec = 0;
					int maxspec = 0;
					if (r.isGame()) {
						spec = r.getSpectatorCount();
						maxspec = r.getMaxSpectator();
					}

					response.put("spec", String.valueOf(spec));
					response.put("maxspec", String.valueOf(maxspec));

					// The "owner" key appears only when the creating channel still maps to a
					// logged-in user.
					SocketChannel sc = r.getCreator();
					if (sc != null) {
						User u = SmartFoxServer.getInstance().getUserByChannel(sc);
						if (u != null)
							response.put("owner", u.getName());
					}

					// === Variables ===================================

					ActionscriptObject vars = new ActionscriptObject();
					response.put("vars", vars);

					LinkedList varNameList = r.getVariableNames();
					Iterator i = varNameList.iterator();

					while (i.hasNext()) {
						String varName = (String) i.next();
						RoomVariable rv = r.getVariable(varName);

						ActionscriptObject var = new ActionscriptObject();

						var.put("name", varName);
						var.put("value", rv.getValue());

						User u = rv.getOwner();
						String ownerName;

						// Variables with no owning user are shown as owned by the server.
						if (u == null)
							ownerName = "[ server ]";
						else
							ownerName = u.getName();

						var.put("owner", ownerName);
						// Flags go out as "Y"/"N", unlike the "true"/"false" strings used for room
						// flags.
						var.put("priv", rv.isPrivate() ? "Y" : "N");
						var.put("pers", rv.isPersistent() ? "Y" : "N");

						var.put("type", String.valueOf(rv.getType()));

						vars.put(varName, var);
					}

					// =================================================

					ActionscriptObject uList = new ActionscriptObject();
					response.put("uList", uList);

					// The room lists user ids as Integer objects; each is resolved to a name and
					// stored under its list position.
					Object[] userIds = r.getUserList();
					for (int idx = 0; idx < userIds.length; idx++) {
						ActionscriptObject usr = new ActionscriptObject();
						User u = SmartFoxServer.getInstance().getUserById((Integer) userIds[idx]);

						usr.put("id", String.valueOf(u.getUserId()));
						usr.put("n", u.getName());

						uList.put(idx, usr);
					}

					ActionscriptObject extList = new ActionscriptObject();
					// Filled in place; "ext" is added only when the room has at least one
					// extension.
					r.getExtManager().getExtensionList(extList);

					if (extList.size() > 0)
						response.put("ext", extList);

					LinkedList ll = new LinkedList();
					ll.add(who.getChannel());

					sendResponse(response, -1, who, ll);
				}
			}
		}
	}

	// ====================================================================

	private void sendSpecificZoneInfo(ActionscriptObject ao, User who) {
		String zoneRequested = ao.getString("z");

		if (zoneRequested != null && !"".equals(zoneRequested)) {
			Zone z = SmartFoxServer.getInstance().getZone(zoneRequested);

			if (z != null) {
				currentRoom = -1;

				ActionscriptObject response = new ActionscriptObject();
				response.put("_cmd", "zInfo");

				response.put("zName", z.getName());
				response.put("status", String.valueOf(z.getStatus()));
				response.put("count", String.valueOf(z.getCountUpdate()));
				response.put("buddy", String.valueOf(z.hasBuddyList()));
				response.put("empty", String.valueOf(z.getEmptyNames()));
				response.put("login", String.valueOf(z.hasCustomLogin()));

				response.put("totU", String.valueOf(z.getUserCount()));
				response.put("totR", String.valueOf(z.getRoomCount()));
				response.put("maxU", String.valueOf(z.getMaxUsers()));
				response.put("maxR", String.valueOf(z.getMaxRooms()));

				ActionscriptObject modList = new ActionscriptObject();
				response.put("mods", modList);

				// Moderator names and passwords are listed only while the zone's moderator manager
				// is active; otherwise "mods" is an empty object.
				if (z.modManager.getIsActive()) {
					Collection entries = z.modManager.getModList();
					int cnt = 0;

					Iterator i = entries.iterator();

					while (i.hasNext()) {

						ActionscriptObject mod = new ActionscriptObject();
						Moderator md = (Moderator) i.next();

						mod.put("name", md.getName());
						mod.put("pass", md.getPwd());

						modList.put(cnt++, mod);
					}
				}

				ActionscriptObject extList = new ActionscriptObject();
				z.getExtManager().getExtensionList(extList);

				if (extList.size() > 0)
					response.put("ext", extList);

				LinkedList ll = new LinkedList();
				ll.add(who.getChannel());

				sendResponse(response, -1, who, ll);
			}
		}
	}

	// ====================================================================

	private void sendZoneInfo(User who) {
		StringBuffer sb = new StringBuffer();
		LinkedList zoneList = SmartFoxServer.getInstance().getAllZones();
		ActionscriptObject response = new ActionscriptObject();
		ActionscriptObject zoneObj = new ActionscriptObject();

		response.put("_cmd", "zoneList");

		Iterator i = zoneList.iterator();

		// Loop zones
		while (i.hasNext()) {
			Zone z = (Zone) i.next();

			// Names go through Room.escapeXmlAttribute, so a quote in a name cannot end the
			// single-quoted attribute.
			sb.append("<node label='").append(Room.escapeXmlAttribute(z.getName())).append("' type='z'>");

			LinkedList roomList = z.getRoomList();
			int roomCount = 0;

			// Loop rooms
			Iterator roomIt = roomList.iterator();
			while (roomIt.hasNext()) {
				Room r = (Room) roomIt.next();
				sb.append("<node label='").append(Room.escapeXmlAttribute(r.getName())).append("' type='r' id='").append(r.getId())
						.append("' z='").append(Room.escapeXmlAttribute(z.getName())).append("' />");
			}

			sb.append("</node>");
		}

		response.put("zoneXml", sb.toString());

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	private void kickUser(ActionscriptObject ao, User who) {
		User toKick = SmartFoxServer.getInstance().getUserById(new Integer(ao.getString("id")));
		String msg = ao.getString("msg");

		// Kick this guy only if it's not bound in the kick interval and message
		// is valid!
		if (msg != null && toKick != null && toKick.isBeingKicked == false && !toKick.isAdmin()) {

			SmartFoxServer.log.info("User [ " + toKick.getName() + " ] is being kicked in " + (KICK_DELAY / ONE_SECOND)
				+ " seconds");

			// Set before scheduling, so a second kick or ban request during the delay is refused.
			toKick.isBeingKicked = true;
			// An empty message is replaced by the default warning text; only null stops the kick.
			String kickMsg = msg.equals("") ? "You're being kicked" : msg;

			// Send admin message
			sh.sendAdminMessage(who, 0, kickMsg, toKick, "dmn");

			// Schedule the actual kick
			taskExecutor.addTask(new KickUser(toKick.getChannel(), System.currentTimeMillis() + KICK_DELAY, false));
		}
	}

	// ====================================================================

	private void banishUser(ActionscriptObject ao, User who) {
		User toBan = SmartFoxServer.getInstance().getUserById(new Integer(ao.getString("id")));
		String msg = ao.getString("msg");

		int mode = Integer.parseInt(ao.getString("mode"));

		String uName = null;
		String uIp = null;

		// Ban this guy only if it's not bound in the kick interval and message
		// is valid!
		if (msg != null && toBan != null && toBan.isBeingKicked == false && !toBan.isAdmin()) {

			SmartFoxServer.log.info("User [ " + toBan.getName() + " ] is being banned in " + (KICK_DELAY / ONE_SECOND)
				+ " seconds");

			toBan.isBeingKicked = true;
			String kickMsg = msg.equals("") ? "You're being banned" : msg;

			// Send message
			sh.sendAdminMessage(who, 0, kickMsg, toBan, "dmn");

			// Mode 0: by name, 1: by address, 2: by both
			if (mode == 0)
				uName = toBan.getName();
			else if (mode == 1)
				uIp = toBan.getChannel().socket().getInetAddress().toString().substring(1);
			else if (mode == 2) {
				uName = toBan.getName();
				uIp = toBan.getChannel().socket().getInetAddress().toString().substring(1);
			}

			// Schedule the actual ban
			taskExecutor.addTask(new BanUserTask(toBan.getChannel(), System.currentTimeMillis() + KICK_DELAY, false,
					uName, uIp));
		}
	}

	// ====================================================================

	private void sendAdminMessage(ActionscriptObject ao, User who) {
		String msg = ao.getString("msg");
		String type = ao.getString("t");

		// If it's a zone message
		if (type.equals("z")) {
			String zName = ao.getString("z");
			Zone z = SmartFoxServer.getInstance().getZone(zName);

			if (z != null)
				sh.sendAdminMessage(who, 0, msg, z, "dmn");
		}

		// If it's a room message
		else if (type.equals("r")) {
			String z = ao.getString("z");
			String r = ao.getString("r");

			// Both operands are always evaluated, but each is only a null test, so the result is
			// the same as with &&.
			if ((r != null) & (z != null)) {
				Zone zn = SmartFoxServer.getInstance().getZone(z);
				Room rm = zn.getRoom(Integer.parseInt(r));

				if (rm != null)
					sh.sendAdminMessage(who, 0, msg, rm, "dmn");
			}
		}

		// If it's a user message
		else if (type.equals("u")) {
			User recipient = SmartFoxServer.getInstance().getUserById(new Integer(ao.getString("id")));

			sh.sendAdminMessage(who, 0, msg, recipient, "dmn");
		}

		// Global messages are not handled
		else if (type.equals("a")) {

		}
	}

	// ====================================================================

	/**
	 * Deactivates the requested zone
	 */
	private void stopZone(ActionscriptObject ao, User who) {
		String zoneName = ao.getString("z");

		if (!"".equals(zoneName) && who.isAdmin()) {
			Zone z = SmartFoxServer.getInstance().getZone(zoneName);

			if (z != null) {
				SmartFoxServer.log.warning("Deactivating zone: " + zoneName);

				z.deactivate();
			}
		}
	}

	// ====================================================================

	/**
	 * Reloads the server zones
	 */
	private void reloadZones(ActionscriptObject ao, User who) {
		try {
			ConfigReader.getInstance().reload_Zones();
			currentRoom = -1;
			sendZoneInfo(who);
		} catch (Exception e) {
			SmartFoxServer.log.warning("Could not reload zones: " + e.getMessage());
		}
	}

	// ====================================================================

	/**
	 * Reloads the specified extension
	 */
	private void reloadExtension(ActionscriptObject ao, User who) {
		String xtName = ao.getString("x");

		String zn = ao.getString("z");
		int rm = (int) ao.getNumber("r");

		ExtensionManager em = null;
		Zone z = SmartFoxServer.getInstance().getZone(zn);

		// Check if it's a room or zone-level extension
		if (z != null) {
			if (rm == -1)
				em = z.getExtManager();
			else {
				Room r = z.getRoom(rm);

				em = r.getExtManager();
			}
		}

		// Reload the extension
		if (em != null) {
			em.reloadExtension(xtName);

			ActionscriptObject obj = new ActionscriptObject();
			obj.put("z", zn);
			// "r" is passed as a string because sendRoomInfo casts it to String before parsing.
			obj.put("r", String.valueOf(rm));

			if (rm != -1)
				sendRoomInfo(obj, who);
			else
				sendSpecificZoneInfo(obj, who);
		} else
			SmartFoxServer.log.warning("Extension [ " + xtName + " ]" + " could not be reloaded.");
	}

	// ====================================================================

	public void toggleExtensionStatus(ActionscriptObject ao, User who) {
		String xtName = ao.getString("x");

		String zn = ao.getString("z");
		int rm = (int) ao.getNumber("r");

		Zone z = SmartFoxServer.getInstance().getZone(zn);
		ExtensionManager em = null;

		// Check if it's a room or zone-level extension
		if (z != null) {
			if (rm == -1)
				em = z.getExtManager();
			else {
				Room r = z.getRoom(rm);

				em = r.getExtManager();
			}
		}

		// Change status to the extension
		if (em != null) {
			em.toggleStatus(xtName);

			ActionscriptObject obj = new ActionscriptObject();
			obj.put("z", zn);
			obj.put("r", String.valueOf(rm));

			if (rm != -1)
				sendRoomInfo(obj, who);
			else
				sendSpecificZoneInfo(obj, who);
		} else
			SmartFoxServer.log.warning("Invalid Extension-Toggle-Status request: extension doesn't exist!");
	}

	// ====================================================================

	private void toggleZoneStatus(ActionscriptObject ao, User who) {
		String zoneName = ao.getString("z");

		if (!"".equals(zoneName) && !"$dmn".equals(zoneName)) {
			Zone z = SmartFoxServer.getInstance().getZone(zoneName);

			if (z != null) {
				if (z.isActive()) {
					z.deactivate();

					SmartFoxServer.log.info("Zone [ " + zoneName + " ] deactivated");
				} else {
					z.activate();

					SmartFoxServer.log.info("Zone [ " + zoneName + " ] activated");
				}

				sendSpecificZoneInfo(ao, who);
			}
		}
	}

	// ====================================================================

	private void sendExtensionsList(User who) {
		File currDir = new File("./sfsExtensions/");

		// Create filename filter
		FilenameFilter asFilter = new TxtFileFilter("as");
		FilenameFilter pyFilter = new TxtFileFilter("py");

		File[] asEntries = currDir.listFiles(asFilter);
		File[] pyEntries = currDir.listFiles(pyFilter);

		ActionscriptObject response = new ActionscriptObject();
		ActionscriptObject list = new ActionscriptObject();
		response.put("_cmd", "getXt");
		response.put("xt", list);

		// Add ActionScript extensions
		for (int f = 0; f < asEntries.length; f++) {
			File xtFile = asEntries[f];
			list.put(f, xtFile.getName());
		}

		// Add Python extensions after the ActionScript ones
		for (int f = 0; f < pyEntries.length; f++) {
			File xtFile = pyEntries[f];
			list.put(asEntries.length + f, xtFile.getName());
		}

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	private void loadExtensionFile(ActionscriptObject ao, User who) {
		String file = ao.getString("f");

		if (file != null && !file.equals("")) {
			ActionscriptObject response = new ActionscriptObject();
			response.put("_cmd", "loadXt");

			try {
				if (!isInExtensionsFolder(file)) {
					SmartFoxServer.log.warning("Could not read the requested extension file: " + file);
					return;
				}

				byte[] fileData = SmartFoxLib.readFileInClassPath("./sfsExtensions/" + file);
				response.put("xt", SmartFoxLib.fixLineFeeds(fileData));
				response.put("fname", file);

				LinkedList ll = new LinkedList();
				ll.add(who.getChannel());

				sendResponse(response, -1, who, ll);
			} catch (IOException ioe) {
				SmartFoxServer.log.warning("Could not read the requested extension file: " + file);
			}
		}
	}

	// ====================================================================

	private void saveExtensionFile(ActionscriptObject ao, User who) {
		ActionscriptObject response = new ActionscriptObject();
		response.put("_cmd", "saveXt");

		String fileName = ao.getString("fn");

		String data = ao.getString("txt");
		boolean success = false;

		try {
			if (data != null && fileName != null && !fileName.equals("") && isInExtensionsFolder(fileName)) {
				FileWriter fw = new FileWriter("./sfsExtensions/" + fileName);
				fw.write(data.toCharArray());
				fw.close();

				SmartFoxServer.log.info("Extension file [" + fileName + "] was saved succesfully.");

				success = true;
			}
		} catch (IOException e) {
			SmartFoxServer.log.warning("I/O Exception while remotely saving extension: " + fileName);
			e.printStackTrace();
		}

		if (success)
			response.put("res", "Extension saved succesfully");
		else
			response.put("res", "An error occurred while saving the extension.\nCheck your server logs!");

		LinkedList ll = new LinkedList();
		ll.add(who.getChannel());

		sendResponse(response, -1, who, ll);
	}

	// ====================================================================

	private void destroyRoom(ActionscriptObject ao, User u) {
		int roomRequested = Integer.parseInt((String) ao.get("r"));
		String zoneRequested = ao.getString("z");

		// Check for valid request
		if (roomRequested > -1 && zoneRequested != null && !zoneRequested.equals("")) {
			Zone z = SmartFoxServer.getInstance().getZone(zoneRequested);
			Room r = z != null ? z.getRoom(roomRequested) : null;

			if (r != null && r.howManyUsers() == 0) {
				z.removeRoom(r, false);
				SmartFoxServer.log.info("Administrator destroys room: " + r.getName());
			}
		}
	}

	// ====================================================================

	private boolean isInExtensionsFolder(String fileName) throws IOException {
		File base = new File("./sfsExtensions/").getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();

		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	// ====================================================================

	private class TxtFileFilter implements FilenameFilter {
		String ext;

		public TxtFileFilter(String ext) {
			this.ext = "." + ext;
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(ext);
		}
	}

	// ====================================================================

	private LinkedList getAllAdmins() {
		LinkedList ll = new LinkedList();

		if (currentAdminId != null) {
			User u = SmartFoxServer.getInstance().getUserById(currentAdminId);

			if (u != null)
				ll.add(u.getChannel());
		}

		return ll;
	}

	// ====================================================================

	private void disconnectCurrentAdmin() {
		if (currentAdminId != null)
			SmartFoxServer.getInstance().lostConnection(currentAdminId);
	}

	// ====================================================================

	public void addAdminTask(AbstractAdminTask task) {
		taskExecutor.addTask(task);
	}

	// ====================================================================

	public void logRemoteTrace(String zn, String rm, String msg) {
		if (ConfigData.EXTENSION_REMOTE_DEBUGGING) {
			ActionscriptObject ao = new ActionscriptObject();
			ao.put("_cmd", "trace");
			ao.put("z", zn);
			ao.put("r", rm);
			ao.put("m", msg);

			sendResponse(ao, -1, null, getAllAdmins());
		}
	}

}
