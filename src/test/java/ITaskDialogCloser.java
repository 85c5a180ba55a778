import java.awt.Window;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: runs args[0]'s main, printing and closing each message dialog it shows. */
public class ITaskDialogCloser {
  public static void main(String[] args) throws Exception {
    Thread closer = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(200);
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
              if (w instanceof JDialog && w.isShowing()) {
                Object pane = ((JDialog) w).getContentPane().getComponent(0);
                System.out.println("dialog: " + ((JOptionPane) pane).getMessage());
                w.dispose();
              }
          });
        } catch (Exception e) {
          // Any failure stops polling for good.
          return;
        }
      }
    });
    // Daemon, so polling never keeps the JVM alive once main returns.
    closer.setDaemon(true);
    closer.start();
    // Casting to Object passes the empty array as main's single argument instead of spreading it
    // as varargs.
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
  }
}
