import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class InstallTaskTest {
  static final Path INSTALLED = Paths.get("/Library/StartupItems/SmartFoxServer");
  Path created, tmp;
  String out;

  @Before public void setUp() throws Exception {
    // Walks up from INSTALLED to the topmost folder that does not exist yet, so created is the
    // highest folder this test makes and the only one tearDown removes. It stays null when
    // INSTALLED already exists.
    for (Path p = INSTALLED; p != null && !Files.exists(p); p = p.getParent()) created = p;
    tmp = Files.createTempDirectory("itask");
    Path inst = Files.createDirectories(tmp.resolve("Installer/sysFiles")).getParent();
    // COPY_ATTRIBUTES keeps the source files' permissions and times on the copies.
    for (String f : new String[] {"iTask.jar", "js-1.6R1.jar", "sysFiles/StartupParameters.plist", "sysFiles/service_start", "sysFiles/SmartFoxServer"})
      Files.copy(Paths.get("Installer", f), inst.resolve(f), StandardCopyOption.COPY_ATTRIBUTES);
  }

  @After public void tearDown() throws Exception {
    delete(tmp);
    if (created != null) delete(created);
  }

  static void delete(Path p) throws Exception {
    if (!Files.exists(p)) return;
    // Reverse order visits children before parents, so each folder is already empty when it is
    // deleted.
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
  }

  int runInstaller() throws Exception {
    // The class path holds the copied iTask.jar plus the test classes, so ITaskDialogCloser can
    // start InstallTask.
    String cp = tmp.resolve("Installer/iTask.jar") + File.pathSeparator + Paths.get(ITaskDialogCloser.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, "ITaskDialogCloser", "InstallTask")
        .directory(tmp.resolve("Installer").toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child never blocks on a full output pipe.
    out = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  @Test public void installsServerAsStartupItem() throws Exception {
    // Skipped when the startup folder already exists, so the test never overwrites or deletes an
    // install it did not make.
    Assume.assumeTrue(created != null);
    Files.write(Files.createDirectories(tmp.resolve("Server/lib")).resolve("server.jar"), new byte[] {1});
    assertEquals(out, 0, runInstaller());
    assertTrue(out, out.contains("dialog: SmartFoxServer successfully Installed."));
    for (String f : new String[] {"", "lib", "lib/server.jar", "StartupParameters.plist", "service_start", "SmartFoxServer"})
      assertEquals(f, "rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(INSTALLED.resolve(f))));
    assertArrayEquals(Files.readAllBytes(Paths.get("Installer/sysFiles/SmartFoxServer")), Files.readAllBytes(INSTALLED.resolve("SmartFoxServer")));
  }

  @Test public void missingServerFolderAlertsAndExits255() throws Exception {
    // No Server folder exists beside Installer here, so the copy step fails.
    assertEquals(out, 255, runInstaller());
    assertTrue(out, out.contains("dialog: Error while installing: java.lang.Exception: could not copy file called Server"));
    assertTrue(out, out.contains("dialog: Could not complete the installation!"));
    assertFalse(out.contains("successfully"));
  }
}
