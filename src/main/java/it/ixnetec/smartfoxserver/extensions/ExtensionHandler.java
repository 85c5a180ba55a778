package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.EventWriter;
import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.controllers.MessageHandler;
import it.ixnetec.smartfoxserver.data.Room;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.lib.ASObjectSerializer;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Pattern;

import net.n3.nanoxml.IXMLElement;

/**
 * Receives the extension messages, hands each to the named extension of the sender's zone (or of
 * the room the request names), creates the zone and room extensions and holds the admin extension.
 * <p>
 * XML requests: <code>&lt;msg t='xt'&gt;&lt;body action='xtReq' r='roomId'&gt;&lt;![CDATA[&lt;dataObj&gt;&lt;var n='name' t='s'&gt;extName&lt;/var&gt;&lt;var n='cmd' t='s'&gt;cmd&lt;/var&gt;&lt;obj t='o' o='param'&gt;...&lt;/obj&gt;&lt;/dataObj&gt;]]&gt;&lt;/body&gt;&lt;/msg&gt;</code>
 * <br>
 * Raw requests: <code>%xt%extName%cmd%roomId%param1%param2%...%</code> (ConfigData.STR_DELIMITER
 * separates the fields).
 * <p>
 * With roomId > -1 the room's extension of that name answers, if it has one, else the zone's.
 * A user who is not logged in (allowed by ALLOW_ANON_XT_MESSAGES) reaches the first zone that has
 * an extension of that name.
 */
public class ExtensionHandler extends MessageHandler {
	/**
	 * Set on first getAdminExtension() call and kept for the handler's lifetime.
	 */
	private SmartFoxServer sfs;
	private EventWriter eventWriter;
	private AdminExtension adminExtension;

	public ExtensionHandler(SmartFoxServer s, EventWriter ew) {
		sfs = s;
		eventWriter = ew;
	}

	public void setupHandler() {
		// no setup is required
	}

	protected void processEvent() {
		// not used
	}

	protected void processEvent(ServerEvent event) {
		try {
			// u is null for a sender who is not logged in; findExtension then searches every zone.
			User u = sfs.getUserByChannel(event.getSenderChannel());

			if (u != null)
				u.updateMessageTime();

			if (event.getIsStr()) {
				String d = ConfigData.STR_DELIMITER;
				String msg = event.getStrMsg();

				// xt, name, cmd, room, params... (the last delimiter ends the message)
				String[] tk = msg.substring(d.length(), msg.endsWith(d) ? msg.length() - d.length() : msg.length()).split(Pattern.quote(d), -1);
				// Fields after the room id become the params; with % as delimiter,
				// "%xt%ext%cmd%1%a%b%" gives tk [xt, ext, cmd, 1, a, b] and params [a, b]. The -1
				// split keeps empty fields, so "%%" at the end adds an empty param.
				String[] params = new String[Math.max(0, tk.length - 4)];
				System.arraycopy(tk, 4, params, 0, params.length);

				// A message with fewer than four fields or a non-numeric room id throws here, and
				// the catch below only logs it.
				int roomId = Integer.parseInt(tk[3]);
				AbstractExtension ext = findExtension(tk[1], roomId, u);

				if (ext != null)
					ext.handleRequest(tk[2], params, u, roomId);
			} else {
				IXMLElement body = event.getXmlMsg();
				// Without an r attribute the room id is -1 and only the zone's extensions are
				// searched.
				int roomId = body.getAttribute("r", -1);
				ActionscriptObject ao = ASObjectSerializer.deserialize(body.getContent());
				// A param that is missing or is not an object becomes an empty object, so the
				// extension never receives null.
				ActionscriptObject params = ao.get("param") instanceof ActionscriptObject ? (ActionscriptObject) ao.get("param") : new ActionscriptObject();
				AbstractExtension ext = findExtension(ao.getString("name"), roomId, u);

				if (ext != null)
					ext.handleRequest(ao.getString("cmd"), params, u, roomId);
			}
		} catch (Exception e) {
			// Failures thrown by the extension itself also end here and are only logged.
			SmartFoxServer.log.warning("Extension request failed > " + e);
		}
	}

	/**
	 * The active extension that answers a request: the room's (roomId > -1), else the zone's;
	 * null when there is none
	 */
	private AbstractExtension findExtension(String name, int roomId, User u) {
		// A logged-in user reaches only their own zone; otherwise the first zone, in getAllZones()
		// order, that has the name wins.
		Iterator it = u != null ? Collections.singletonList(sfs.getZone(u.getZone())).iterator() : sfs.getAllZones().iterator();

		while (it.hasNext()) {
			Zone z = (Zone) it.next();
			Room r = z.getRoom(roomId);
			AbstractExtension ext = (r != null && r.getExtManager() != null) ? r.getExtManager().getExtension(name) : null;

			if (ext == null)
				ext = z.getExtManager().getExtension(name);

			// The first extension found decides: an inactive one returns null and ends the search,
			// so no zone-level or other zone's extension of the same name is tried.
			if (ext != null)
				return ext.active ? ext : null;
		}

		SmartFoxServer.log.warning("Extension [ " + name + " ] not found");
		return null;
	}

	/**
	 * The extension of the admin zone, created on first use
	 */
	public synchronized AdminExtension getAdminExtension() {
		// The method is synchronized, so concurrent first calls create and init only one instance.
		if (adminExtension == null) {
			adminExtension = new AdminExtension();
			adminExtension.init();
		}

		return adminExtension;
	}

	/**
	 * Creates an extension and adds it to a room (roomId > -1) or to the zone, then runs its init().
	 * Type 1 is a Java class named by script, type 2 a Rhino script and type 3 a Jython script,
	 * both read from sfsExtensions/ in the class path (the server folder).
	 */
	public void createExtension(String name, String script, int type, String zone, int roomId) {
		Zone z = sfs.getZone(zone);

		if (z == null)
			return;

		try {
			AbstractExtension ext;

			// Any type other than 2 or 3 is loaded as a Java class named by script.
			if (type == 2)
				ext = new JavascriptExtension();
			else if (type == 3)
				ext = new PythonExtension();
			else
				ext = (AbstractExtension) Class.forName(script).getDeclaredConstructor().newInstance();
			ExtensionManager em;

			if (roomId > -1) {
				Room r = z.getRoom(roomId);

				if (r == null)
					return;

				em = r.getExtManager();
			} else
				em = z.getExtManager();

			// The extension is added before init(), so one whose init() throws stays in the list;
			// the catch below only logs it.
			em.addExtension(name, script, type, ext);
			ext.init();
		} catch (Exception e) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] could not be created: " + e);
		}
	}
}
