package it.ixnetec.utils.net.xmlsocket.test;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.Test;

/**
 * Tester, as its main runs it, logs in to simpleChat on localhost:9339: a server that main starts
 * in a temp folder with the test config on that port answers it.
 */
public class TesterTest {

	/**
	 * Starts a child JVM with dir as its working folder and ahead of the test classpath; output
	 * and errors share one file in dir.
	 */
	static Process start(Path dir, String mainClass, String out) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				dir + File.pathSeparator + System.getProperty("java.class.path"), mainClass).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve(out).toFile()).start();
	}

	@Test
	public void testerLogsInToSimpleChat() throws Exception {
		Path dir = Files.createTempDirectory("testerServer");
		String cfg = new String(Files.readAllBytes(Paths.get(TesterTest.class.getResource("/config.xml").toURI())));
		// The test config uses 19339, but Tester connects to 9339.
		Files.write(dir.resolve("config.xml"), cfg.replace("19339", "9339").getBytes());
		Process server = start(dir, "it.ixnetec.smartfoxserver.SmartFoxServer", "server.txt"), tester = null;
		try {
			// Polls every 100 ms for up to 300 tries (about 30 s) until the server accepts, then
			// starts Tester.
			for (int i = 0; tester == null; i++) {
				try (Socket s = new Socket("127.0.0.1", 9339)) {
					tester = start(dir, Tester.class.getName(), "tester.txt");
				} catch (IOException e) {
					assertTrue("server did not start", i < 300);
					Thread.sleep(100);
				}
			}
			String out = "";
			// Waits up to about 10 s for the login reply in Tester's output.
			for (int i = 0; i < 100 && !out.contains("action='logOK'"); i++) {
				Thread.sleep(100);
				out = new String(Files.readAllBytes(dir.resolve("tester.txt")));
			}
			assertTrue(out, out.contains("Connection: true") && out.contains("<login n='Pippo'"));
		} finally {
			if (tester != null) tester.destroy();
			server.destroy();
			// The server must have ended before its folder is deleted.
			server.waitFor();
			// Reverse order deletes each file before its folder.
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
