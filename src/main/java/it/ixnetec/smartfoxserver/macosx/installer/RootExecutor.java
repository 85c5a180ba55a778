package it.ixnetec.smartfoxserver.macosx.installer;

import java.util.List;

/**
 * Runs a task command for the installer window and waits for it to end. The command runs in the
 * installer's folder, the working folder that the installer is started in.
 */
public class RootExecutor {

    public void perform(List<String> commandList) throws Exception {
        // The command's output goes to the installer's own console. The call blocks until the
        // command ends.
        new ProcessBuilder(commandList).inheritIO().start().waitFor();
    }
}
