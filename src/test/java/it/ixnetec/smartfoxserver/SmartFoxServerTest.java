package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.ClientHarness.Client;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.BannedUser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as main starts it, driven over plain sockets with NUL-ended XML.
 */
public class SmartFoxServerTest {
	/**
	 * Ids read from the zone once the server has started.
	 */
	static int hall, kitchen, closet, chess;

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startServer();
		hall = room("Hall");
		kitchen = room("Kitchen");
		closet = room("Closet");
		chess = room("Chess");
	}

	static int room(String name) {
		return SmartFoxServer.getInstance().getZone("simpleChat").getRoomByName(name).getId();
	}

	static String join(int id, String pwd, int spec, int old) {
		// leave is 0 when old is negative, so the join keeps the current room.
		return "<room id='" + id + "' pwd='" + pwd + "' spec='" + spec + "' leave='" + (old < 0 ? 0 : 1) + "' old='" + old + "' />";
	}

	static String txt(String attrs, String text) {
		return "<txt" + attrs + "><![CDATA[" + text + "]]></txt>";
	}

	@Test
	public void startPolicyHandshakeAndVersion() throws Exception {
		// Relative path: the server logs under the working folder.
		assertTrue(new String(Files.readAllBytes(Paths.get("logs/smartfox_0.txt"))).contains("Server listening on 127.0.0.1:19339"));
		Client c = new Client();
		c.send("<policy-file-request/>");
		assertEquals("<cross-domain-policy><allow-access-from domain='*' to-ports='19339' /></cross-domain-policy>", c.await("cross-domain"));
		c.send("<msg t='bb'><body action='hs'/></msg>");
		assertEquals("hs:0,300", c.await("hs:"));
		c.sys("verChk", 0, "<ver v='140'/>");
		c.await("apiOK");
		// 99 is below the accepted version, so apiKO.
		c.sys("verChk", 0, "<ver v='99'/>");
		c.await("apiKO");
		c.close();
	}

	@Test
	public void login() throws Exception {
		Client a = new Client(), b = new Client(), m = new Client(), g = new Client(), s1 = new Client(), s2 = new Client();
		// '#' is dropped and the nick cut to 10: "ab#cdefghijklm" becomes "abcdefghij".
		assertTrue(a.login("simpleChat", "ab#cdefghijklm", "").contains("n='abcdefghij'"));
		// The cut name is now taken, so b is refused.
		assertTrue(b.login("simpleChat", "abcdefghij", "").contains("logKO"));
		assertTrue(b.login("simpleChat", "fool", "").contains("not allowed"));
		assertTrue(m.login("simpleChat", "mod1", "modpass").contains("mod='1'"));
		// An empty nick gets a Guest_ name.
		assertTrue(g.login("simpleChat", "", "").contains("n='Guest_"));
		// strict refuses an empty nick, and one user fills it.
		assertTrue(s1.login("strict", "", "").contains("non empty user name"));
		assertTrue(s1.login("strict", "first", "").contains("logOK"));
		assertTrue(s2.login("strict", "second", "").contains("zone is full"));

		// banned address, then the IpFilter cap
		BannedUser ban = new BannedUser("", "127.0.0.1");
		SmartFoxServer.getInstance().getBanList().add(ban);
		assertTrue(b.login("simpleChat", "bob", "").contains("e='Banned!'"));
		SmartFoxServer.getInstance().removeBannedUser(ban);
		// One above the current count: bob fits, carl from the same address goes over.
		ConfigData.MAX_USERS_PER_IP = SmartFoxServer.getInstance().getGlobalUserCount() + 1;
		try {
			assertTrue(b.login("simpleChat", "bob", "").contains("logOK"));
			assertTrue(s2.login("simpleChat", "carl", "").contains("Too many users"));
		} finally {
			ConfigData.MAX_USERS_PER_IP = 0;
		}
		for (Client c : new Client[] { a, b, m, g, s1, s2 }) c.close();
	}

	@Test
	public void roomsJoinsAndSpectators() throws Exception {
		Client a = new Client().enter("rA"), b = new Client().enter("rB");
		// Awaits b entering the hall before the room list is read.
		a.await("uER");
		a.sys("getRmList", hall, "");
		String list = a.await("rmList");
		assertTrue(list.contains("<n><![CDATA[Kitchen]]></n>") && list.contains("game='1'"));

		b.sys("joinRoom", hall, join(kitchen, "nope", 0, hall));
		assertTrue(b.await("joinKO").contains("Password is wrong"));
		b.sys("joinRoom", hall, join(kitchen, "kitchen", 0, hall));
		b.await("joinOK");
		// leave='1' takes b out of the hall, which a sees as userGone.
		assertTrue(a.await("userGone").contains("id='" + b.id + "'"));

		a.sys("joinRoom", hall, join(closet, "", 0, -1));
		a.await("joinOK");
		// a alone fills Closet.
		b.sys("joinRoom", kitchen, join(closet, "", 0, -1));
		assertTrue(b.await("joinKO").contains("currently full"));

		a.sys("joinRoom", hall, join(chess, "", 0, -1));
		// The first player gets player id 1; a spectator gets -1.
		assertTrue(a.await("joinOK").contains("<pid id='1'/>"));
		b.sys("joinRoom", kitchen, join(chess, "", 0, -1));
		assertTrue(b.await("joinKO").contains("player slots"));
		b.sys("joinRoom", kitchen, join(chess, "", 1, -1));
		assertTrue(b.await("joinOK").contains("<pid id='-1'/>"));
		assertTrue(a.await("uER").contains("s='1' p='-1'"));
		b.sys("swSpec", chess, "");
		// While a holds the player slot, b stays a spectator; once a leaves, b becomes player 1.
		assertTrue(b.await("swSpec").contains("<pid id='-1' />"));

		a.sys("leaveRoom", chess, "<rm id='" + chess + "' />");
		a.await("action='leaveRoom'");
		b.sys("swSpec", chess, "");
		assertTrue(b.await("swSpec").contains("<pid id='1' />"));
		a.close();
		b.close();
	}

	@Test
	public void messagesAndObjects() throws Exception {
		Client a = new Client().enter("mA"), b = new Client().enter("mB"), m = new Client();
		m.login("simpleChat", "mod1", "modpass");
		m.sys("autoJoin", 0, "");
		m.await("joinOK");

		// "]]>" in the text is split across two CDATA sections, so it cannot end the section early
		a.sys("pubMsg", hall, txt("", "hello ]]]]><![CDATA[> all"));
		assertTrue(b.await("pubMsg").contains("<![CDATA[hello ]]]]><![CDATA[> all]]>"));
		a.await("pubMsg");
		// Spacing the messages over a second keeps the later checks clear of the previous message.
		Thread.sleep(1100);
		a.sys("prvMsg", hall, txt(" rcp='" + b.id + "'", "psst"));
		assertTrue(b.await("prvMsg").contains("psst"));
		a.await("prvMsg");
		Thread.sleep(1100);
		a.sys("prvMsg", hall, txt(" rcp='99999'", "anyone?"));
		// An unknown recipient sends an error back to the sender.
		assertTrue(a.await("prvMsg").contains("-1|Private message missing recipient with id:99999"));

		// A moderator may announce any id as gone, even one no one holds.
		m.sys("delUser", hall, "<user id='12345' z='simpleChat' />");
		assertTrue(a.await("userGone").contains("id='12345'"));
		m.sys("modMsg", hall, txt(" t='r' id='" + hall + "'", "behave"));
		assertTrue(a.await("modMsg").contains("behave"));
		// A modMsg from a non-moderator reaches no one.
		a.sys("modMsg", hall, txt(" t='r' id='" + hall + "'", "I am no mod"));
		assertTrue(b.none("I am no mod", 300));

		a.sys("asObj", hall, "<![CDATA[<dataObj><var n='x' t='n'>1</var></dataObj>]]>");
		assertTrue(b.await("dataObj").contains("<var n='x' t='n'>1</var>"));
		// asObj goes to the others in the room, not to the sender.
		assertTrue(a.none("dataObj", 200));
		// _$$_ lists recipients and is removed before delivery; only m gets the object.
		a.sys("asObjG", hall, "<![CDATA[<dataObj><var n='_$$_' t='s'>" + m.id + "</var><var n='y' t='s'>z</var></dataObj>]]>");
		String obj = m.await("<var n='y'");
		assertTrue(obj.contains("<var n='y' t='s'>z</var>") && !obj.contains("_$$_"));
		assertTrue(b.none("dataObj", 200));
		a.close();
		b.close();
		m.close();
	}

	@Test
	public void userAndRoomVariables() throws Exception {
		Client a = new Client().enter("vA"), b = new Client().enter("vB");
		a.sys("setUvars", hall, "<vars><var n='age' t='n'><![CDATA[30]]></var><var n=\"Bob's\" t='s'><![CDATA[x]]></var></vars>");
		String uv = b.await("uVarsUpdate");
		// The name given in double quotes comes back with the apostrophe as &apos;.
		assertTrue(uv, uv.contains("<var n='age' t='n'><![CDATA[30]]></var>") && uv.contains("<var n='Bob&apos;s' t='s'>"));

		a.sys("joinRoom", hall, join(kitchen, "kitchen", 0, -1));
		a.await("joinOK");
		b.sys("joinRoom", hall, join(kitchen, "kitchen", 0, -1));
		b.await("joinOK");
		// pr='1' keeps mine private to a; pe='1' makes keep survive a leaving.
		a.sys("setRvars", kitchen, "<vars><var n='mine' t='s' pr='1'><![CDATA[a]]></var>"
				+ "<var n='keep' t='s' pe='1'><![CDATA[k]]></var><var n='gone' t='s'><![CDATA[g]]></var></vars>");
		String upd = b.await("rVarsUpdate");
		assertTrue(upd.contains("n='mine'") && upd.contains("n='keep'"));
		a.await("rVarsUpdate");
		b.sys("setRvars", kitchen, "<vars><var n='mine' t='s'><![CDATA[b]]></var></vars>");
		// b cannot overwrite a's private variable, and no update goes out.
		assertTrue(a.none("rVarsUpdate", 300));
		// another's private variable and a persistent one are not deleted
		b.sys("setRvars", kitchen, "<vars><var n='mine' t='x'></var><var n='keep' t='x'></var><var n='gone' t='x'></var></vars>");
		upd = a.await("rVarsUpdate");
		assertTrue(upd, upd.contains("<var n='gone' t='x' />") && !upd.contains("mine") && !upd.contains("keep"));

		a.sys("leaveRoom", hall, "<rm id='" + kitchen + "' />");
		// a leaving deletes a's private variable but not the persistent one.
		assertFalse(b.await("<var n='mine' t='x' />").contains("keep"));
		assertNotNull(SmartFoxServer.getInstance().getZone("simpleChat").getRoom(kitchen).getVariable("keep"));
		a.close();
		b.close();
	}

	static String newRoom(String name, int game, int exit) {
		return "<room tmp='1' gam='" + game + "' spec='1' exit='" + exit + "' jas='0'><name><![CDATA[" + name
				+ "]]></name><pwd><![CDATA[]]></pwd><max>4</max><vars></vars></room>";
	}

	@Test
	public void createAndRemoveRooms() throws Exception {
		Client a = new Client().enter("cA"), b = new Client().enter("cB");
		a.sys("createRoom", hall, newRoom("", 0, 0));
		assertTrue(a.await("createRmKO").contains("Bad or empty room name."));
		a.sys("createRoom", hall, newRoom("Hall", 0, 0));
		assertTrue(a.await("createRmKO").contains("already taken"));
		a.sys("createRoom", hall, newRoom("fool", 0, 0));
		assertTrue(a.await("createRmKO").contains("not allowed"));

		a.sys("createRoom", hall, newRoom("Temp", 0, 0));
		assertTrue(b.await("roomAdd").contains("Temp"));
		// gam='1' with exit='1' moves the creator into the new room, out of the hall.
		a.sys("createRoom", hall, newRoom("Game", 1, 1));
		String add = b.await("roomAdd");
		String gameId = add.replaceAll(".*<rm id='(\\d+)'.*", "$1");
		assertTrue(a.await("joinOK").contains("r='" + gameId + "'"));
		assertTrue(b.await("userGone").contains("id='" + a.id + "'"));
		a.sys("createRoom", Integer.parseInt(gameId), newRoom("Third", 0, 0));
		// a already made two rooms, so a third is refused.
		assertTrue(a.await("createRmKO").contains("max. amount of rooms"));

		// the creator's connection is lost: the game room and the empty temp room go
		a.close();
		// Two roomDel messages, game room and Temp, in no fixed order, so they are joined.
		String del = b.await("roomDel") + b.await("roomDel");
		assertTrue(del.contains("<rm id='" + gameId + "'/>"));
		assertNull(SmartFoxServer.getInstance().getZone("simpleChat").getRoomByName("Temp"));
		b.close();
	}

	@Test
	public void sessionActions() throws Exception {
		Client a = new Client().enter("sA"), b = new Client().enter("sB");
		a.sys("roundTrip", hall, "");
		a.await("roundTripRes");
		a.sys("rndK", -1, "");
		assertTrue(a.await("rndK").matches(".*<k>\\w+</k>.*"));
		a.sys("rndK", -1, "");
		// A second rndK in one session gets no answer.
		assertTrue(a.none("rndK", 200));
		a.sys("zInfo", 0, "simpleChat");
		assertEquals("<zInfo>" + SmartFoxServer.getInstance().getZone("simpleChat").getUserCount() + "</zInfo>", a.await("zInfo"));

		// only a moderator or an administrator may announce that a user has gone
		b.sys("delUser", hall, "<user id='12345' z='simpleChat' />");
		assertTrue(a.none("userGone", 300));

		a.sys("logout", hall, "");
		a.await("action='logout'");
		b.await("<user id='" + a.id + "' />");
		assertNull(SmartFoxServer.getInstance().getUserById(a.id));
		// Logout keeps the connection, so the same client logs in again.
		assertTrue(a.login("simpleChat", "sA", "").contains("logOK"));
		a.close();
		b.close();
	}

	@Test
	public void kicksBanAndIdleDisconnect() throws Exception {
		Client f = new Client().enter("flooder"), s = new Client().enter("swearer"), w = new Client().enter("watcher");
		// Four equal messages give a warning, then a kick.
		for (int i = 0; i < 4; i++) f.sys("pubMsg", hall, txt("", "same"));
		f.await("No flooding!");
		f.await("Flood kick");
		s.sys("pubMsg", hall, txt("", "you fool"));
		// In the default mode the bad word is starred, not dropped.
		w.await("you ****");
		// A pause over a second keeps the second message from counting as flood.
		Thread.sleep(1100);
		s.sys("pubMsg", hall, txt("", "idiot"));
		s.await("No swearing!");
		s.await("Swear kick");
		s.await("Swear ban");
		// Kicked clients are closed after a delay; the flooder is given up to 10 s.
		assertTrue(f.waitClosed(10000));
		assertTrue(s.waitClosed(2000));
		w.await("<user id='" + f.id + "' />");
		assertFalse(w.closed);

		Client again = new Client();
		assertTrue(again.login("simpleChat", "swearer", "").contains("e='Banned!'"));
		// A flood kick does not ban; the swearer is banned by name.
		assertTrue(again.login("simpleChat", "flooder", "").contains("logOK"));
		SmartFoxServer.getInstance().removeBannedUser(new BannedUser("swearer", ""));

		// 1 s idle time disconnects w, which sends nothing; restored after.
		ConfigData.MAX_USER_IDLETIME = 1;
		try {
			assertTrue(w.waitClosed(4000));
		} finally {
			ConfigData.MAX_USER_IDLETIME = 300;
		}
		again.close();
	}
}
