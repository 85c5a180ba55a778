package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.data.User;

/**
 * The server restart an admin asks for. Not run yet: the restart comes with the admin tasks' issue.
 */
public class RestartTask extends AbstractAdminTask {
	private User admin;

	public RestartTask(User admin) {
		super(System.currentTimeMillis(), false);
		this.admin = admin;
	}

	public void execute() {
	}
}
