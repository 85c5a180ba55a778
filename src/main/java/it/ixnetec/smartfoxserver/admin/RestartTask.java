package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.User;

/**
 * The server restart an admin asks for: it schedules itself and, after SIGNAL_DELAY, restarts the
 * server within the process.
 */
public class RestartTask extends AbstractAdminTask {
	private User admin;

	public RestartTask(User admin) {
		super(System.currentTimeMillis() + SIGNAL_DELAY, false);
		this.admin = admin;

		// Runs on its own timer, like HaltTask, because the admin extension cancels its timer
		// before asking for the restart.
		runOnOwnTimer();
	}

	public void execute() {
		SmartFoxServer.log.info("Server restart by administrator: " + admin.getName());
		// Unlike HaltTask, IS_SHUTTING_DOWN is not set, so interrupts during the restart are still
		// logged.
		SmartFoxServer.getInstance().restartServer();
	}
}
