package it.ixnetec.smartfoxserver.macosx.installer;

import javax.swing.JFrame;

/**
 * The installer window. It holds the installer panel and switches its action between install and
 * uninstall, as the script asks once it has checked the startup folder.
 */
public class DaFrame extends JFrame {

    private ISmartInstaller panel;

    public DaFrame(ISmartInstaller panel) {
        this.panel = panel;
        // Closing the window ends the whole program.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(null);
    }

    // The startup folder is missing, so the action button installs.
    public void setInstallable() {
        offer("The server is not installed as a startup item.", "Install");
    }

    // The startup folder exists, so the action button uninstalls.
    public void setUninstallable() {
        offer("The server is installed as a startup item.", "Uninstall");
    }

    private void offer(String text, String action) {
        panel.setAction(text, action);
        // Packed again because the new texts can change the preferred size. The window is then
        // centered again.
        pack();
        setLocationRelativeTo(null);
    }
}
