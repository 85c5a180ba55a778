package it.ixnetec.smartfoxserver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.exceptions.ConfigurationException;
import it.ixnetec.smartfoxserver.lib.ConfigReader;
import licenseserver.StandInLicenseServer;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

import org.junit.Test;

/**
 * The licence check: main, with a <LicenseServer> block, stops before it serves when no licence
 * is granted. Each server runs in a process of its own, since it ends the JVM.
 */
public class LicenseTest {

	/**
	 * Port 0 lets the system pick a free port; the socket is closed so others can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** Runs the server against a licence server at 127.0.0.1:lsPort; returns its log */
	static String serverLog(int lsPort) throws Exception {
		Path dir = Files.createTempDirectory("sfsLicense");
		// Moves the child off 19339, used by servers in the test JVM, and adds the LicenseServer
		// block.
		String cfg = new String(Files.readAllBytes(Paths.get(LicenseTest.class.getResource("/config.xml").toURI())))
				.replace("19339", "19369").replace("<ServerSetup>", "<ServerSetup><LicenseServer><ip>127.0.0.1</ip><port>" + lsPort
						+ "</port><license>TEST-123</license></LicenseServer>");
		Files.write(dir.resolve("config.xml"), cfg.getBytes());
		// dir is first on the class path and the working folder, so the child reads this config.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
				SmartFoxServer.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			// main ends the JVM with 255 when no licence is granted.
			assertEquals(255, p.exitValue());
			String log = new String(Files.readAllBytes(dir.resolve("logs/smartfox_0.txt")));
			// The server must stop before it listens.
			assertFalse(log.contains("Server listening"));
			return log;
		} finally {
			// Forcible in case the child outlived the 60 s; reverse order deletes files before
			// their folders.
			p.destroyForcibly().waitFor();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/** The stand-in runs the key exchange and refuses; the listener logs each event up to the failure */
	@Test
	public void standInRefuses() throws Exception {
		int port = freePort();
		// Started before the server, so it listens when the server connects.
		StandInLicenseServer.main(new String[] { "" + port });
		String log = serverLog(port);
		// (?s) lets .* span lines; the steps must appear in this order.
		assertTrue(log, log.matches("(?s).*Licence server: lscj_0\n.*Licence server: HS1\n.*Licence server: HS2 [a-z]{40,100}\n"
				+ ".*Licence server: HS3 [smartfox]*\n.*Licence server: HS3F\n.*"));
		assertTrue(log.contains("The server could not start: java.lang.Exception: No licence: the licence server's answer failed the handshake check (HS3F)"));
	}

	@Test
	public void noLicenceServer() throws Exception {
		// Nothing listens on a fresh free port, so the connection fails.
		assertTrue(serverLog(freePort()).contains("No licence: the licence server 127.0.0.1:"));
	}

	/** <LicenseServer>: an ip shorter than 8 characters, or a port out of 0-65535, is refused */
	@Test
	public void badLicenceServerBlock() throws Exception {
		try {
			// "127.0.1" is 7 characters; 70000 is above 65535.
			for (String bad : new String[] { "<ip>127.0.1</ip>", "<ip>127.0.0.1</ip><port>70000</port>" }) {
				IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
				parser.setReader(StdXMLReader.stringReader("<LicenseServer>" + bad + "<license>X</license></LicenseServer>"));
				try {
					ConfigReader.getInstance().parse_LS((IXMLElement) parser.parse());
					fail(bad);
				} catch (ConfigurationException e) {
				}
			}
		} finally {
			// Cleared so other tests in this JVM see no licence server.
			ConfigData.LSData = null;
		}
	}
}
