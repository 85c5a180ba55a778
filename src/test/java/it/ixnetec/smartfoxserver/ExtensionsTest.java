package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.ClientHarness.Client;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.exceptions.LoginException;
import it.ixnetec.smartfoxserver.extensions.AbstractExtension;
import it.ixnetec.smartfoxserver.extensions.ExtensionManager;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Zone xtZone of the test config: extensions jx (Ext below), asx (sfsExtensions/testExt.as) and
 * pyx (testExt.py), and a custom login done by jx.
 */
public class ExtensionsTest {
	/**
	 * Binary name with '$', the form a nested class is loaded by; createRoom passes it as the
	 * script of a room extension.
	 */
	static final String EXT = "it.ixnetec.smartfoxserver.ExtensionsTest$Ext";

	/** Echoes "java" + the value; logs users in (password "ok"); sends the events to a watcher */
	public static class Ext extends AbstractExtension {
		/**
		 * Counts requests that come with no user; static, so every Ext instance, zone or room,
		 * adds to the same count.
		 */
		static int anon;
		/**
		 * Set on a server thread and read by the test thread, hence volatile.
		 */
		static volatile boolean ready;
		/**
		 * Channel of the last user who sent "watch"; while null, every event but loginRequest is
		 * ignored.
		 */
		SocketChannel watcher;

		public void init() {
		}

		public void destroy() {
		}

		public void handleRequest(String cmd, ActionscriptObject ao, User u, int room) {
			// "watch" still gets the echo answer, which tells the watcher that it is now set.
			if (cmd.equals("watch")) watcher = u.getChannel();
			ActionscriptObject res = new ActionscriptObject();
			res.put("_cmd", cmd);
			res.put("v", "java" + ao.getString("v"));
			sendResponse(res, room, u, to(u.getChannel()));
		}

		/**
		 * Serves the %-separated form; p[0] is the first value after the room.
		 */
		public void handleRequest(String cmd, String[] p, User u, int room) {
			// With no user there is no channel to answer on, so the request is only counted;
			// "anon" reports that count.
			if (u == null) anon++;
			else sendResponse(new String[] { cmd, cmd.equals("anon") ? "" + anon : "java" + p[0] }, room, u, to(u.getChannel()));
		}

		public void handleInternalEvent(InternalEventObject e) {
			ActionscriptObject res = new ActionscriptObject();
			SocketChannel ch = (SocketChannel) e.getObject("chan");
			if (e.getEventName().equals("serverReady")) ready = true;
			if (e.getEventName().equals("loginRequest")) {
				try {
					// Checked before canLogin, so a wrong password never logs anyone in; the
					// message goes back as err.
					if (!e.getParam("pass").equals("ok")) throw new LoginException("Wrong password");
					res.put("_cmd", "logOK");
					// A nick already in use makes canLogin throw too, which customLogin sees as
					// "already taken" in logKO.
					res.putNumber("id", SmartFoxServer.getInstance().canLogin(e.getParam("nick"), "", ch, e.getParam("zone")).getUserId());
				} catch (LoginException le) {
					res.put("_cmd", "logKO");
					res.put("err", le.getMessage());
				}
			} else if (watcher != null) {
				res.put("_cmd", "evt");
				res.put("e", e.getEventName());
				// Events are told to the watcher, not to the channel that caused them.
				ch = watcher;
			} else return;
			// Room -1 and no user: the answer goes to ch alone.
			sendResponse(res, -1, null, to(ch));
		}
	}

