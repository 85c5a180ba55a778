package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.User;

/**
 * The server halt an admin asks for: it schedules itself and, after SIGNAL_DELAY, stops the
 * server process.
 */
public class HaltTask extends AbstractAdminTask {
	private User admin;

	public HaltTask(User admin) {
		super(System.currentTimeMillis() + SIGNAL_DELAY, false);
		this.admin = admin;

		// Scheduling happens in the constructor, so creating a HaltTask is enough to stop the
		// server SIGNAL_DELAY later.
		runOnOwnTimer();
	}

	public void execute() {
		SmartFoxServer.log.info("Server halt by administrator: " + admin.getName());
		// Set before exiting so handler threads interrupted during shutdown do not log the
		// interrupt as a warning.
		SmartFoxServer.IS_SHUTTING_DOWN = true;
		System.exit(0);
	}
}
