package it.ixnetec.smartfoxserver;

import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.controllers.SystemHandler;
import it.ixnetec.smartfoxserver.data.BannedUser;
import it.ixnetec.smartfoxserver.data.Moderator;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.exceptions.CreateRoomException;
import it.ixnetec.smartfoxserver.exceptions.LoginException;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.extensions.AbstractExtension;
import it.ixnetec.smartfoxserver.extensions.AdminExtension;
import it.ixnetec.smartfoxserver.extensions.ExtensionHandler;
import it.ixnetec.smartfoxserver.extensions.ExtensionItem;
import it.ixnetec.smartfoxserver.lib.BadWordsFilter;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.ConfigReader;
import it.ixnetec.smartfoxserver.lib.PyHelper;
import it.ixnetec.smartfoxserver.lib.ServerEvent;
import it.ixnetec.smartfoxserver.licenseserver.protocol.LSProtoFactory;
import it.ixnetec.smartfoxserver.lsc.LSCHandler;
import it.ixnetec.smartfoxserver.util.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;

/**
 * The server: reads config.xml, sets up the zones, accepts the client connections on one NIO
 * selector, reads their NUL-ended messages and routes them to the handlers. It also holds the
 * logged-in users, the bans and the server-wide settings.
 */
public class SmartFoxServer {
	public static final String VERSION = "1.0";

	public static Logger log = Logger.getLogger("SmartFoxServer");

	public static volatile boolean IS_SHUTTING_DOWN = false;
	/**
	 * Any thread may set this through restartServer; only the serving thread acts on it.
	 */
	private volatile boolean restartRequested = false;
	public static boolean debugInfo = false;

	// Statistics
	public static long dataIN = 0;
	public static long dataOUT = 0;
	public static int inComingDroppedMessages = 0;
	public static int outGoingDroppedMessages = 0;
	public static int maxSimultanousConnections = 0;
	public static int restartCount = 0;

	/**
	 * The admin extension's name in every zone
	 */
	private static final String ADMIN_EXTENSION = "dmnExt";

	// -1 = no limit
	private static int MAX_ROOM_VARS = -1;
	private static int MAX_USER_VARS = -1;
	private static int MAX_INCOMING_QUEUE = 5000;

	// The licence server connection: idle time (seconds) and keep-alive interval (milliseconds)
	private static final int LS_IDLE_TIME = 60;
	private static final int LS_KEEP_ALIVE = 30000;

	// Licence type: 0 (limited) until the licence server grants a licence
	private volatile int licenseType = 0;

	private static SmartFoxServer _instance = null;

	private Selector readSelector;
	private ServerSocketChannel serverChannel;
	private EventWriter eventWriter;
	private SystemHandler sysHandler;
	private ExtensionHandler extHandler;
	private PyHelper pyHelper = new PyHelper();
	private Server webServer;
	private Timer idleTimer;
	private long serverStartTime;

	private String adminLogin = "";
	private String adminPassword = "";
	private LinkedList<String> adminAddresses = new LinkedList<String>();
	private String crossDomainPolicy = null;

	private LinkedHashMap<String, Zone> zones = new LinkedHashMap<String, Zone>();

	// Logged-in users, by channel and by id (both guarded by the users lock)
	private Object users = new Object();
	private HashMap<SocketChannel, User> usersByChannel = new HashMap<SocketChannel, User>();
	private HashMap<Integer, User> usersById = new HashMap<Integer, User>();

	// All connected channels
	private LinkedList<SocketChannel> channels = new LinkedList<SocketChannel>();

	// Bans, and the recent kicks that lead to them
	private LinkedList<BannedUser> bannedUsers = new LinkedList<BannedUser>();
	private HashMap<String, LinkedList<Long>> kicks = new HashMap<String, LinkedList<Long>>();

	private int guestCount = 0;

	private SmartFoxServer() {
	}

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized SmartFoxServer getInstance() {
		if (_instance == null) {
			_instance = new SmartFoxServer();
		}

		return _instance;
	}

	/**
	 * Starts the server; run it from the server folder, which holds config.xml and is on the class
	 * path
	 */
	public static void main(String[] args) {
		SmartFoxServer sfs = getInstance();

		try {
			sfs.init();
		} catch (Exception e) {
			log.severe("The server could not start: " + e);
			e.printStackTrace();
			System.exit(-1);
		}

		sfs.serve();
	}

