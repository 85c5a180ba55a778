package it.ixnetec.smartfoxserver.admin;

import it.ixnetec.smartfoxserver.data.User;

/**
 * The server halt an admin asks for. Not run yet: the halt comes with the admin tasks' issue.
 */
public class HaltTask extends AbstractAdminTask {
	private User admin;

	public HaltTask(User admin) {
		super(System.currentTimeMillis(), false);
		this.admin = admin;
	}

	public void execute() {
	}
}
