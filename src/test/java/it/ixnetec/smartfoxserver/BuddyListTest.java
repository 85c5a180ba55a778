package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.ClientHarness.Client;

import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The buddy-list actions over sockets, two users logged in. Zone "buddies": basic mode, at most 2
 * buddies and 2 buddy variables; zone "buddyPrm": advanced mode, add permission, mutual add and
 * remove, at most 1 buddy.
 */
public class BuddyListTest {
	static final String BASIC = "buddies", PRM = "buddyPrm";
	/**
	 * Every client is kept so AfterClass closes the ones a test left open.
	 */
	static LinkedList<Client> clients = new LinkedList<Client>();

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startServer();
	}

	@AfterClass
	public static void closeAll() throws Exception {
		for (Client c : clients) c.close();
	}

	static Client in(String zone, String nick) throws Exception {
		Client c = new Client();
		clients.add(c);
		assertTrue(c.login(zone, nick, "").contains("logOK"));
		// The autoJoin puts the user in a room, which roomB reports.
		c.sys("autoJoin", 0, "");
		c.await("joinOK");
		return c;
	}

	static String n(String name) {
		return "<n><![CDATA[" + name + "]]></n>";
	}

	static int room(String zone, String name) {
		return SmartFoxServer.getInstance().getZone(zone).getRoomByName(name).getId();
	}

	static String load(Client c) throws Exception {
		c.sys("loadB", -1, "");
		return c.await("action='bList'");
	}

	/** a asks b, b grants: both get bAdd (mutual add) */
	static void befriend(Client a, String aName, Client b, String bName) throws Exception {
		a.sys("addB", -1, n(bName));
		assertTrue(b.await("bPrm").contains(n(aName)));
		b.sys("bPrm", -1, "<n res='g'><![CDATA[" + aName + "]]></n>");
		// s='1' marks the buddy online; i is its user id.
		assertTrue(a.await("bAdd").contains("<b s='1' i='" + b.id + "'>" + n(bName)));
		assertTrue(b.await("bAdd").contains("<b s='1' i='" + a.id + "'>" + n(aName)));
	}

	@Test
	public void addWithoutPermissionRoomAndOnlineUpdates() throws Exception {
		Client a = in(BASIC, "ann"), b = in(BASIC, "bob");
		a.sys("addB", -1, n("bob"));
		assertTrue(a.await("bAdd").contains("<b s='1' i='" + b.id + "'>" + n("bob")));
		// Basic mode asks no permission, so bob gets no request.
		assertTrue(b.none("bPrm", 200));
		a.sys("roomB", -1, "<b id='" + b.id + "'/>");
		assertTrue(a.await("action='roomB'").contains("<br r='" + room(BASIC, "Lounge") + "' />"));

		b.sys("logout", -1, "");
		b.await("action='logout'");
		// An offline buddy has s='0' and id -1.
		assertTrue(a.await("bUpd").contains("<b s='0' i='-1'>" + n("bob")));
		// Logging in again stores the new id in b.id, which the next update must carry.
		b.login(BASIC, "bob", "");
		assertTrue(a.await("bUpd").contains("<b s='1' i='" + b.id + "'>" + n("bob")));
	}

	@Test
	public void addWithPermissionIsMutual() throws Exception {
		Client a = in(PRM, "cal"), b = in(PRM, "dee");
		befriend(a, "cal", b, "dee");
		assertTrue(load(a).contains(n("dee")) && load(b).contains(n("cal")));
	}

	@Test
	public void variablesBlockFlagAndLoadAfterLoggingInAgain() throws Exception {
		Client a = in(BASIC, "eli"), b = in(BASIC, "fox");
		a.sys("addB", -1, n("fox"));
		a.await("bAdd");
		a.sys("setB", -1, "<n x='1'><![CDATA[fox]]></n>");

		// at most 2 variables: a third new one is refused, a held one still changes
		b.sys("setBvars", -1, "<vars><var n='a'><![CDATA[1]]></var><var n='b'><![CDATA[2]]></var><var n='c'><![CDATA[3]]></var></vars>");
		String upd = a.await("bUpd");
		assertTrue(upd.contains("<v n='a'><![CDATA[1]]></v>") && upd.contains("<v n='b'><![CDATA[2]]></v>") && !upd.contains("n='c'"));
		b.sys("setBvars", -1, "<vars><var n='a'><![CDATA[9]]></var><var n='d'><![CDATA[4]]></var></vars>");
		upd = a.await("bUpd");
		// The second update carries only the changed a. The new d is refused as a third variable.
		assertTrue(upd.contains("<vs><v n='a'><![CDATA[9]]></v></vs>"));

		// both leave and come back: list, block flag and variables are kept; offline buddies show their last variables
		b.close();
		// Waits for fox's offline update before eli leaves as well.
		a.await("<b s='0'");
		a.close();
		a = in(BASIC, "eli");
		// The block flag x='1' survives both logouts.
		assertTrue(load(a).contains("<b s='0' i='-1' x='1'>" + n("fox") + "<vs>"));
		b = in(BASIC, "fox");
		assertTrue(a.await("bUpd").contains("<v n='a'><![CDATA[9]]></v>"));
		upd = load(b);
		// fox's own stored variables are loaded back: b kept and the refused d absent.
		assertTrue(upd.contains("<mv>") && upd.contains("<v n='b'><![CDATA[2]]></v>") && !upd.contains("n='d'"));
	}

	@Test
	public void heldOrRepeatedVariableCountsOnce() throws Exception {
		Client a = in(BASIC, "tom"), b = in(BASIC, "uma");
		a.sys("addB", -1, n("uma"));
		a.await("bAdd");
		b.sys("setBvars", -1, "<vars><var n='v1'><![CDATA[1]]></var></vars>");
		a.await("bUpd");
		// two held after the update, within the limit of 2
		b.sys("setBvars", -1, "<vars><var n='v1'><![CDATA[2]]></var><var n='v2'><![CDATA[3]]></var><var n='v2'><![CDATA[4]]></var></vars>");
		String upd = a.await("bUpd");
		assertTrue(upd, upd.contains("<v n='v1'><![CDATA[2]]></v>") && upd.contains("<v n='v2'><![CDATA[4]]></v>"));
	}

	@Test
	public void removeAndClear() throws Exception {
		Client a = in(BASIC, "gus"), b = in(BASIC, "hal");
		a.sys("addB", -1, n("hal"));
		a.await("bAdd");
		b.sys("addB", -1, n("gus"));
		b.await("bAdd");
		a.sys("remB", -1, n("hal"));
		assertTrue(load(a).contains("<bList></bList>"));
		// no mutual remove in basic mode
		assertTrue(load(b).contains(n("gus")));
		assertFalse(b.inbox.toString().contains("remB"));
		b.sys("clearB", -1, "");
		assertTrue(load(b).contains("<bList></bList>"));
	}

	@Test
	public void mutualRemove() throws Exception {
		Client a = in(PRM, "ida"), b = in(PRM, "jon");
		befriend(a, "ida", b, "jon");
		a.sys("remB", -1, n("jon"));
		assertTrue(b.await("action='remB'").contains(n("ida")));
		assertTrue(load(a).contains("<bList></bList>") && load(b).contains("<bList></bList>"));
	}

	@Test
	public void blockStopsPrivateMessages() throws Exception {
		Client a = in(PRM, "kay"), b = in(PRM, "lou");
		int porch = room(PRM, "Porch");
		befriend(a, "kay", b, "lou");
		b.sys("setB", -1, "<n x='1'><![CDATA[kay]]></n>");
		assertTrue(load(b).contains("x='1'"));
		a.sys("prvMsg", porch, "<txt rcp='" + b.id + "'><![CDATA[psst]]></txt>");
		// The sender gets no echo of the blocked message either.
		assertTrue(b.none("psst", 300) && a.none("psst", 0));
		b.sys("setB", -1, "<n x='0'><![CDATA[kay]]></n>");
		assertTrue(load(b).contains("x='0'"));
		a.sys("prvMsg", porch, "<txt rcp='" + b.id + "'><![CDATA[hello]]></txt>");
		b.await("hello");
	}

	@Test
	public void fullList() throws Exception {
		Client a = in(BASIC, "max"), b = in(BASIC, "ned");
		a.sys("addB", -1, n("ned"));
		// An offline or unknown nick is still added. These two adds fill the limit of 2.
		a.sys("addB", -1, n("ghost"));
		a.await("bAdd");
		a.await("bAdd");
		a.sys("addB", -1, n("ghost2"));
		assertTrue(a.await("bUpd").contains("<err>Your buddy list is full!</err>"));

		// with permission, the requester's full list answers when the granted add runs
		Client c = in(PRM, "oli"), d = in(PRM, "pam"), e = in(PRM, "quin");
		befriend(c, "oli", d, "pam");
		// c's list already holds pam, which is the limit of 1 in buddyPrm.
		c.sys("addB", -1, n("quin"));
		e.await("bPrm");
		e.sys("bPrm", -1, "<n res='g'><![CDATA[oli]]></n>");
		assertTrue(c.await("bUpd").contains("<err>Your buddy list is full!</err>"));
		assertFalse(load(c).contains("quin"));
	}

	@Test
	public void refusedOrUnaskedPermissionAddsNothing() throws Exception {
		Client a = in(PRM, "ray"), b = in(PRM, "sue");
		a.sys("addB", -1, n("sue"));
		b.await("bPrm");
		b.sys("bPrm", -1, "<n res='r'><![CDATA[ray]]></n>");
		// the request is gone: a grant now adds nothing either
		b.sys("bPrm", -1, "<n res='g'><![CDATA[ray]]></n>");
		// A timeout of 0 only checks messages already read.
		assertTrue(a.none("bAdd", 300) && b.none("bAdd", 0));
		assertTrue(load(a).contains("<bList></bList>") && load(b).contains("<bList></bList>"));
	}
}