	private void init() throws Exception {
		serverStartTime = System.currentTimeMillis();

		ConfigReader cfg = ConfigReader.getInstance();
		cfg.readServerConfig();
		setupLogging();

		// The script extensions' folder, which the admin lists, reads and writes
		new File("sfsExtensions").mkdirs();

		log.info("Starting server " + VERSION);

		// With a <LicenseServer> block the server goes on only once that server grants a licence
		if (ConfigData.LSData != null && licenseType == 0) {
			checkLicense();
		}

		// Only built when no policy is set yet; restart sets it back to null so it is built again
		// from the reread config.
		if (crossDomainPolicy == null) {
			crossDomainPolicy = makePolicy();
		}

		// The handlers exist before the zones, whose extensions may need them; a restart keeps them
		boolean firstStart = (eventWriter == null);

		if (firstStart) {
			eventWriter = new EventWriter();
			sysHandler = new SystemHandler(this, eventWriter);
			extHandler = new ExtensionHandler(this, eventWriter);
		}

		cfg.readZoneConfig();

		// The admin zone, whose custom login the admin extension answers
		IXMLElement dmn = new XMLElement("Zone");
		dmn.setAttribute("name", "$dmn");
		dmn.setAttribute("customLogin", "true");
		// The admin zone is created again on every init, because restart clears all zones.
		setupZone(dmn, false);

		// One selector for accepting and reading
		readSelector = Selector.open();
		serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		// Lets a restart bind the port again right after closing the old socket.
		serverChannel.socket().setReuseAddress(true);
		serverChannel.socket().bind(new InetSocketAddress(ConfigData.SERVER_ADDR, ConfigData.SERVER_PORT));
		serverChannel.register(readSelector, SelectionKey.OP_ACCEPT);

		// The handler threads start once; a restart reuses them.
		if (firstStart) {
			sysHandler.setupHandler();
			extHandler.setupHandler();
			sysHandler.start();
			extHandler.start();
		}

		// Disconnect users idle for longer than MaxUserIdleTime
		idleTimer = new Timer("IdleUserChecker", true);
		idleTimer.schedule(new TimerTask() {
			public void run() {
				checkIdleUsers();
			}
		}, 1000, 1000);

		log.info("Server listening on " + ConfigData.SERVER_ADDR + ":" + ConfigData.SERVER_PORT);

		sysHandler.addEvent(new ServerEvent("serverReady", null, null));
	}

