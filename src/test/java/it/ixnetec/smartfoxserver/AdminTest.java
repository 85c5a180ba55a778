package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.ClientHarness.Client;
import it.ixnetec.smartfoxserver.admin.KickedUserCleanerTask;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.BannedUser;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.extensions.AbstractExtension;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin zone $dmn over plain sockets: rndK, the login with MD5(key + AdminPassword), then xt
 * requests to the admin extension dmnExt. Restart and halt run in a server subprocess.
 */
public class AdminTest {
	static SmartFoxServer sfs;

	/** A zone extension for reloadExt and toggleExt; counts its init() calls */
	public static class Ext extends AbstractExtension {
		static int inits;
		public void init() { inits++; }
		public void destroy() {}
		public void handleRequest(String c, ActionscriptObject ao, User u, int r) {}
		public void handleRequest(String c, String[] p, User u, int r) {}
		public void handleInternalEvent(InternalEventObject e) {}
	}

	@BeforeClass
	public static void start() throws Exception {
		ClientHarness.startServer();
		sfs = SmartFoxServer.getInstance();
	}

	/** A client from a given loopback address to a port */
	static Client client(String from, int port) throws IOException {
		Client c = new Client();
		c.s.close();
		c.s = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0);
		c.s.setSoTimeout(50);
		c.in = c.s.getInputStream();
		return c;
	}

	static Client user(String from, String nick) throws IOException {
		return client(from, ClientHarness.PORT).enter(nick);
	}

	static String adminLogin(Client c, String nick, String pwd) throws Exception {
		c.sys("rndK", -1, "");
		String key = c.await("<k>").replaceAll(".*<k>(.*)</k>.*", "$1");
		byte[] md5 = MessageDigest.getInstance("MD5").digest((key + pwd).getBytes("UTF-8"));
		// %032x pads to 32 hex digits, because BigInteger drops leading zeros. A digest starting
		// with byte 0x0a would otherwise print only 31 digits. Signum 1 keeps a set high bit from
		// making the value negative.
		c.sys("login", 0, "<login z='$dmn'><nick><![CDATA[" + nick + "]]></nick><pword><![CDATA[" + String.format("%032x", new BigInteger(1, md5)) + "]]></pword></login>");
		// Matches both logOK and logKO answers.
		return c.await("'_cmd' t='s'>log");
	}

	static Client admin() throws Exception {
		Client c = new Client();
		assertTrue(adminLogin(c, "$_$sfsadmin", "testpass").contains("logOK"));
		return c;
	}

	static String v(String n, String val) {
		return "<var n='" + n + "' t='s'>" + val + "</var>";
	}

	static void xt(Client c, String cmd, String params) throws IOException {
		c.send("<msg t='xt'><body action='xtReq' r='-1'><![CDATA[<dataObj>" + v("name", "dmnExt") + v("cmd", cmd) + "<obj t='o' o='param'>" + params + "</obj></dataObj>]]></body></msg>");
	}

	/** Sends a command and waits for the answer named answer */
	static String cmd(Client c, String cmd, String answer, String params) throws IOException {
		xt(c, cmd, params);
		// The trailing "<" makes the answer name match whole, so "zInfo" does not match a longer
		// command name.
		return c.await("'_cmd' t='s'>" + answer + "<");
	}

	static String get(String msg, String n) {
		Matcher m = Pattern.compile("<var n='" + n + "' t='.'>([^<]*)</var>").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void loginRightWrongAndAddress() throws Exception {
		Client a = admin(), b = new Client(), c = client("127.0.0.2", ClientHarness.PORT), d = new Client();
		assertTrue(sfs.getZone("$dmn").getUserByName("sfsadmin").isAdmin());
		assertTrue(adminLogin(b, "sfsadmin", "wrong").contains("Invalid name or password"));
		assertTrue(adminLogin(c, "sfsadmin", "testpass").contains("IP addr. is not allowed"));
		assertTrue(adminLogin(d, "sfsadmin", "testpass").contains("already taken"));
		// A login as "$_$sfsadmin" while sfsadmin is connected ends the first session (a is
		// closed), whereas the plain nick gets "already taken".
		Client e = admin();
		assertTrue(a.waitClosed(3000));
		for (Client x : new Client[] { b, c, d, e }) x.close();
	}

	@Test
	public void infoTracingStatusAndLog() throws Exception {
		Client a = admin(), u = user("127.0.0.1", "admU1");
		int hall = sfs.getZone("simpleChat").getRoomByName("Hall").getId();
		u.sys("createRoom", hall, SmartFoxServerTest.newRoom("Bob's den", 0, 0));
		u.await("roomAdd");
		String zones = cmd(a, "zoneInfo", "zoneList", "");
		assertTrue(zones.contains("label=&apos;simpleChat&apos;") && zones.contains("label=&apos;$dmn&apos;"));
		// The apostrophe is escaped once in the room label and again because the label sits inside
		// the escaped list.
		assertTrue(zones.contains("label=&apos;Bob&amp;apos;s den&apos;"));
		String z = cmd(a, "zInfo", "zInfo", v("z", "simpleChat"));
		assertTrue(z.contains(">mod1<") && z.contains(">dmnExt<"));
		assertTrue(cmd(a, "userInfo", "userInfo", v("id", "" + u.id)).contains(">admU1<"));
		assertTrue(cmd(a, "roomInfo", "roomInfo", v("r", "" + hall) + v("z", "simpleChat")).contains(">admU1<"));
		Client u2 = user("127.0.0.1", "admU2");
		assertTrue(a.await(">userJoin<").contains(">admU2<"));
		u2.close();
		assertTrue(a.await(">userLost<").contains(">" + u2.id + "<"));

		String s1 = cmd(a, "status", "status", "");
		// The message is one character over MAX_MSG_LEN, so s_dropIn rises by exactly one while
		// dataIn still counts its bytes.
		u.send(new String(new char[ConfigData.MAX_MSG_LEN + 1]).replace('\0', 'x'));
		u.pump(300);
		String s2 = cmd(a, "status", "status", "");
		assertEquals(Integer.parseInt(get(s1, "s_dropIn")) + 1, Integer.parseInt(get(s2, "s_dropIn")));
		assertTrue(Long.parseLong(get(s2, "dataIn")) > Long.parseLong(get(s1, "dataIn")) + ConfigData.MAX_MSG_LEN);
		assertTrue(Long.parseLong(get(s2, "dataOut")) > Long.parseLong(get(s1, "dataOut")));
		assertEquals("" + SmartFoxServer.maxSimultanousConnections, get(s2, "s_max"));
		assertTrue(Long.parseLong(get(s2, "vmUsed")) <= Runtime.getRuntime().totalMemory());
		assertTrue(get(s2, "omq") != null && get(s2, "shq") != null && get(s2, "ehq") != null);

		String log = cmd(a, "getLog", "getLog", "<var n='n' t='n'>3</var>");
		// Asking for 3 lines returns variables 0 to 2 and none named 3.
		assertTrue(log.contains("<var n='2' t='s'>") && !log.contains("<var n='3' t='s'>"));
		a.close();
		u.close();
	}

	@Test
	public void messagesZonesAndRooms() throws Exception {
		Client a = admin(), u = user("127.0.0.1", "admU3");
		Zone sc = sfs.getZone("simpleChat"), strict = sfs.getZone("strict");
		xt(a, "dmnMsg", v("t", "u") + v("id", "" + u.id) + v("msg", "toU"));
		assertTrue(u.await("dmnMsg").contains("toU"));
		xt(a, "dmnMsg", v("t", "r") + v("z", "simpleChat") + v("r", "" + sc.getRoomByName("Hall").getId()) + v("msg", "toR"));
		u.await("toR");
		xt(a, "dmnMsg", v("t", "z") + v("z", "simpleChat") + v("msg", "toZ"));
		u.await("toZ");

		// zToggle flips the zone's status, so two calls leave "strict" as it was.
		assertEquals("false", get(cmd(a, "zToggle", "zInfo", v("z", "strict")), "status"));
		assertEquals("true", get(cmd(a, "zToggle", "zInfo", v("z", "strict")), "status"));
		xt(a, "zStop", v("z", "strict"));
		// Waits up to 50 × 50 ms = 2.5 s for the stop. The zone is reactivated afterwards because
		// other tests use it.
		for (int i = 0; i < 50 && strict.isActive(); i++) Thread.sleep(50);
		assertFalse(strict.isActive());
		strict.activate();

		int closet = sc.getRoomByName("Closet").getId();
		xt(a, "roomDst", v("r", "" + closet) + v("z", "simpleChat"));
		assertTrue(a.await(">roomLost<").contains(">" + closet + "<"));
		assertNull(sc.getRoom(closet));
		// zReload rebuilds rooms from the configuration, so the destroyed Closet comes back.
		assertTrue(cmd(a, "zReload", "zoneList", "").contains("Closet"));
		assertNotNull(sc.getRoomByName("Closet"));
		a.close();
		u.close();
	}

	@Test
	public void getAndPutConfig() throws Exception {
		Client a = admin();
		assertTrue(cmd(a, "getCfg", "getCfg", "").contains("&lt;AdminLogin&gt;sfsadmin&lt;/AdminLogin&gt;"));
		File cfg = new File("config.xml"), bak = new File("confBackup");
		// The test overwrites and then deletes both paths, so it refuses to run when either
		// already exists.
		assertFalse(cfg.exists() || bak.exists());
		Files.write(cfg.toPath(), "old".getBytes());
		try {
			// The config value is sent escaped and must be written unescaped. With backup set, the
			// previous content ends up as a file in confBackup.
			assertTrue(cmd(a, "putCfg", "putCfg", v("cfg", "&lt;new/&gt;") + "<var n='backup' t='b'>1</var>").contains("saved succesfully"));
			assertEquals("<new/>", read(cfg));
			assertEquals("old", read(bak.listFiles()[0]));
		} finally {
			for (File f : bak.listFiles()) f.delete();
			bak.delete();
			cfg.delete();
		}
		a.close();
	}

	@Test
	public void extensionsAndTheirFiles() throws Exception {
		Client a = admin();
		sfs.getExtensionHandler().createExtension("admX", Ext.class.getName(), 1, "strict", -1);
		String at = v("x", "admX") + v("z", "strict") + "<var n='r' t='n'>-1</var>";
		cmd(a, "reloadExt", "zInfo", at);
		// Two calls: one from createExtension and one from reloadExt. The counter is static, so
		// this holds only while no other test creates Ext.
		assertEquals(2, Ext.inits);
		assertTrue(cmd(a, "toggleExt", "zInfo", at).contains("<var n='active' t='s'>false</var>"));
		assertFalse(cmd(a, "toggleExt", "zInfo", at).contains("<var n='active' t='s'>false</var>"));

		File dir = new File("sfsExtensions"), saved = new File(dir, "admS.as");
		// loadXt reads from sfsExtensions beside the config.xml on the class path, while saveXt
		// writes under the working directory.
		File onPath = new File(new File(AdminTest.class.getResource("/config.xml").toURI()).getParentFile(), "sfsExtensions/admL.as");
		onPath.getParentFile().mkdirs();
		Files.write(onPath.toPath(), "loaded".getBytes());
		try {
			assertTrue(cmd(a, "saveXt", "saveXt", v("fn", "admS.as") + v("txt", "saved")).contains("saved succesfully"));
			assertEquals("saved", read(saved));
			assertTrue(cmd(a, "getXt", "getXt", "").contains(">admS.as<"));
			assertTrue(cmd(a, "loadXt", "loadXt", v("f", "admL.as")).contains(">loaded<"));
			// no file outside sfsExtensions/
			assertTrue(cmd(a, "saveXt", "saveXt", v("fn", "../admE.as") + v("txt", "x")).contains("error occurred"));
			assertFalse(new File("admE.as").exists());
		} finally {
			saved.delete();
			onPath.delete();
			// Removes the folder only when it is empty.
			dir.delete();
		}
		a.close();
	}

	@Test
	public void kickBanTasksAndModerators() throws Exception {
		Client a = admin(), m = new Client(), k1 = user("127.0.0.1", "admK1"), k2 = user("127.0.0.1", "admK2");
		Client b1 = user("127.0.0.1", "admB1"), b2 = user("127.0.0.3", "admB2");
		assertTrue(m.login("simpleChat", "mod1", "modpass").contains("mod='1'"));
		xt(a, "kick", v("id", "" + k1.id) + v("msg", "bye"));
		assertTrue(k1.await("dmnMsg").contains("bye"));
		xt(m, "kick", v("id", "" + k2.id) + v("msg", ""));
		k2.await("You're being kicked");
		xt(a, "ban", v("id", "" + b1.id) + v("msg", "") + v("mode", "0"));
		b1.await("You're being banned");
		xt(a, "ban", v("id", "" + b2.id) + v("msg", "") + v("mode", "2"));
		b2.await("being banned");
		// a moderator reaches kick and ban only
		xt(m, "status", "");
		xt(m, "getBan", "");
		// The moderator gets no xtRes answer to admin-only commands within 1 s.
		assertTrue(m.none("xtRes", 1000));
		Client[] gone = { k1, k2, b1, b2 };
		// Kicked and banned users are still connected right after the command and closed within 9
		// s.
		for (Client c : gone) assertFalse(c.waitClosed(50));
		for (Client c : gone) assertTrue(c.waitClosed(9000));

		String bans = cmd(a, "getBan", "getBan", "");
		assertTrue(bans.contains("<var n='admB1'") && bans.contains("<var n='admB2'") && bans.contains("<var n='127.0.0.3'"));
		Client x = new Client(), y = client("127.0.0.3", ClientHarness.PORT);
		assertTrue(x.login("simpleChat", "admB1", "").contains("Banned!"));
		assertTrue(y.login("simpleChat", "admB9", "").contains("Banned!"));
		cmd(a, "remBan", "remBan", v("id", "admB1") + v("t", "n"));
		cmd(a, "remBan", "remBan", v("id", "127.0.0.3") + v("t", "a"));
		assertTrue(x.login("simpleChat", "admB1", "").contains("logOK"));
		assertTrue(y.login("simpleChat", "admB2", "").contains("logOK"));
		for (Client c : new Client[] { a, m, x, y }) c.close();
	}

	@Test
	public void cleanerClearsExpiredBansAndRepeats() throws Exception {
		long duration = ConfigData.BAN_DURATION;
		LinkedList bans = sfs.getBanList();
		// BAN_DURATION is a static setting, so the finally block restores it for the other tests.
		ConfigData.BAN_DURATION = 300;
		try {
			// The cleaner is due in 300 ms with its repeat flag set. Each of the two bans must
			// vanish within 6 s, which shows the task runs again after its first pass.
			sfs.getExtensionHandler().getAdminExtension().addAdminTask(new KickedUserCleanerTask(System.currentTimeMillis() + 300, true));
			for (int i = 0; i < 2; i++) {
				BannedUser bu = new BannedUser("admOld" + i, "");
				// The list is locked while adding because server threads read and change it.
				synchronized (bans) {
					bans.add(bu);
				}
				for (int w = 0; w < 60 && bans.contains(bu); w++) Thread.sleep(100);
				assertFalse(bans.contains(bu));
			}
		} finally {
			ConfigData.BAN_DURATION = duration;
		}
	}

	static Client connect(int port) throws Exception {
		// Retries 100 × 100 ms, about 10 s, while the subprocess starts or restarts.
		for (int i = 0; i < 100; i++) {
			try {
				return client("127.0.0.1", port);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("no server on " + port);
	}

	/** Restart and halt end or renew the server, so they run in a server process of their own */
	@Test
	public void restartAndHaltInASubprocess() throws Exception {
		// A port of its own keeps the subprocess from clashing with the in-JVM server.
		int port = ClientHarness.PORT + 10;
		Path dir = Files.createTempDirectory("sfsAdmin");
		// Every occurrence of the port number in the test config is rewritten.
		String cfg = read(new File(AdminTest.class.getResource("/config.xml").toURI())).replace("" + ClientHarness.PORT, "" + port);
		Files.write(dir.resolve("config.xml"), cfg.getBytes());
		// The temp folder comes first on the class path and is also the working directory, so its
		// config.xml is found before the original.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
				SmartFoxServer.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			Client a = connect(port);
			assertTrue(adminLogin(a, "sfsadmin", "testpass").contains("logOK"));
			xt(a, "restart", "");
			assertTrue(a.await("dmnMsg").contains("restarted in 10 seconds"));
			assertTrue(a.waitClosed(15000));
			Client b = connect(port);
			assertTrue(adminLogin(b, "sfsadmin", "testpass").contains("logOK"));
			assertEquals("1", get(cmd(b, "status", "status", ""), "s_restarts"));
			// Split gives 3 parts for 2 occurrences: one from the first start and one from the
			// restart.
			assertEquals(3, read(dir.resolve("logs/smartfox_0.txt").toFile()).split("Server listening").length);
			xt(b, "halt", "");
			assertTrue(b.await("dmnMsg").contains("halted in 10 seconds"));
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the server if an assertion failed first; after a normal exit this does
			// nothing.
			p.destroyForcibly().waitFor();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
