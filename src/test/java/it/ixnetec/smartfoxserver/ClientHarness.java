package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts SmartFoxServer.main once per JVM with the test config.xml (127.0.0.1:19339), and a plain
 * socket client that sends and reads NUL-ended messages.
 */
public class ClientHarness {
	public static final int PORT = 19339;
	private static boolean started;

	public static synchronized void startServer() throws Exception {
		// Several test classes call this, but the server starts once per JVM.
		if (started) return;
		started = true;
		// deleteOnExit removes paths in reverse order of registration. Registering the folder
		// first means it is deleted after its log files, once it is empty.
		new File("logs").deleteOnExit();
		for (int i = 0; i < 5; i++) new File("logs/smartfox_" + i + ".txt").deleteOnExit();
		// The daemon thread keeps the server's main from blocking the test or holding the JVM
		// open.
		Thread t = new Thread(() -> SmartFoxServer.main(new String[0]), "server-main");
		t.setDaemon(true);
		t.start();
		// Polls up to 100 × 100 ms for the listening port.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("server did not start");
	}

	public static class Client {
		Socket s;
		InputStream in;
		ByteArrayOutputStream cur = new ByteArrayOutputStream();
		LinkedList<String> inbox = new LinkedList<String>();
		boolean closed;
		int id = -1;

		public Client() throws IOException {
			s = new Socket("127.0.0.1", PORT);
			// The short read timeout lets pump check its deadline at least every 50 ms.
			s.setSoTimeout(50);
			in = s.getInputStream();
		}

		public void send(String m) throws IOException {
			// Every message ends with a NUL byte, the same framing that pump splits on.
			s.getOutputStream().write((m + "\0").getBytes(StandardCharsets.UTF_8));
		}

		public void sys(String action, int r, String body) throws IOException {
			send("<msg t='sys'><body action='" + action + "' r='" + r + "'>" + body + "</body></msg>");
		}

		/** Reads what arrives during ms milliseconds */
		public void pump(long ms) throws IOException {
			long end = System.currentTimeMillis() + ms;
			while (!closed && System.currentTimeMillis() < end) {
				try {
					// Reads byte by byte and decodes only whole messages, so a multibyte UTF-8
					// character is never split.
					int b = in.read();
					if (b == -1) closed = true;
					else if (b == 0) {
						inbox.add(new String(cur.toByteArray(), StandardCharsets.UTF_8));
						cur.reset();
					} else cur.write(b);
				} catch (SocketTimeoutException e) {
					// nothing yet
				} catch (IOException e) {
					closed = true;
				}
			}
		}

		/** Waits up to 5 s for a message holding text, and takes it from the inbox */
		public String await(String text) throws IOException {
			// 100 rounds of 50 ms give about 5 s. Messages read earlier are searched first. Only
			// the match is removed, so repeated awaits take successive messages and others stay
			// queued.
			for (int i = 0; i < 100; i++) {
				for (Iterator<String> it = inbox.iterator(); it.hasNext();) {
					String m = it.next();
					if (m.contains(text)) {
						it.remove();
						return m;
					}
				}
				pump(50);
			}
			fail("no message with " + text + " in " + inbox);
			return null;
		}

		/** True when no message holding text came within ms */
		public boolean none(String text, long ms) throws IOException {
			pump(ms);
			// Unlike await, this leaves matching messages in the inbox.
			for (String m : inbox) if (m.contains(text)) return false;
			return true;
		}

		public String login(String zone, String nick, String pwd) throws IOException {
			sys("login", 0, "<login z='" + zone + "'><nick><![CDATA[" + nick + "]]></nick><pword><![CDATA[" + pwd + "]]></pword></login>");
			// Matches both logOK and logKO.
			String m = await("action='log");
			Matcher mt = Pattern.compile(" id='(\\d+)'").matcher(m);
			// id is left unchanged when the answer has no id, as after a refused login.
			if (mt.find()) id = Integer.parseInt(mt.group(1));
			return m;
		}

		/** Login to simpleChat and autoJoin its Hall */
		public Client enter(String nick) throws IOException {
			assertTrue(login("simpleChat", nick, "").contains("logOK"));
			sys("autoJoin", 0, "");
			await("joinOK");
			return this;
		}

		public boolean waitClosed(long ms) throws IOException {
			pump(ms);
			return closed;
		}

		public void close() throws IOException {
			s.close();
		}
	}
}