	static LinkedList to(SocketChannel ch) {
		LinkedList l = new LinkedList();
		l.add(ch);
		return l;
	}

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startServer();
	}

	static void login(Client c, String nick, String pwd) throws IOException {
		// Nick and password sit in CDATA, so they need no XML escaping unless they hold "]]>".
		c.sys("login", 0, "<login z='xtZone'><nick><![CDATA[" + nick + "]]></nick><pword><![CDATA[" + pwd + "]]></pword></login>");
	}

	static Client user(String nick) throws IOException {
		Client c = new Client();
		login(c, nick, "ok");
		c.await("logOK");
		return c;
	}

	/**
	 * Room -1 addresses the zone-level extension; v sits inside the param object.
	 */
	static String xt(String ext, String cmd, int room, String v) {
		return "<msg t='xt'><body action='xtReq' r='" + room + "'><![CDATA[<dataObj><var n='name' t='s'>" + ext + "</var><var n='cmd' t='s'>"
				+ cmd + "</var><obj t='o' o='param'><var n='v' t='s'>" + v + "</var></obj></dataObj>]]></body></msg>";
	}

	static int createRoom(Client c, String name, String ext, String script) throws IOException {
		// The xt element attaches extension n, loaded from script s, to the new room.
		c.sys("createRoom", -1, "<room tmp='1' gam='0' spec='0' exit='0' jas='0'><name><![CDATA[" + name
				+ "]]></name><pwd><![CDATA[]]></pwd><max>4</max><vars></vars><xt n='" + ext + "' s='" + script + "' /></room>");
		// If no roomAdd id is found, replaceAll leaves the whole message and parseInt throws.
		return Integer.parseInt(c.await("roomAdd").replaceAll(".*<rm id='(\\d+)'.*", "$1"));
	}

	@Test
	public void zoneExtensionsAnswer() throws Exception {
		Client a = user("xa");
		a.send(xt("jx", "echo", -1, "1"));
		// An XML request gets an XML answer; the %-form request below gets a %-form one.
		assertEquals("<msg t='xt'><body action='xtRes' r='-1'><![CDATA[<dataObj><var n='_cmd' t='s'>echo</var><var n='v' t='s'>java1</var></dataObj>]]></body></msg>", a.await("xtRes"));
		a.send("%xt%jx%echo%-1%2%");
		assertEquals("%xt%echo%-1%java2%", a.await("%xt%"));
		a.send(xt("asx", "echo", -1, "3"));
		// Digits stand between the prefix and the value, so only their presence is checked.
		assertTrue(a.await("xtRes").matches(".*<var n='v' t='s'>as\\d+3</var>.*"));
		a.send("%xt%asx%echo%-1%4%");
		assertTrue(a.await("%xt%").matches("%xt%echo%-1%as\\d+4%"));
		a.send(xt("pyx", "echo", -1, "5"));
		assertTrue(a.await("xtRes").matches(".*<var n='v' t='s'>py\\d+5</var>.*"));
		a.send("%xt%pyx%echo%-1%6%");
		assertTrue(a.await("%xt%").matches("%xt%echo%-1%py\\d+6%"));
		a.send(xt("nope", "echo", -1, "7"));
		// An unknown extension name gets no answer at all.
		assertTrue(a.none("7", 300));
		a.close();
	}

	@Test
	public void roomExtensionsFromCreateRoom() throws Exception {
		Client a = user("xr");
		int r1 = createRoom(a, "R1", "rx", EXT), r2 = createRoom(a, "R2", "rp", "testExt.py");
		a.send(xt("rx", "echo", r1, "1"));
		assertTrue(a.await("xtRes").contains("<body action='xtRes' r='" + r1 + "'><![CDATA[<dataObj><var n='_cmd' t='s'>echo</var><var n='v' t='s'>java1<"));
		a.send("%xt%rx%echo%" + r1 + "%2%");
		assertEquals("%xt%echo%" + r1 + "%java2%", a.await("%xt%"));
		a.send(xt("rp", "echo", r2, "3"));
		assertTrue(a.await("xtRes").contains("r='" + r2 + "'><![CDATA[<dataObj><var n='_cmd' t='s'>echo</var><var n='v' t='s'>py13<"));
		// a room's extension answers only for its room
		a.send(xt("rx", "echo", -1, "4"));
		assertTrue(a.none("java4", 300));
		a.close();
	}

	@Test
	public void toggledOffExtensionGetsNoRequests() throws Exception {
		Client a = user("xt");
		ExtensionManager em = SmartFoxServer.getInstance().getZone("xtZone").getExtManager();
		// toggleStatus flips the state; the finally flips it back so later tests find jx on.
		em.toggleStatus("jx");
		try {
			a.send(xt("jx", "echo", -1, "c"));
			assertTrue(a.none("javac", 300));
		} finally {
			em.toggleStatus("jx");
		}
		a.close();
	}

	@Test
	public void internalEvents() throws Exception {
		// serverReady is sent once, during start, before any test runs.
		assertTrue("serverReady reached the zone extension", Ext.ready);
		Client w = user("xw");
		// Awaiting the echo ensures watcher is set before b logs in, or its events would be
		// missed.
		w.send(xt("jx", "watch", -1, ""));
		w.await("xtRes");
		Client b = user("xb");
		b.sys("autoJoin", 0, "");
		b.await("joinOK");
		int arena = SmartFoxServer.getInstance().getZone("xtZone").getRoomByName("Arena").getId();
		w.await(">userJoin<");
		b.sys("pubMsg", arena, "<txt><![CDATA[hi]]></txt>");
		w.await(">pubMsg<");
		b.sys("createRoom", arena, "<room tmp='1' gam='0' spec='0' exit='0' jas='0'><name><![CDATA[R3]]></name><pwd><![CDATA[]]></pwd><max>4</max><vars></vars></room>");
		int r3 = Integer.parseInt(b.await("roomAdd").replaceAll(".*<rm id='(\\d+)'.*", "$1"));
		w.await(">newRoom<");
		// leave='1' with old=Arena makes b leave Arena, which the watcher sees as userExit.
		b.sys("joinRoom", arena, "<room id='" + r3 + "' pwd='' spec='0' leave='1' old='" + arena + "' />");
		w.await(">userExit<");
		b.sys("logout", r3, "");
		// R3 is temporary and b its only user, so the logout is expected to bring roomLost as
		// well.
		w.await(">logOut<");
		w.await(">roomLost<");
		// Closing without logout is reported as userLost.
		user("xc").close();
		w.await(">userLost<");
		w.close();
	}

	@Test
	public void customLogin() throws Exception {
		Client c = new Client(), d = new Client();
		login(c, "xk", "bad");
		assertTrue(c.await("logKO").contains("Wrong password"));
		login(c, "xk", "ok");
		c.await("logOK");
		assertNotNull(SmartFoxServer.getInstance().getZone("xtZone").getUserByName("xk"));
		login(d, "xk", "ok");
		// canLogin refuses the nick xk while c holds it.
		assertTrue(d.await("logKO").contains("already taken"));
		c.close();
		d.close();
	}

	@Test
	public void anonymousRequests() throws Exception {
		Client n = new Client();
		// With anonymous xt messages off, this request must not reach Ext; the policy answer after
		// it shows the server has read it.
		ConfigData.ALLOW_ANON_XT_MESSAGES = false;
		try {
			n.send("%xt%jx%anon%-1%");
			n.send("<policy-file-request/>");
			n.await("cross-domain");
		} finally {
			ConfigData.ALLOW_ANON_XT_MESSAGES = true;
		}
		// Counted now; the one sent while the flag was off was not, so xn is expected to see 1.
		n.send("%xt%jx%anon%-1%");
		Client a = user("xn");
		a.send("%xt%jx%anon%-1%");
		assertEquals("%xt%anon%-1%1%", a.await("%xt%"));
		a.close();
		n.close();
	}
}