	/**
	 * Connects to the licence server and waits for its answer: HS4 grants the licence; a refusal,
	 * a failed handshake, an idle or a closed connection stops the start with the reason
	 */
	private void checkLicense() throws Exception {
		// LSData holds the address, then the port, then the value handed to LSCHandler.
		String addr = ConfigData.LSData[0] + ":" + ConfigData.LSData[1];
		LicenseListener listener = new LicenseListener();
		SocketConnector connector = new SocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LSProtoFactory()));

		log.info("Connecting to the licence server " + addr);
		// A port that is not a number throws NumberFormatException here, which stops the start.
		ConnectFuture cf = connector.connect(new InetSocketAddress(ConfigData.LSData[0], Integer.parseInt(ConfigData.LSData[1])),
				new LSCHandler(LS_IDLE_TIME, ConfigData.LSData[2], LS_KEEP_ALIVE, listener));
		// Blocks until the connect attempt has ended either way.
		cf.join();

		if (!cf.isConnected()) {
			throw new Exception("No licence: the licence server " + addr + " is not reachable");
		}

		// Blocks until the listener gets an outcome; the idle and closed events also end the wait.
		String refusal = listener.waitForLicense();

		if (refusal != null) {
			throw new Exception("No licence: " + refusal);
		}

		licenseType = 1;
		log.info("Licence granted");
	}

	/**
	 * Console and logs/*.txt logging, with the configured levels
	 */
	private void setupLogging() throws IOException {
		Formatter f = new Formatter() {
			private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");

			// Synchronized because SimpleDateFormat must not be used by two threads at once.
			public synchronized String format(LogRecord r) {
				StringBuffer sb = new StringBuffer();
				sb.append(sdf.format(new Date(r.getMillis()))).append(" [").append(r.getLevel()).append("] ");
				sb.append(r.getMessage()).append("\n");

				if (r.getThrown() != null) {
					StringWriter sw = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(sw));
					sb.append(sw);
				}

				return sb.toString();
			}
		};

		new File("logs").mkdirs();

		// Flushing each record makes console output appear at once.
		Handler console = new StreamHandler(System.out, f) {
			public synchronized void publish(LogRecord r) {
				super.publish(r);
				flush();
			}
		};
		console.setLevel(ConfigData.CONSOLE_LOGGIN_LEVEL);

		// %g is the file generation: files rotate at LOG_MAX_SIZE bytes over at least one file,
		// and existing files are appended to.
		Handler file = new FileHandler("logs/smartfox_%g.txt", ConfigData.LOG_MAX_SIZE, Math.max(1, ConfigData.LOG_MAX_FILES), true);
		file.setFormatter(f);
		file.setLevel(ConfigData.FILE_LOGGIN_LEVEL);

		// Without this the root logger's handler would print every record a second time.
		log.setUseParentHandlers(false);
		log.addHandler(console);
		log.addHandler(file);

		// The logger passes on only records at its own level or above, so it takes the lower of
		// the two handler levels. For example, with console INFO and file FINE it is set to FINE.
		Level lowest = ConfigData.CONSOLE_LOGGIN_LEVEL.intValue() < ConfigData.FILE_LOGGIN_LEVEL.intValue() ? ConfigData.CONSOLE_LOGGIN_LEVEL : ConfigData.FILE_LOGGIN_LEVEL;
		log.setLevel(lowest);
	}

	/**
	 * For the domain * and port 9339 this gives <cross-domain-policy><allow-access-from domain='*'
	 * to-ports='9339' /></cross-domain-policy>.
	 */
	private String makePolicy() {
		StringBuffer sb = new StringBuffer("<cross-domain-policy>");

		for (Iterator it = ConfigData.POLICY_ALLOWED_DOMAINS.iterator(); it.hasNext();) {
			sb.append("<allow-access-from domain='").append(it.next());
			sb.append("' to-ports='").append(ConfigData.SERVER_PORT).append("' />");
		}

		sb.append("</cross-domain-policy>");

		return sb.toString();
	}

	// ==========================================================================
	// Connections
	// ==========================================================================

	private void serve() {
		while (!IS_SHUTTING_DOWN) {
			try {
				// The restart runs on this thread between selects, so no key of the closed
				// selector is used afterwards.
				if (restartRequested) {
					restart();
				}

				// Blocks until a key is ready or restartServer calls wakeup.
				readSelector.select();
				Iterator<SelectionKey> it = readSelector.selectedKeys().iterator();

				while (it.hasNext()) {
					SelectionKey key = it.next();
					// A handled key must leave the selected set, or the next pass would handle it
					// again.
					it.remove();

					try {
						// A key whose channel was closed meanwhile throws CancelledKeyException;
						// it is skipped.
						if (key.isAcceptable()) {
							acceptConnection();
						} else if (key.isReadable()) {
							readIncoming(key);
						}
					} catch (CancelledKeyException cke) {
						// The channel was closed meanwhile
					}
				}
			} catch (IOException e) {
				// The loop keeps serving after a selector error.
				log.warning("Selector problem: " + e);
			}
		}
	}

	/**
	 * Asks the serving thread to restart the server (the admin's RestartTask)
	 */
	public void restartServer() {
		restartRequested = true;
		// Wakes a blocked select so the serving loop sees the flag.
		readSelector.wakeup();
	}

	/**
	 * The restart within the process: every connection is closed, the zones and their extensions
	 * are dropped, then the config is read again and the server listens anew. The handlers, the
	 * bans and the figures stay; restartCount counts the restarts.
	 */
	private void restart() {
		restartRequested = false;
		log.info("Restarting server...");

		try {
			serverChannel.close();
			readSelector.close();
		} catch (IOException e) {
			log.warning("Closing the server socket failed: " + e);
		}

		// getChannels returns a copy, so closing the channels does not change the list being
		// walked.
		for (Iterator it = getChannels().iterator(); it.hasNext();) {
			try {
				((SocketChannel) it.next()).close();
			} catch (IOException e) {
				// already closed
			}
		}

		synchronized (users) {
			usersByChannel.clear();
			usersById.clear();
		}

		synchronized (channels) {
			channels.clear();
		}

		for (Iterator<Zone> it = zones.values().iterator(); it.hasNext();) {
			Zone z = it.next();

			for (Iterator rt = z.getRoomList().iterator(); rt.hasNext();) {
				((Room) rt.next()).destroyExtensions();
			}

			z.getExtManager().shutDown();
		}

		zones.clear();
		// setAdminAddresses appends, so without clearing, the reread config would add every
		// address again.
		adminAddresses.clear();
		crossDomainPolicy = null;
		idleTimer.cancel();

		// init sets the log handlers up again; closing the console one would close System.out
		for (Handler h : log.getHandlers()) {
			// init adds new handlers; keeping the old ones would log every record twice.
			log.removeHandler(h);

			if (h instanceof FileHandler) {
				h.close();
			}
		}

		restartCount++;

		try {
			init();
			// The admin extension stays with its handler: it starts its timer again
			extHandler.getAdminExtension().init();
		} catch (Exception e) {
			log.severe("The server could not restart: " + e);
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private void acceptConnection() throws IOException {
		// In non-blocking mode accept returns null when no connection is waiting.
		SocketChannel ch = serverChannel.accept();

		if (ch == null) {
			return;
		}

		// A channel must be non-blocking before it is registered with a selector.
		ch.configureBlocking(false);
		ch.register(readSelector, SelectionKey.OP_READ, new Attachment());

		synchronized (channels) {
			channels.add(ch);

			if (channels.size() > maxSimultanousConnections) {
				maxSimultanousConnections = channels.size();
			}
		}

		log.fine("New connection from: " + ch.socket().getInetAddress().getHostAddress());
	}

	/**
	 * Read what the channel has and route each message ended by a NUL byte
	 */
	private void readIncoming(SelectionKey key) {
		SocketChannel ch = (SocketChannel) key.channel();
		Attachment at = (Attachment) key.attachment();
		int n;

		try {
			// read returns -1 at end of stream; a read error is handled the same way.
			n = ch.read(at.readBuffer);
		} catch (IOException e) {
			n = -1;
		}

		if (n == -1) {
			lostConnection(ch);
			return;
		}

		dataIN += n;
		// Flip to consume what was just read; every byte is consumed, so the buffer is cleared
		// afterwards.
		at.readBuffer.flip();

		// The bytes are kept one char each, and decoded as UTF-8 once the message is complete
		while (at.readBuffer.hasRemaining()) {
			byte b = at.readBuffer.get();

			if (b == 0 && at.dropping) {
				// the end of an over-long message
				at.dropping = false;
			} else if (b == 0) {
				// Each byte was kept as a char from 0 to 255, which ISO-8859-1 turns back into the
				// same bytes before UTF-8 decoding. For example, é arrives as 0xC3 0xA9, is kept
				// as two chars and decodes to one.
				String msg = new String(at.msg.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				at.msg.setLength(0);
				routeMessage(msg, ch);
			} else if (at.dropping) {
				// the rest of an over-long message is dropped up to its NUL
			} else if (at.msg.length() >= ConfigData.MAX_MSG_LEN) {
				// The limit applies only when a further non-NUL byte arrives. With MAX_MSG_LEN 4,
				// "abcd" plus NUL is routed, while "abcde" is dropped whole up to its NUL.
				inComingDroppedMessages++;
				at.msg.setLength(0);
				at.dropping = true;
				log.warning("Message longer than " + ConfigData.MAX_MSG_LEN + " bytes dropped, from: " + ch.socket().getInetAddress().getHostAddress());
			} else {
				// Masking maps negative bytes to 128 to 255.
				at.msg.append((char) (b & 0xff));
			}
		}

		// A message split across reads stays in at.msg until its NUL arrives.
		at.readBuffer.clear();
	}

	private void routeMessage(String msg, SocketChannel ch) {
		if (ConfigData.DEBUG_INCOMING_MESSAGES) {
			log.info("IN: " + msg);
		}

		if (msg.startsWith("<policy-file-request/>")) {
			if (ConfigData.AUTO_CROSSDOMAIN) {
				sendString(crossDomainPolicy, ch);
			}
		} else if (msg.startsWith("<")) {
			try {
				IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
				parser.setReader(StdXMLReader.stringReader(msg));
				// The root attribute t picks the handler; a message without a body child is
				// refused.
				IXMLElement root = (IXMLElement) parser.parse();
				IXMLElement body = root.getFirstChildNamed("body");
				String type = root.getAttribute("t", "");

				if (body == null) {
					log.fine("Message without body refused: " + msg);
				} else if (type.equals("sys")) {
					sysHandler.addEvent(new ServerEvent(body, ch));
				} else if (type.equals("xt")) {
					// Extension messages need a logged-in channel unless ALLOW_ANON_XT_MESSAGES is
					// set.
					if (xtAllowed(ch)) {
						extHandler.addEvent(new ServerEvent(body, ch));
					}
				} else if (type.equals("bb") && body.getAttribute("action", "").equals("hs")) {
					// BlueBox handshake: licence flag (0 = limited) and the idle time in seconds
					sendString("hs:" + licenseType + "," + ConfigData.MAX_USER_IDLETIME, ch);
				} else {
					log.fine("Unknown message type refused: " + msg);
				}
			} catch (Exception e) {
				// A message that fails to parse is only logged and dropped; the connection stays
				// open.
				log.warning("Bad XML message from: " + ch.socket().getInetAddress().getHostAddress() + " > " + e.getMessage());
			}
		} else if (msg.startsWith(ConfigData.STR_DELIMITER + "xt" + ConfigData.STR_DELIMITER)) {
			if (xtAllowed(ch)) {
				extHandler.addEvent(new ServerEvent(msg, ch, null));
			}
		} else {
			log.fine("Unknown message refused: " + msg);
		}
	}

	private boolean xtAllowed(SocketChannel ch) {
		return ConfigData.ALLOW_ANON_XT_MESSAGES || getUserByChannel(ch) != null;
	}

	private void sendString(String msg, SocketChannel ch) {
		LinkedList<SocketChannel> recipients = new LinkedList<SocketChannel>();
		recipients.add(ch);
		eventWriter.handleEvent(new ServerEvent(msg, ch, recipients));
	}

	/**
	 * The channel is gone (closed by the client, kicked or idle): its user leaves and the channel
	 * is closed
	 */
	public void lostConnection(SocketChannel ch) {
		User u = getUserByChannel(ch);

		if (u != null) {
			int[] roomIds = u.getRoomsConnected();
			// The room ids are read before removeUser, which takes the user out of those rooms.
			int[] playerIndexes = removeUser(u, roomIds);
			sysHandler.broadcastUserLost(u, roomIds, playerIndexes);
			log.info("User lost: " + u.getName());
		}

		synchronized (channels) {
			// The channel leaves the list even when no user was logged in on it.
			channels.remove(ch);
		}

		try {
			ch.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void lostConnection(Integer userId) {
		User u = getUserById(userId);

		if (u != null) {
			lostConnection(u.getChannel());
		}
	}

	/**
	 * Log a user out; the channel stays open
	 */
	public void logOutUser(User u, boolean fireEvt) {
		// The room ids are taken before removeUser, which takes the user out of them.
		int[] roomIds = u.getRoomsConnected();
		int[] playerIndexes = removeUser(u, roomIds);

		if (fireEvt) {
			sysHandler.broadCastUserLogout(u, u.getZone(), roomIds, playerIndexes);
		}

		log.info("User logged out: " + u.getName());
	}

	/**
	 * Take the user out of its rooms (roomIds), its zone and the user lists; returns its player
	 * indexes in those rooms
	 */
	private int[] removeUser(User u, int[] roomIds) {
		Zone z = getZone(u.getZone());
		int[] playerIndexes = new int[roomIds.length];

		for (int i = 0; i < roomIds.length; i++) {
			Room r = z.getRoom(roomIds[i]);
			// A room that is no longer in the zone gets player index -1.
			playerIndexes[i] = (r != null) ? u.getPlayerIndex(r) : -1;
		}

		u.exitAllRooms();

		synchronized (users) {
			usersByChannel.remove(u.getChannel());
			usersById.remove(new Integer(u.getUserId()));
		}

		z.removeUser(u);

		return playerIndexes;
	}

	private void checkIdleUsers() {
		// Zero or less turns the idle check off.
		if (ConfigData.MAX_USER_IDLETIME <= 0) {
			return;
		}

		// For example, MAX_USER_IDLETIME 300 disconnects users silent for more than 300000 ms; the
		// long multiply cannot overflow int.
		long limit = System.currentTimeMillis() - ConfigData.MAX_USER_IDLETIME * 1000L;
		LinkedList<User> all;

		synchronized (users) {
			// A copy, because lostConnection takes the users lock and changes the maps during the
			// loop.
			all = new LinkedList<User>(usersById.values());
		}

		for (Iterator<User> it = all.iterator(); it.hasNext();) {
			User u = it.next();

			// Admins are never disconnected for being idle.
			if (u.isAdmin() || u.getLastMessageTime() > limit) {
				continue;
			}

			// Spectators inside a room stay connected unless DISCONNECT_IDLE_SPECTATORS is set.
			if (!ConfigData.DISCONNECT_IDLE_SPECTATORS && u.getRoomsConnectedCount() > 0 && u.isSpectator()) {
				continue;
			}

			log.info("Idle user disconnected: " + u.getName());
			lostConnection(u.getChannel());
		}
	}

	// ==========================================================================
	// Users
	// ==========================================================================

	/**
	 * Checks the login and registers the new user, or throws LoginException with the reason
	 */
	public synchronized User canLogin(String nick, String pass, SocketChannel ch, String zoneName) throws LoginException {
		// Synchronized on the server, so two logins cannot both pass the name and count checks
		// before either is registered.
		Zone z = getZone(zoneName);

		if (z == null) {
			throw new LoginException("Zone does not exist: " + zoneName);
		}

		if (getUserByChannel(ch) != null) {
			throw new LoginException("You are already logged in!");
		}

		if (isBanned(nick, ch)) {
			throw new LoginException(ConfigData.BANNED_LOGIN_MESSAGE);
		}

		if (z.getUserByName(nick) != null) {
			throw new LoginException("This user name is already taken!");
		}

		if (z.getUserCount() >= z.getMaxUsers()) {
			throw new LoginException("Sorry, this zone is full!");
		}

		// MAX_USERS_PER_IP of zero or less means no limit per address.
		if (ConfigData.MAX_USERS_PER_IP > 0 && countUsersFrom(ch) >= ConfigData.MAX_USERS_PER_IP) {
			throw new LoginException("Too many users from your IP address!");
		}

		if (ConfigData.BADWORDS_ACTIVE && ConfigData.BADWORDS_USER_NAMES && BadWordsFilter.getInstance().containsBadWords(nick)) {
			throw new LoginException("This user name is not allowed!");
		}

		User u = new User(ch, nick, zoneName);

		// The moderator list is checked only while the zone's mod manager is active; both name and
		// password must match.
		if (z.modManager.getIsActive()) {
			for (Iterator it = z.modManager.getModList().iterator(); it.hasNext();) {
				Moderator m = (Moderator) it.next();

				if (m.getName().equals(nick) && m.getPwd().equals(pass)) {
					u.setAsModerator();
				}
			}
		}

		synchronized (users) {
			usersByChannel.put(ch, u);
			usersById.put(new Integer(u.getUserId()), u);
		}

		z.addUser(u);
		log.info("User [ " + u.getName() + " ] logged in, zone: " + zoneName);

		return u;
	}

	private int countUsersFrom(SocketChannel ch) {
		String ip = ch.socket().getInetAddress().getHostAddress();
		int count = 0;

		synchronized (users) {
			for (Iterator<User> it = usersById.values().iterator(); it.hasNext();) {
				if (ip.equals(it.next().getIpAddress())) {
					count++;
				}
			}
		}

		return count;
	}

	public User getUserByChannel(SocketChannel ch) {
		synchronized (users) {
			return usersByChannel.get(ch);
		}
	}

	public User getUserById(Integer id) {
		synchronized (users) {
			return usersById.get(id);
		}
	}

	public User getUserById(int id) {
		return getUserById(new Integer(id));
	}

	public int getGlobalUserCount() {
		synchronized (users) {
			return usersById.size();
		}
	}

	/**
	 * The channels of all logged-in users
	 */
	public LinkedList getGlobalUserList() {
		synchronized (users) {
			return new LinkedList<SocketChannel>(usersByChannel.keySet());
		}
	}

	/**
	 * All connected channels, logged in or not
	 */
	public LinkedList getChannels() {
		synchronized (channels) {
			return new LinkedList<SocketChannel>(channels);
		}
	}

	/**
	 * Synchronized so no two guests get the same number; the first guest is Guest_0.
	 */
	public synchronized String getGuestName() {
		return "Guest_" + (guestCount++);
	}

	// ==========================================================================
	// Bans
	// ==========================================================================

	/**
	 * A user is banned when a ban names it, or names its address
	 */
	public boolean isBanned(String name, SocketChannel ch) {
		String ip = ch.socket().getInetAddress().getHostAddress();

		synchronized (bannedUsers) {
			for (Iterator<BannedUser> it = bannedUsers.iterator(); it.hasNext();) {
				BannedUser bu = it.next();

				// A ban with an empty name or address never matches on that field.
				if (matches(bu.getName(), name) || matches(bu.getIp(), ip)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean matches(String banned, String value) {
		return banned != null && banned.length() > 0 && banned.equals(value);
	}

	/**
	 * Count a kick (reason 1 = flooding, 2 = swearing); after BanAfter kicks within its time span
	 * the user is banned, by name or address as BanMode says
	 */
	public void addKickedUser(User u, int reason) {
		// BanMode 0 counts and bans by name; any other value uses the address.
		String key = (ConfigData.BAN_MODE == 0) ? u.getName() : u.getIpAddress();
		int banAfter = (reason == 1) ? ConfigData.ANTIFLOOD_BAN_AFTER_KICKS : ConfigData.BADWORDS_BAN_AFTER_KICKS;
		long timeSpan = (reason == 1) ? ConfigData.ANTIFLOOD_BAN_AFTER_TIMESPAN : ConfigData.BADWORDS_BAN_AFTER_TIMESPAN;
		long now = System.currentTimeMillis();
		boolean ban = false;

		synchronized (kicks) {
			LinkedList<Long> times = kicks.get(key);

			if (times == null) {
				times = new LinkedList<Long>();
				kicks.put(key, times);
			}

			// Kick times stay oldest first, and those before the time span are dropped. With a
			// span of 60000 ms and kicks at 0, 30000 and 70000, only 30000 and 70000 remain.
			times.add(new Long(now));

			while (times.getFirst().longValue() < now - timeSpan) {
				times.removeFirst();
			}

			// Reaching banAfter clears the count, so counting starts again from zero.
			if (times.size() >= banAfter) {
				kicks.remove(key);
				ban = true;
			}
		}

		if (ban) {
			synchronized (bannedUsers) {
				// The ban holds either the name with an empty address or the address with an empty
				// name, as BanMode says.
				bannedUsers.add((ConfigData.BAN_MODE == 0) ? new BannedUser(u.getName(), "") : new BannedUser("", u.getIpAddress()));
			}

			sysHandler.sendAdminMessage((reason == 1) ? ConfigData.ANTIFLOOD_BAN_MSG : ConfigData.BADWORDS_BAN_MSG, u, SystemHandler.MESSAGE_TYPE_DMN);
			log.warning("User banned: " + key);
		}
	}

	public LinkedList getBanList() {
		return bannedUsers;
	}

	/**
	 * Remove the bans with the same name (or, for a ban without name, the same address)
	 */
	public void removeBannedUser(BannedUser bu) {
		// A ban with a name removes by name; only a ban without one removes by address.
		boolean byName = bu.getName() != null && bu.getName().length() > 0;

		synchronized (bannedUsers) {
			for (Iterator<BannedUser> it = bannedUsers.iterator(); it.hasNext();) {
				BannedUser b = it.next();

				if (byName ? matches(bu.getName(), b.getName()) : matches(bu.getIp(), b.getIp())) {
					it.remove();
				}
			}
		}
	}

	// ==========================================================================
	// Zones and rooms
	// ==========================================================================

	/**
	 * Create (or on reload reconfigure) the zone that a <Zone> node describes
	 */
	public void setupZone(IXMLElement node, boolean reload) throws Exception {
		String name = node.getAttribute("name", "");
		// On reload an existing zone is reconfigured, keeping its users and its admin extension.
		Zone z = zones.get(name);

		if (z == null) {
			z = new Zone(name);
			zones.put(name, z);

			// The admin extension is in every zone: it logs the admin in to $dmn, traces the rooms
			// for the admin and answers the moderators' kick and ban
			AdminExtension dmn = extHandler.getAdminExtension();
			// Only $dmn holds the admin extension itself; every other zone gets its own relay.
			z.getExtManager().addExtension(ADMIN_EXTENSION, dmn.getClass().getName(), 1, name.equals("$dmn") ? (AbstractExtension) dmn : new AdminRelay(dmn));
		}

		z.configure(node, reload);
		log.info("Zone: " + name + ", rooms: " + z.getRoomCount());
	}

	public Zone getZone(String name) {
		return zones.get(name);
	}

	public LinkedList getAllZones() {
		return new LinkedList<Zone>(zones.values());
	}

	public int getZoneNumber() {
		return zones.size();
	}

	public int getRoomNumber() {
		int count = 0;

		for (Iterator<Zone> it = zones.values().iterator(); it.hasNext();) {
			count += it.next().getRoomCount();
		}

		return count;
	}

	/**
	 * Create a room in a zone; room names with bad words are refused when FilterRoomNames is on
	 */
	public Room createRoom(String zone, String name, int maxU, int maxS, boolean temp, boolean game, boolean priv, String pwd) throws CreateRoomException {
		if (ConfigData.BADWORDS_ACTIVE && ConfigData.BADWORDS_ROOM_NAMES && BadWordsFilter.getInstance().containsBadWords(name)) {
			throw new CreateRoomException("This room name is not allowed!");
		}

		Room r = new Room(name, maxU, temp, game, priv, pwd, zone);
		r.setMaxSpectators(maxS);
		// The zone must exist, because getZone returns null for an unknown name.
		getZone(zone).addRoom(r);

		return r;
	}

	/**
	 * A zone extension declared in config.xml: created and started in its zone
	 */
	public void addExtension(String name, ExtensionItem item) {
		extHandler.createExtension(name, item.getClassName(), item.getType(), item.getZone(), -1);
	}

	// ==========================================================================
	// Handlers and settings
	// ==========================================================================

	public Selector getReadSelector() {
		return readSelector;
	}

	public EventWriter getEW() {
		return eventWriter;
	}

	public SystemHandler getSysHandler() {
		return sysHandler;
	}

	public ExtensionHandler getExtensionHandler() {
		return extHandler;
	}

	public PyHelper getPyHelper() {
		return pyHelper;
	}

	/**
	 * Messages waiting to be written
	 */
	public int getGlobalQueueSize() {
		return eventWriter.getQueueSize();
	}

	public long getServerStartTime() {
		return serverStartTime;
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Licence type: 0 until a licence is granted
	 */
	public int getType() {
		return licenseType;
	}

	/**
	 * Starts the web server (Jetty) from the config file that <WebServer><CfgFile> names, e.g. with
	 * the BlueBox web app; a restart keeps the running one
	 */
	public void initWebServer() {
		// A second call, or one after a restart, leaves the running web server as it is.
		if (webServer != null) {
			return;
		}

		try {
			webServer = (Server) new XmlConfiguration(new File(ConfigData.WEBSERVER_CFG_PATH).toURI().toURL()).configure();
			webServer.start();
			log.info("Web server started from " + ConfigData.WEBSERVER_CFG_PATH);
		} catch (Exception e) {
			// A web server that fails to start is only logged; the game server goes on.
			log.warning("The web server could not start: " + e);
		}
	}

	public void setCrossDomainPolicy(String policy) {
		crossDomainPolicy = policy;
	}

	public String getAdminLogin() {
		return adminLogin;
	}

	public void setAdminLogin(String login) {
		adminLogin = login;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String pwd) {
		adminPassword = pwd;
	}

	/**
	 * Each call adds one address; restart empties the list.
	 */
	public void setAdminAddresses(String addr) {
		adminAddresses.add(addr);
	}

	/**
	 * Is the address allowed to log in as admin?
	 */
	public boolean getAdminAddress(String addr) {
		return adminAddresses.contains(addr);
	}

	public static int getMAX_ROOM_VARS() {
		return MAX_ROOM_VARS;
	}

	public static void setMAX_ROOM_VARS(int max) {
		// -1 means no limit.
		MAX_ROOM_VARS = max;
	}

	public static int getMAX_USER_VARS() {
		return MAX_USER_VARS;
	}

	public static void setMAX_USER_VARS(int max) {
		MAX_USER_VARS = max;
	}

	public static int getMAX_INCOMING_QUEUE() {
		return MAX_INCOMING_QUEUE;
	}

	public static void setMAX_INCOMING_QUEUE(int max) {
		MAX_INCOMING_QUEUE = max;
	}

	/**
	 * The admin extension as the zones other than $dmn hold it: it hands their events (the room
	 * tracing) and the moderators' requests to the admin extension, with a status of its own, so
	 * that turning it off in a zone leaves the admin zone working
	 */
	private static class AdminRelay extends AbstractExtension {
		private AdminExtension dmn;

		AdminRelay(AdminExtension dmn) {
			this.dmn = dmn;
		}

		/**
		 * The relay starts and stops nothing; the admin extension's own init runs from its
		 * handler.
		 */
		public void init() {
		}

		public void destroy() {
		}

		public void handleRequest(String cmd, ActionscriptObject ao, User u, int fromRoom) {
			dmn.handleRequest(cmd, ao, u, fromRoom);
		}

		public void handleRequest(String cmd, String[] params, User u, int fromRoom) {
			dmn.handleRequest(cmd, params, u, fromRoom);
		}

		public void handleInternalEvent(InternalEventObject ieo) {
			dmn.handleInternalEvent(ieo);
		}
	}
}
