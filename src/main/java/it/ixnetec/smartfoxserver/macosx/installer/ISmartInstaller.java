package it.ixnetec.smartfoxserver.macosx.installer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The installer panel: a status line, the action button and the exit button. The buttons call the
 * script object's handleActionButton and handleExitButton. Rhino 1.6R1 can't make a Java interface
 * of a script object, so the panel calls the functions itself.
 */
public class ISmartInstaller extends JPanel {

    /**
     * Shown until the script calls setInstallable or setUninstallable on the frame.
     */
    private JLabel status = new JLabel("Checking the startup folder...");

    private JButton actionButton = new JButton("Install");

    public ISmartInstaller(final Scriptable listenerObj) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        JButton exitButton = new JButton("Exit");
        // These lambdas run on the event thread. call enters a Rhino context there before invoking
        // the script.
        actionButton.addActionListener(e -> call(listenerObj, "handleActionButton"));
        exitButton.addActionListener(e -> call(listenerObj, "handleExitButton"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(exitButton);
        buttons.add(actionButton);
        add(status, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Package-private: DaFrame's offer always sets the two texts together.
     */
    void setAction(String text, String action) {
        status.setText(text);
        actionButton.setText(action);
    }

    // Button events come on the event thread, which has no Rhino context of its own.
    private static void call(Scriptable listenerObj, String name) {
        // Each enter is paired with an exit in finally, so the thread's context count stays
        // balanced even when the script throws.
        Context.enter();
        try {
            ScriptableObject.callMethod(listenerObj, name, new Object[0]);
        } finally {
            Context.exit();
        }
    }
}
