import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class InstallerTest {
  static final File STARTUP = new File("/Library/StartupItems/SmartFoxServer");
  File created;
  String out;

  @Before public void setUp() {
    // Finds the highest missing ancestor of STARTUP. The assumption skips every test when STARTUP
    // already exists, so tearDown never removes a folder these tests did not create.
    for (File f = STARTUP; f != null && !f.exists(); f = f.getParentFile()) created = f;
    Assume.assumeTrue(created != null);
  }

  @After public void tearDown() throws Exception {
    // rm -rf is used because the created folder may still hold files.
    if (created != null) new ProcessBuilder("rm", "-rf", created.getPath()).start().waitFor();
  }

  /** Runs the window in the installer's folder, as `java -jar Installer.jar` does, and presses button. */
  int runWindow(String button) throws Exception {
    // Installer.jar is a relative path, resolved against the Installer working directory set
    // below.
    String cp = "Installer.jar" + File.pathSeparator + Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, "InstallerTest", button)
        .directory(new File("Installer")).redirectErrorStream(true).start();
    out = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  @Test public void offersInstallOrUninstallAndRunsTheMatchingTask() throws Exception {
    assertEquals(out, 0, runWindow("action"));
    // The same button reads Install before the startup folder exists and Uninstall after it, so
    // two runs install and then remove.
    assertTrue(out, out.startsWith("Install\n") && out.contains("stop:0:1"));
    assertTrue(STARTUP.isDirectory());
    assertEquals(out, 0, runWindow("action"));
    assertTrue(out, out.startsWith("Uninstall\n") && out.contains("stop:0:1"));
    assertFalse(STARTUP.exists());
  }

  @Test public void exitButtonEndsTheInstaller() throws Exception {
    assertEquals(out, 0, runWindow("Exit"));
    // The output must be exactly the button text: the Exit handler ends the JVM before the Enter
    // presses or the status 3 exit run.
    assertEquals("Install\n", out);
    assertFalse(STARTUP.exists());
  }

  /**
   * Test helper main: runs the Installer script as its main does, prints the action button's text, presses the
   * button named by args[0] ("action" for the action button), and presses Enter on the task's message dialog.
   * Exits with status 0 after the action button, 3 if Exit's click returns.
   */
  public static void main(String[] args) throws Exception {
    Installer.main(new String[0]);
    // Assumes the Installer's window is the first frame the JVM has.
    AbstractButton exit = find(Frame.getFrames()[0], true), action = find(Frame.getFrames()[0], false);
    System.out.println(action.getText());
    Thread enter = new Thread(() -> {
      try {
        // Presses Enter every second until the JVM ends. The release sits in the update clause, so
        // every press is followed by a release. The daemon flag keeps this thread from holding the
        // JVM open.
        for (Robot r = new Robot(); ; r.keyRelease(KeyEvent.VK_ENTER)) {
          Thread.sleep(1000);
          r.keyPress(KeyEvent.VK_ENTER);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    enter.setDaemon(true);
    enter.start();
    // invokeAndWait runs the click on the event thread and returns only after the button's handler
    // has returned.
    SwingUtilities.invokeAndWait((args[0].equals("Exit") ? exit : action)::doClick);
    // after Exit, only the button's own handler may end the JVM with status 0
    System.exit(args[0].equals("Exit") ? 3 : 0);
  }

  static AbstractButton find(Container c, boolean exit) {
    for (Component k : c.getComponents()) {
      // With exit true this matches the button labelled Exit; with false it matches the first
      // other button found. The search is depth-first and returns null when nothing matches.
      if (k instanceof AbstractButton && ((AbstractButton) k).getText().equals("Exit") == exit) return (AbstractButton) k;
      AbstractButton b = k instanceof Container ? find((Container) k, exit) : null;
      if (b != null) return b;
    }
    return null;
  }
}
