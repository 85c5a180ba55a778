import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class UnInstallTaskTest {
    static final File FOLDER = new File("/Library/StartupItems/SmartFoxServer");
    final File file = new File(FOLDER, "sfs.jar");
    boolean madeLibrary, locked;

    /** Runs the task as uTask.jar does, printing and closing each dialog it shows. */
    public static class Dismiss {
        public static void main(String[] args) {
            // Polls every 100 ms on the event thread. Each showing dialog's message is printed and
            // the dialog is disposed, so the task never waits for a click. The cast assumes the
            // first component of the content pane is a JOptionPane.
            new javax.swing.Timer(100, e -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        System.out.println("dialog: " + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                        w.dispose();
                    }
            }).start();
            UnInstallTask.main(args);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Checked before mkdirs, so tearDown removes /Library only when this test created it.
        madeLibrary = !new File("/Library").exists();
        FOLDER.mkdirs();
        Files.writeString(file.toPath(), "x");
    }

    @After
    public void tearDown() throws Exception {
        // The immutable flag must be cleared first, or rm cannot delete the file.
        if (locked) new ProcessBuilder("chattr", "-i", file.getPath()).start().waitFor();
        new ProcessBuilder("rm", "-rf", madeLibrary ? "/Library" : FOLDER.getPath()).start().waitFor();
    }

    /** Runs uTask.jar with Installer/ as working directory; returns the exit status and output. */
    private String run() throws Exception {
        String tests = new File(Dismiss.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "uTask.jar" + File.pathSeparator + tests,
                Dismiss.class.getName()).directory(new File("Installer")).redirectErrorStream(true).start();
        // A run that hangs is killed after 60 s. The second waitFor then returns the killed
        // process's status.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return p.waitFor() + " " + new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void uninstallRemovesStartupFolder() throws Exception {
        String out = run();
        assertTrue(out, out.startsWith("0 dialog: SmartFoxServer successfully uninstalled!") && out.contains("stop:0:1"));
        assertFalse(FOLDER.exists());
    }

    @Test
    public void failedRemovalAlertsAndExits255() throws Exception {
        // chattr +i makes the file immutable. When the command is missing or fails, the test is
        // skipped.
        locked = new ProcessBuilder("chattr", "+i", file.getPath()).start().waitFor() == 0;
        Assume.assumeTrue(locked);
        String out = run();
        assertTrue(out, out.startsWith("255 ") && out.contains("dialog: Problems removing autostart folder!"));
        assertFalse(out, out.contains("uninstalled"));
        assertTrue(file.exists());
    }
}
