package it.ixnetec.smartfoxserver.httpbox;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.httpbox.protocol.SimpleStringMessage;
import it.ixnetec.smartfoxserver.httpbox.protocol.StringProtocolCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BlueBox over HTTP: a server that main starts in a temp folder (port 19359) runs BlueBox in its
 * web server (18080); the server's idle time, 2 s, becomes the poll's wait, and client_idle_time
 * is 6 s. The stand-alone start (18090) reaches the same server.
 */
public class BlueBoxTest {
	/**
	 * Ports apart from the 19339 server in the test JVM.
	 */
	static final int SFS = 19359, EMBEDDED = 18080, STANDALONE = 18090;
	static Path serverDir;
	static Process server;
	static StringProtocolCodec codec = new StringProtocolCodec();

	static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	static void write(Path dir, String name, String text) throws IOException {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs mainClass in dir, with dir first on the class path */
	static Process start(Path dir, String mainClass) throws IOException {
		// Temp files go into dir and are deleted with it.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + dir, "-cp",
				dir + File.pathSeparator + System.getProperty("java.class.path"), mainClass).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	static void waitForPort(int port) throws Exception {
		// Up to 300 tries 100 ms apart, about 30 s.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("nothing on port " + port);
	}

	static void stop(Process p, Path dir) throws Exception {
		p.destroy();
		p.waitFor();
		Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	@BeforeClass
	public static void startServer() throws Exception {
		serverDir = Files.createTempDirectory("bbServer");
		String webapp = new File("Server/webserver/webapps/BlueBox").getAbsolutePath();
		// Idle time 2 s becomes the poll wait; the web server is switched on with jetty.xml.
		write(serverDir, "config.xml", new String(Files.readAllBytes(Paths.get(BlueBoxTest.class.getResource("/config.xml").toURI())))
				.replace("19339", "" + SFS).replace("<MaxUserIdleTime>300", "<MaxUserIdleTime>2")
				.replace("</ServerSetup>", "<WebServer active='true'><CfgFile>jetty.xml</CfgFile></WebServer></ServerSetup>"));
		// The child runs in a temp folder, so the webapp path is made absolute.
		write(serverDir, "jetty.xml", read("Server/webserver/cfg/jetty.xml").replace("8080", "" + EMBEDDED).replace("webserver/webapps/BlueBox", webapp));
		write(serverDir, "bluebox.properties", read("Server/bluebox.properties").replace("client_idle_time=300", "client_idle_time=6"));
		server = start(serverDir, SmartFoxServer.class.getName());
		waitForPort(SFS);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		stop(server, serverDir);
	}

	static String http(int port, String query, String data) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/BlueBox/HttpBox.do" + query).openConnection();
		if (data != null) {
			c.setDoOutput(true);
			// BlueBox reads the message from the URL-encoded sfsHttp field.
			c.getOutputStream().write(("sfsHttp=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String connect(int port) throws IOException {
		String answer = http(port, "", "connect");
		// '#' and 32 hex digits; substring(1) drops the '#'.
		assertTrue(answer, answer.matches("#[0-9a-f]{32}\\s*"));
		return answer.trim().substring(1);
	}

	static String send(int port, String id, String data) throws IOException {
		return http(port, "", codec.encode(new SimpleStringMessage(id, data)));
	}

	static String sys(String action, int r, String body) {
		return "<msg t='sys'><body action='" + action + "' r='" + r + "'>" + body + "</body></msg>";
	}

	/** Polls until an answer holds text; the answers' messages each end with a NUL */
	static String await(int port, String id, String text) throws IOException {
		String all = "";
		// Each poll may wait up to 2 s, so five polls cover about 10 s.
		for (int i = 0; i < 5 && !all.contains(text); i++) {
			all += send(port, id, "poll");
		}
		assertTrue(all, all.contains(text) && all.endsWith("\0"));
		return all;
	}

	static String debugPage() throws IOException {
		return http(EMBEDDED, "?debugCmd=main", null);
	}

	/** Each connect answers # and an id while unlicensed, up to BBC_BUFFER's clients; past them, nothing */
	@Test
	public void connectAnswersIdUpToTheUnlicensedLimit() throws Exception {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		String answer;
		// The size check also stops the loop after 21 ids, which the assert then fails.
		while ((answer = http(EMBEDDED, "", "connect")).matches("#[0-9a-f]{32}\\s*") && ids.size() <= 20) {
			ids.add(answer.trim().substring(1));
		}
		assertTrue(ids.size() > 0 && ids.size() <= 20);
		assertEquals("", answer.trim());
		for (String id : ids) {
			// Frees the sessions so later tests can connect.
			send(EMBEDDED, id, "disconnect");
		}
	}

	/** A web client logs in and chats; the server's answers come back on poll */
	@Test
	public void loginAndChat() throws Exception {
		String id = connect(EMBEDDED);
		// A request answers empty; the server's reply comes on a poll.
		assertEquals("", send(EMBEDDED, id, sys("verChk", 0, "<ver v='153'/>")));
		await(EMBEDDED, id, "action='apiOK'");
		send(EMBEDDED, id, sys("login", 0, "<login z='simpleChat'><nick><![CDATA[web1]]></nick><pword><![CDATA[]]></pword></login>"));
		await(EMBEDDED, id, "<login n='web1'");
		send(EMBEDDED, id, sys("autoJoin", -1, ""));
		await(EMBEDDED, id, "action='joinOK'");
		send(EMBEDDED, id, sys("pubMsg", 0, "<txt><![CDATA[hello blue]]></txt>"));
		await(EMBEDDED, id, "hello blue");
		send(EMBEDDED, id, "disconnect");
	}

	@Test
	public void disconnectEndsTheSession() throws Exception {
		String id = connect(EMBEDDED);
		send(EMBEDDED, id, "disconnect");
		// the id is now unknown
		assertEquals("ERR#01", send(EMBEDDED, id, "poll"));
		assertFalse(debugPage().contains(id));
	}

	@Test
	public void debugPageListsTheSession() throws Exception {
		String id = connect(EMBEDDED);
		String page = debugPage();
		assertTrue(page, page.contains("<td>" + id + "</td>") && page.contains("Client idle request time: 2<br>"));
	}

	/** b makes no request for 2 s (client_idle_request_time); a polls but sends nothing for 6 s (client_idle_time) */
	@Test
	public void idleClientsAreDisposedOf() throws Exception {
		String a = connect(EMBEDDED), b = connect(EMBEDDED);
		long start = System.currentTimeMillis();
		// "ok" is a poll with nothing queued; two of them outlast b's 2 s.
		assertEquals("ok", send(EMBEDDED, a, "poll"));
		assertEquals("ok", send(EMBEDDED, a, "poll"));
		assertFalse(debugPage().contains(b));
		assertTrue(debugPage().contains(a));
		String answer;
		// Bounded at 9 s so a missing disposal fails instead of looping.
		while ((answer = send(EMBEDDED, a, "poll")).equals("ok"))
			assertTrue(System.currentTimeMillis() - start < 9000);
		assertEquals("ERR#01", answer);
		// Not before about 6 s, client_idle_time, with 100 ms to spare.
		assertTrue(System.currentTimeMillis() - start > 5900);
	}

	/** The stand-alone start: BlueBox.main runs init.boot from the class path */
	@Test
	public void standAlone() throws Exception {
		Path dir = Files.createTempDirectory("bbStandAlone");
		// Points the stand-alone BlueBox at the test server's port.
		write(dir, "bluebox.properties", read("BlueBox/bluebox.properties").replace("9339", "" + SFS));
		write(dir, "init.boot", read("BlueBox/init.boot").replace("8090", "" + STANDALONE)
				.replace("../Server/webserver/webapps/BlueBox", new File("Server/webserver/webapps/BlueBox").getAbsolutePath()));
		Process p = start(dir, BlueBox.class.getName());
		try {
			waitForPort(STANDALONE);
			String id = connect(STANDALONE);
			send(STANDALONE, id, sys("verChk", 0, "<ver v='153'/>"));
			await(STANDALONE, id, "action='apiOK'");
		} finally {
			stop(p, dir);
		}
	}
}
