package it.ixnetec.smartfoxserver.config;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Server settings: ConfigReader writes them from config.xml, the rest of the server reads them.
 * The values below are the defaults used when config.xml leaves a setting out.
 */
public class ConfigData {
	// Lowest client API version accepted by verChk
	public static int apiMinVersion = 100;

	// Connection
	public static String SERVER_ADDR = "127.0.0.1";
	public static int SERVER_PORT = 9339;
	public static int MAX_MSG_LEN = 4096;
	public static int MAX_CHANNEL_QUEUE = 50;
	public static int MAX_DROPPED_PACKETS = 10;
	public static int DEAD_CHANNELS_POLICY = 1;
	public static int MAX_USERS_PER_IP = 0;
	public static String STR_DELIMITER = "%";

	// Cross domain policy
	public static boolean AUTO_CROSSDOMAIN = true;
	public static boolean EXTERNAL_CROSSDOMAIN_POLICY = false;
	public static ArrayList POLICY_ALLOWED_DOMAINS = new ArrayList();

	// Threads
	public static int OUT_QUEUE_THREADS = 1;
	public static int EXT_HANDLER_THREADS = 1;
	public static int SYS_HANDLER_THREADS = 1;
	public static int SCHEDULER_RESOLUTION = 1000;

	// Idle times (seconds) and message timing (milliseconds)
	public static int MAX_USER_IDLETIME = 300;
	public static int MAX_SOCKET_IDLETIME = 60;
	public static int MIN_MSG_TIME = 0;
	public static boolean DISCONNECT_IDLE_SPECTATORS = false;

	// Logging
	public static Level FILE_LOGGIN_LEVEL = Level.INFO;
	public static Level CONSOLE_LOGGIN_LEVEL = Level.INFO;
	public static int LOG_MAX_SIZE = 5000000;
	public static int LOG_MAX_FILES = 5;
	public static boolean DEBUG_INCOMING_MESSAGES = false;
	public static boolean DEBUG_OUTGOING_MESSAGES = false;

	// Bans: BAN_MODE 0 = by name, 1 = by ip address
	public static int BAN_MODE = 1;
	/**
	 * Compared case-insensitively with "auto" by KickedUserCleanerTask; any other value keeps bans
	 * until an admin removes them.
	 */
	public static String BAN_CLEAN_MODE = "auto";
	/**
	 * Milliseconds: the default 1800000 is 30 minutes, subtracted from System.currentTimeMillis()
	 * by the cleaner.
	 */
	public static long BAN_DURATION = 1800000;
	/**
	 * Written unescaped into a single-quoted attribute of the logKO reply, so it must not contain
	 * ' or <.
	 */
	public static String BANNED_LOGIN_MESSAGE = "You have been banned!";

	// Anti flood filter
	public static boolean ANTIFLOOD_ACTIVE = false;
	/**
	 * Milliseconds. A public or private message arriving at most this long after the previous one
	 * counts toward ANTIFLOOD_TOLERANCE.
	 */
	public static int ANTIFLOOD_MIN_MSG_TIME = 1000;
	/**
	 * Number of too-close messages that earns one flood warning, after which the count starts
	 * again. With 5, the fifth close message warns.
	 */
	public static int ANTIFLOOD_TOLERANCE = 5;
	/**
	 * Counts repeats after the first copy. With 3, the fourth identical message in a row warns.
	 */
	public static int ANTIFLOOD_MAX_REPEATED = 3;
	/**
	 * Flood warnings, from timing and repeats together, before the user is kicked. With 2, the
	 * second warning kicks.
	 */
	public static int ANTIFLOOD_WARNINGS = 2;
	public static String ANTIFLOOD_WARNING_MSG = "No flooding allowed!";
	public static String ANTIFLOOD_KICK_MSG = "You've been warned! No flooding! Now you're kicked";
	public static String ANTIFLOOD_BAN_MSG = "Stop Flooding!! You're being banned";
	public static int ANTIFLOOD_BAN_AFTER_KICKS = 3;
	public static int ANTIFLOOD_BAN_AFTER_TIMESPAN = 120000;

	// Bad words filter: BADWORDS_FILTER_MODE 0 = filter, 1 = remove
	public static boolean BADWORDS_ACTIVE = false;
	/**
	 * Mode 0 replaces the bad words; mode 1 drops the whole message.
	 */
	public static int BADWORDS_FILTER_MODE = 0;
	public static boolean BADWORDS_WARNINGS = true;
	public static boolean BADWORDS_ROOM_NAMES = false;
	public static boolean BADWORDS_USER_NAMES = false;
	/**
	 * Compared with >= against a counter that applyBadWordFilter only ever raises, so warnings add
	 * up over the session.
	 */
	public static int BADWORDS_WARNINGS_BEFORE_KICK = 3;
	public static String BADWORDS_WARNING_MSG = "No swearing!";
	public static String BADWORDS_KICK_MSG = "You've been warned! No swearing! Now you're kicked";
	public static String BADWORDS_BAN_MSG = "Stop swearing! You're being banned!";
	public static int BADWORDS_BAN_AFTER_KICKS = 3;
	public static int BADWORDS_BAN_AFTER_TIMESPAN = 120000;

	// Extensions and protocol
	public static boolean EXTENSION_REMOTE_DEBUGGING = true;
	public static boolean EXTENSIONS_AUTORELOAD = false;
	public static boolean ALLOW_ANON_XT_MESSAGES = true;
	/**
	 * When false, zInfo requests get no reply at all.
	 */
	public static boolean ALLOW_ZONE_INFO = false;
	/**
	 * When true, a private message to an unknown user id is answered to the sender with user id -1
	 * instead of being delivered.
	 */
	public static boolean PM_MISSING_RECIPIENT_ALERT = false;
	public static boolean USER_VARS_OPTIMIZATION = false;
	public static int RHINO_OPTIMIZATION_LEVEL = -1;
	public static String dynamicPropertiesClass = null;
	public static boolean USE_NPC = false;

	// Buddy list (seconds)
	public static int BUDDY_LIST_AUTOSAVE_INTERVAL = 300;
	public static int BUDDY_LIST_PERMISSION_CLEAN_INTERVAL = 60;

	// Embedded database
	public static boolean H2_ACTIVE = false;
	public static int H2_PORT_CONFIG = 1;
	/**
	 * The port here and the one in H2_CONN_STRING must be changed together.
	 */
	public static String[] H2_ARGS = { "-tcpPort", "9009" };
	public static String H2_CONN_STRING = "jdbc:h2:tcp://localhost:9009/__sfscore__";

	// Web server
	public static boolean USE_WEBSERVER = false;
	public static String WEBSERVER_CFG_PATH = "";

	// Licence server {IP, PORT, LICENSE}, null when config.xml has no <LicenseServer>
	public static String[] LSData = null;
}
