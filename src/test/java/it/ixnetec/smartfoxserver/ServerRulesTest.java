package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.ClientHarness.Client;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.BannedUser;
import it.ixnetec.smartfoxserver.data.User;

import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind the system actions: filters, the ban check and the over-long message.
 */
public class ServerRulesTest {
	static SmartFoxServer sfs;
	/**
	 * Closed only after the class, so their users stay logged in throughout.
	 */
	static LinkedList<Client> clients = new LinkedList<Client>();

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startServer();
		sfs = SmartFoxServer.getInstance();
	}

	@AfterClass
	public static void closeAll() throws Exception {
		for (Client c : clients) c.close();
	}

	static Client client(String name) throws Exception {
		Client c = new Client().enter(name);
		clients.add(c);
		return c;
	}

	static User user(String name) throws Exception {
		return sfs.getUserById(client(name).id);
	}

	@Test
	public void removeModeAndRepeatedMessageFilters() throws Exception {
		Client a = client("fA"), b = client("fB");
		int hall = sfs.getZone("simpleChat").getAutoJoinRoom();
		// Mode 1 drops the message, so b sees nothing; tolerance 100 lets repeats warn without a
		// kick.
		ConfigData.BADWORDS_FILTER_MODE = 1;
		ConfigData.ANTIFLOOD_TOLERANCE = 100;
		try {
			a.sys("pubMsg", hall, "<txt><![CDATA[what a fool]]></txt>");
			a.await("No swearing!");
			assertTrue(b.none("fool", 300));
			// The repeated "two" makes one warning, so floodWarningsCounter is 1.
			for (String t : new String[] { "one", "two", "two", "two", "two" }) a.sys("pubMsg", hall, "<txt><![CDATA[" + t + "]]></txt>");
			b.await("two");
			assertFalse(a.none("No flooding!", 300));
			assertEquals(1, sfs.getUserById(a.id).floodWarningsCounter);
		} finally {
			ConfigData.BADWORDS_FILTER_MODE = 0;
			ConfigData.ANTIFLOOD_TOLERANCE = 2;
		}
	}

	@Test
	public void overLongMessageIsDroppedUpToItsNul() throws Exception {
		Client a = client("fC");
		long dropped = SmartFoxServer.inComingDroppedMessages;
		String tail = "<msg t='sys'><body action='verChk' r='0'><ver v='140'/></body></msg>";
		// MAX_MSG_LEN + 1 characters with no NUL: everything up to the next NUL, tail included, is
		// dropped as one message.
		a.send(new String(new char[ConfigData.MAX_MSG_LEN + 1]).replace('\0', 'x') + tail);
		a.sys("verChk", 0, "<ver v='140'/>");
		a.await("apiOK");
		// Only the second verChk is answered.
		assertTrue(a.none("apiOK", 300));
		assertEquals(dropped + 1, SmartFoxServer.inComingDroppedMessages);
	}

	@Test
	public void banCheck() throws Exception {
		User u = user("banMe"), other = user("notMe");
		// An empty field means the entry bans by the other one: name or address.
		BannedUser byName = new BannedUser("banMe", ""), byIp = new BannedUser("", "127.0.0.9");
		sfs.getBanList().add(byName);
		sfs.getBanList().add(byIp);
		// A name ban applies whatever channel the check uses.
		assertTrue(sfs.isBanned("banMe", other.getChannel()));
		assertFalse(sfs.isBanned("notMe", other.getChannel()));
		// A new entry with equal fields removes the stored one.
		sfs.removeBannedUser(new BannedUser("banMe", ""));
		assertFalse(sfs.isBanned("banMe", u.getChannel()));
		assertTrue(sfs.getBanList().contains(byIp));
		sfs.removeBannedUser(new BannedUser("", "127.0.0.9"));
		assertTrue(sfs.getBanList().isEmpty());

		// kicks outside the time span are forgotten; BanAfter kicks within it ban (by name here)
		ConfigData.ANTIFLOOD_BAN_AFTER_TIMESPAN = 50;
		try {
			for (int i = 0; i < 3; i++) {
				sfs.addKickedUser(u, 1);
				Thread.sleep(100);
			}
		} finally {
			ConfigData.ANTIFLOOD_BAN_AFTER_TIMESPAN = 60000;
		}
		assertFalse(sfs.isBanned("banMe", u.getChannel()));
		// With the span back at 60000, the third kick within it bans notMe by name.
		sfs.addKickedUser(other, 1);
		sfs.addKickedUser(other, 1);
		assertFalse(sfs.isBanned("notMe", u.getChannel()));
		sfs.addKickedUser(other, 1);
		assertTrue(sfs.isBanned("notMe", u.getChannel()));
		sfs.removeBannedUser(new BannedUser("notMe", ""));
	}
}
